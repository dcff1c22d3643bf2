// Stand-in for the banner ad view (com.google.android.gms.ads.AdView). A plain container that
// layouts can hold; no ad is ever served, so it stays empty (and takes no room when wrap_content).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d("AdView", "No banner ad is served; the view stays empty");
    }
}
