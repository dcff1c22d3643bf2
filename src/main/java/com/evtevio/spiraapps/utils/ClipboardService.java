/*
 * Watches the system clipboard while started and, on each change, hands the clip to showCopiedText
 * unless a floating-icon or notification service is running, since that service then handles
 * copies itself. onStartCommand registers one listener, onDestroy removes it, and the listener
 * field links the two. showCopiedText is static and shared, so NotificationAndClipboardService and
 * FloatingViewAndClipboardService route their copies through the same checks and launches.
 */
package com.evtevio.spiraapps.utils;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.PopupActivity;

import java.io.File;

public class ClipboardService extends Service {

    /**
     * Kept so the same listener object can be removed on a later start command and in onDestroy.
     */
    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound; returning null tells the system that binding is not offered.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ClipboardService.this);

            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            // A further start command replaces the listener instead of adding a second one.
            clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
            // The preferences and clipboard are captured as finals, and the copy-scanner switch is
            // read on every change, so toggling it takes effect without restarting the service.
            clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

                @Override
                public void onPrimaryClipChanged() {
                    try {

                        if (!isIconServiceRunning(ClipboardService.this))
                        {
                            showCopiedText(ClipboardService.this, clipboard, defaultSharedPreferences);
                        }

                    } catch (Exception e) {
                        // Failures are logged under the tag DREG and swallowed, so an exception
                        // never propagates out of the clipboard callback.
                        Log.i("DREG", Utils.getException(e));
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so the null intent sent on such a restart needs no handling.
        return Service.START_STICKY;
    }

    /**
     * Whether the notification-bar or floating-icon service runs; it then handles copies itself,
     * so this service and CopyScannerService stand aside.
     */
    static boolean isIconServiceRunning(Context context) {
        return Utils.isServiceRunning(context, FloatingViewAndClipboardService.class) || Utils.isServiceRunning(context, NotificationAndClipboardService.class);
    }

    /**
     * Handles a clipboard change for this service and for NotificationAndClipboardService and
     * FloatingViewAndClipboardService: when copy scanning is on and the clip passes
     * Utils.getClipboardText, opens the popup or the main screen for it.
     */
    static void showCopiedText(Context context, ClipboardManager clipboard, SharedPreferences defaultSharedPreferences) {
        if (defaultSharedPreferences.getBoolean(Constants.COPY_SCANNER_ON_OFF, false))
        {
            // A null result from Utils.getClipboardText means there is nothing to show, and the
            // method ends without any writes.
            final String selectedText = Utils.getClipboardText(clipboard, context, defaultSharedPreferences,false);

            if (selectedText != null) {
                final long now = System.currentTimeMillis();
                // All three values go in one synchronous commit before the activity starts, so the
                // launched screen can already read the pending flag and the shared timestamp.
                defaultSharedPreferences.edit().putBoolean("KEY_IS_POPUP_ACTIVITY_PENDING", true).putLong("KEY_POPUP_ACTIVITY_REQUEST_TIME", now).putLong(Constants.LAST_COPY_SCANNER_START_TIME, now).commit();
                if (defaultSharedPreferences.getBoolean(Constants.SHOW_MEANING_AS_POPUP_ON_COPY, true)) {
                    // Only the popup path records this time, and it does so in a separate commit.
                    defaultSharedPreferences.edit().putLong("KEY_FINISH_MAIN_APP", System.currentTimeMillis()).commit();
                    Intent intent = new Intent(context, PopupActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                    intent.putExtra("KEY_FROM_COPY_SCANNER_SERVICE", true);
                    // NEW_TASK is needed because the context here is a service, not an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(context, DictionaryActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, selectedText);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onDestroy() {

        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Unregisters so the clipboard manager stops calling into a destroyed service.
            clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public File getDatabasePath(String name) {
        // Resolve database files through the application context
        return getApplication().getDatabasePath(name);
    }
}
