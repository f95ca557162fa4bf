// Stand-in for Google Mobile Ads' interstitial load callback.
package s0;

import i0.k_2;

public abstract class b_2 {

    public void onAdFailedToLoad(k_2 adError) {
    }

    public void onAdLoaded(Object ad) {
    }
}
