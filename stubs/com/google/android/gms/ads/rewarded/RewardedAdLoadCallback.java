// Stand-in for Google Mobile Ads' rewarded-ad load callback.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdLoaded(RewardedAd ad) {
    }
}
