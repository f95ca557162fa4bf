// Stand-in for Google Mobile Ads' start-up: nothing to start, so the status is reported at once.
package com.google.android.gms.ads;

import android.content.Context;

import java.util.function.Consumer;

import p0.b_2;

public final class MobileAds {

    private MobileAds() {
    }

    /** Initializes the ads service and hands its status to the listener. */
    public static void a(Context context, Consumer<b_2> listener) {
        listener.accept(new b_2());
    }
}
