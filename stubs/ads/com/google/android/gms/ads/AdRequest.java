/*
 * Stand-in for the ad SDK's AdRequest (an ad service, not rebuilt here): an empty request that
 * AdView.loadAd() takes.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
