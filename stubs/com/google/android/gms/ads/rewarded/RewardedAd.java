// Stand-in for Google Mobile Ads' rewarded ad: it loads without a network and "shows" by reporting
// that it showed, handing the listener its reward, then reporting that it was dismissed.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

import java.util.function.Consumer;

public class RewardedAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request,
                            RewardedAdLoadCallback loadCallback) {
        loadCallback.onAdLoaded(new RewardedAd());
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, Consumer<RewardItem> rewardListener) {
        FullScreenContentCallback shown = callback;
        if (shown != null) {
            shown.onAdShowedFullScreenContent();
        }
        rewardListener.accept(new RewardItem());
        if (shown != null) {
            shown.onAdDismissedFullScreenContent();
        }
    }
}
