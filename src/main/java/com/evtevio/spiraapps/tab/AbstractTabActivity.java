/*
 * Activity base that tab managers and view controllers rely on for preferences, broadcasts and
 * result requests, all left to subclasses.
 */
package com.evtevio.spiraapps.tab;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AbstractTabActivity extends AppCompatActivity {

    /**
     * Sends a broadcast for a Tab to receive.
     */
    public abstract void sendBroadcastMessage(String intentActionId, String intentExtraId);

    public abstract SharedPreferences getSharedPreferences();

    /**
     * Takes the requesting controller too, as AbstractViewController.startActivityForResult passes
     * itself.
     */
    public abstract void startActivityForResult(Intent intent, int requestCode, AbstractViewController viewController);


}
