/*
 * Opens the dictionary screen for text copied to the clipboard while the service runs, as a
 * simpler path than ClipboardService: it reads the clip itself, trims it, optionally requires
 * alphabetic text and launches only DictionaryActivity. onStartCommand registers one listener,
 * kept in a field so that a repeated start and onDestroy can remove it. It does not check the
 * copy-scanner switch itself; BootReceiver starts or stops it to match that setting.
 */
package com.evtevio.spiraapps.utils;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.evtevio.spiraapps.Activity.DictionaryActivity;

public class CopyScannerService extends Service {

    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The clipboard change listener API needs Honeycomb or later; on older versions the
            // service runs with no listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(CopyScannerService.this);

                final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

                // A further start command replaces the listener instead of adding a second one.
                clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
                clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {

                    @Override
                    public void onPrimaryClipChanged() {
                        try {
                            long now = System.currentTimeMillis();
                            // A copy is handled only if more than 2000 ms have passed since
                            // LAST_COPY_TIME, which this class reads but never writes, and no icon
                            // service is running; with LAST_COPY_TIME at 10000, a copy at 11500 is
                            // ignored and one at 12500 is handled.
                            if (now - sharedPreferences.getLong(Constants.LAST_COPY_TIME, 0) > 2000 && !ClipboardService.isIconServiceRunning(CopyScannerService.this)) {
                                ClipData clip = clipboard.getPrimaryClip();
                                // A null clip, or an item with no text, throws on these lines, and
                                // the catch below drops that copy.
                                ClipData.Item item = clip.getItemAt(0);

                                String selectedText = item.getText().toString();

                                if (selectedText != null && selectedText.length() > 0) {
                                    selectedText = selectedText.trim();

                                    // When COPY_SCAN_ONLY_ON_WORD is on, only text that
                                    // Utils.isAlpha accepts is passed on.
                                    if (!sharedPreferences.getBoolean(Constants.COPY_SCAN_ONLY_ON_WORD, false) || Utils.isAlpha(selectedText)) {

                                        Intent in = new Intent(CopyScannerService.this, DictionaryActivity.class);
                                        in.setAction(Intent.ACTION_SEND);
                                        in.putExtra(Intent.EXTRA_TEXT, selectedText);
                                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(in);
                                    }
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
