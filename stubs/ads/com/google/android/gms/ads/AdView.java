/*
 * Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): a plain empty View that the
 * layout can hold. loadAd() takes the request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // No ad service is reached, so the view stays empty.
    }
}
