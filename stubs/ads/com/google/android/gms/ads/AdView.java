/*
 * Stand-in for the ad SDK's AdView (an ad service, not rebuilt here): a plain empty View that the
 * layout can hold. loadAd() keeps the request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdRequest request = null;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }
}
