// Stand-in for the mobile ads SDK entry point (com.google.android.gms.ads.MobileAds). This build
// serves no ads: there is nothing to set up, and every ad load fails at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "No ads are served in this build; every ad load fails");
    }
}
