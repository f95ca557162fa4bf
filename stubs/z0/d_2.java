// Stand-in for Google Mobile Ads' rewarded-ad load callback.
package z0;

import i0.k_2;

public abstract class d_2 {

    public void onAdFailedToLoad(k_2 adError) {
    }

    public void onAdLoaded(Object ad) {
    }
}
