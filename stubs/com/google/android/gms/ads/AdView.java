// Stand-in for Google Mobile Ads' banner view: no ad service is reached; a loaded banner is a grey
// strip that says "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    /** Loads the banner for the request. */
    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.DKGRAY);
        setText("Ad");
    }
}
