// Stand-in for the ad error (com.google.android.gms.ads.AdError): the reason an ad could not be
// loaded or shown.
package com.google.android.gms.ads;

public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
