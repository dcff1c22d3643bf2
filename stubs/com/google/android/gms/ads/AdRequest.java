// Stand-in for the ad request (com.google.android.gms.ads.AdRequest). Carries nothing: no ad is
// served for any request.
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
