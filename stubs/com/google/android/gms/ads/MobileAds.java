// Stand-in for Google Mobile Ads' start-up: nothing to start, so the status is reported at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.function.Consumer;

public final class MobileAds {

    private MobileAds() {
    }

    /** Initializes the ads service and hands its status to the listener. */
    public static void initialize(Context context, Consumer<InitializationStatus> listener) {
        listener.accept(new InitializationStatus());
    }
}
