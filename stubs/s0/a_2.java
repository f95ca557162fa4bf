// Stand-in for Google Mobile Ads' interstitial ad: it loads without a network and "shows" by
// reporting, through its full-screen callback, that it showed and was dismissed.
package s0;

import android.app.Activity;
import android.content.Context;

import i0.f_2;
import i0.j_2;

public class a_2 {
    private j_2 callback;

    public static void load(Context context, String adUnitId, f_2 request, b_2 loadCallback) {
        loadCallback.onAdLoaded(new a_2());
    }

    public void setFullScreenContentCallback(j_2 callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        j_2 shown = callback;
        if (shown != null) {
            shown.e();
            shown.b();
        }
    }
}
