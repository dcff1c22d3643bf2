// Stand-in for the full-screen ad callback (com.google.android.gms.ads.FullScreenContentCallback).
// Callers override the events they need; no ad is shown here, so none of them fires.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
