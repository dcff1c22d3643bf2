package com.evtevio.spiraapps.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.evtevio.spiraapps.DictionaryApp;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * Loads an app-open ad and shows it over the activity in front. The listener given to fetchAd is
 * called exactly once: after the ad is dismissed (true), or with false when it fails to load, fails
 * to show or has no activity to show in.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

    private static final String AD_UNIT_ID = "YOUR_APP_OPEN_AD_UNIT_ID";

    private final DictionaryApp myApplication;
    private Activity currentActivity;

    public AppOpenManager(DictionaryApp myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
    }

    public void fetchAd(final OnShowAdCompleteListener onShowAdCompleteListener) {
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(myApplication, AD_UNIT_ID, request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd appOpenAd) {
                showAd(appOpenAd, onShowAdCompleteListener);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                onShowAdCompleteListener.onShowAdComplete(false);
            }
        });
    }

    private void showAd(final AppOpenAd appOpenAd, final OnShowAdCompleteListener onShowAdCompleteListener) {
        if (currentActivity == null) {
            onShowAdCompleteListener.onShowAdComplete(false);
            return;
        }
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                onShowAdCompleteListener.onShowAdComplete(true);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                onShowAdCompleteListener.onShowAdComplete(false);
            }
        });
        appOpenAd.show(currentActivity);
    }

    // The activity in front is tracked so a loaded ad has somewhere to show.

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }
}
