/*
 * Brings app state in line with saved preferences when its broadcast arrives: it shows or cancels
 * the notification-bar icon, starts or stops CopyScannerService to match the copy-scanner switch,
 * then re-arms the alarm through ScheduledReceiver.
 */
package com.evtevio.spiraapps.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // One catch covers every step, so an exception in an early step skips the rest, including
        // the alarm.
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true, so a user who never changed the setting gets the icon.
            boolean isNotificationMode = sharedPreferences.getBoolean(Constants.KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF, true);

            if (isNotificationMode) {
                Utils.showNotification(context);
            } else {
                Utils.cancelNotification(context);
            }

            boolean isClipboardEnabled = sharedPreferences.getBoolean(Constants.COPY_SCANNER_ON_OFF, false);

            if (isClipboardEnabled) {
                // Checked first so an already running service is not sent another start command.
                if (!Utils.isServiceRunning(context, CopyScannerService.class)) {
                    context.startService(new Intent(context, CopyScannerService.class));
                }

            } else if (Utils.isServiceRunning(context, CopyScannerService.class)) {
                context.stopService(new Intent(context, CopyScannerService.class));
            }
            ScheduledReceiver.setAlarm(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
