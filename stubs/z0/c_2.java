// Stand-in for Google Mobile Ads' rewarded ad: it loads without a network and "shows" by reporting
// that it showed, handing the listener its reward, then reporting that it was dismissed.
package z0;

import android.app.Activity;
import android.content.Context;

import java.util.function.Consumer;

import i0.f_2;
import i0.j_2;

public class c_2 {
    private j_2 callback;

    public static void load(Context context, String adUnitId, f_2 request, d_2 loadCallback) {
        loadCallback.onAdLoaded(new c_2());
    }

    public void setFullScreenContentCallback(j_2 callback) {
        this.callback = callback;
    }

    public void show(Activity activity, Consumer<b_2> rewardListener) {
        j_2 shown = callback;
        if (shown != null) {
            shown.e();
        }
        rewardListener.accept(new b_2());
        if (shown != null) {
            shown.b();
        }
    }
}
