package com.evtevio.spiraapps.Activity;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.spiraapps.DictionaryApp;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.utils.OnShowAdCompleteListener;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
 
        setContentView(R.layout.activity_splash);

        Application application = getApplication();

        // If the application is not a DictionaryApp, start the main activity
        // without showing the app open ad.
        if (!(application instanceof DictionaryApp)) {
            startMainActivity();
            return;
        }

        // Show the app open ad.
        ((DictionaryApp) application)
                .appOpenManager
                .fetchAd(new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete(boolean isShown) {
                        startMainActivity();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on the splash screen.
    }

    /**
     * Finishes the splash so Back from the main screen does not return here.
     */
    public void startMainActivity() {
        Intent intent = new Intent(this, DictionaryActivity.class);
        startActivity(intent);
        finish();
    }

}
