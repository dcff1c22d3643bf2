// Stand-in for the ad load error (com.google.android.gms.ads.LoadAdError), the one every ad load
// of this build reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }

    /** The error every load gets, since this build serves no ads. */
    public static LoadAdError noAd() {
        return new LoadAdError("No ad is served in this build");
    }
}
