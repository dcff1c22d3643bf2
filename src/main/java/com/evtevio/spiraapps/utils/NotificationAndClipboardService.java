/*
 * When created, registers a clipboard listener that forwards each copy to
 * ClipboardService.showCopiedText unless the floating icon service is running. This way the two
 * services do not both handle the same copy. Each start request promotes the service to the
 * foreground with the notification from buildNotification. onDestroy unregisters the listener.
 */
package com.evtevio.spiraapps.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;

/**
 * Foreground service that keeps the ongoing "tap to start" notification and watches the
 * clipboard. ClipboardService stands aside while this service runs; copies are handled by
 * ClipboardService.showCopiedText.
 */
public class NotificationAndClipboardService extends Service {

    /**
     * Held so onDestroy can remove the same instance that onCreate added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

                @Override
                public void onPrimaryClipChanged() {
                    try {
                        // While the floating icon service runs it handles the copy itself.
                        if (!Utils.isServiceRunning(NotificationAndClipboardService.this, FloatingViewAndClipboardService.class)) {
                            ClipboardService.showCopiedText(NotificationAndClipboardService.this, clipboard, defaultSharedPreferences);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // startForeground runs on every start command with the same id, so repeated starts
            // update one notification instead of adding more.
            startForeground(Constants.NOTIFICATION_ID.DEFAULT_FOREGROUND_SERVICE, buildNotification());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent may
        // then be null, and it is not read here.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * The ongoing notification: app name, "tap to start", opening DictionaryActivity.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, DictionaryActivity.class);
        notificationIntent.setAction(Constants.ACTION.MAIN_ACTION);
        // CLEAR_TOP with SINGLE_TOP reuses a DictionaryActivity already at the top instead of
        // stacking a new copy; NEW_TASK allows the launch from outside an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code reuses the notification id. UPDATE_CURRENT replaces the extras of a
        // matching earlier PendingIntent, and FLAG_IMMUTABLE stops the receiving side from
        // changing the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Constants.NOTIFICATION_ID.DEFAULT_FOREGROUND_SERVICE, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // setOngoing(true) marks the notification ongoing, and setAutoCancel(false) keeps it
        // showing after the user taps it.
        return new NotificationCompat.Builder(this, Utils.getNotificationChannel(this))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.tap_to_start))
                .setSmallIcon(Utils.getNotificationIcon())
                .setContentIntent(pendingIntent)
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
    }
}
