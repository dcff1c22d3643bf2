/*
 * Runs as an unbound service that, when created, places a 48 dp launcher icon in a system overlay
 * window and registers a clipboard listener that passes each copy to
 * ClipboardService.showCopiedText. Tapping the icon reads the clipboard through
 * Utils.getClipboardText and starts PopupActivity with the text, or DictionaryActivity when there
 * is none. Each setup step has its own try, so a failure to add the overlay still lets the
 * clipboard listener register. onDestroy undoes both registrations.
 */
package com.evtevio.spiraapps.utils;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.PopupActivity;
import com.evtevio.spiraapps.R;

/**
 * Shows the app icon over other apps while the app is in the background. Tapping it opens the
 * popup for the clipboard text, or the dictionary when there is none. Copies are handled by
 * ClipboardService.showCopiedText.
 */
public class FloatingViewAndClipboardService extends Service {

    private WindowManager windowManager;
    private ImageView floatingView;
    /**
     * Set only after addView succeeds, so onDestroy removes the view only when it is attached.
     */
    private boolean isFloatingViewAdded;
    /**
     * Kept so onDestroy can unregister the same listener instance that was added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once here and captured by both listeners below.
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            floatingView = new ImageView(this);
            floatingView.setImageResource(R.mipmap.ic_launcher);
            floatingView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            floatingView.setContentDescription(getString(R.string.app_name));
            floatingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openForClipboardText(defaultSharedPreferences);
                }
            });

            // 48 dp converted to pixels; a density of 2.0 gives 96 px per side.
            final int size = (int) (48 * getResources().getDisplayMetrics().density);
            // From Android O onward, overlay windows must use TYPE_APPLICATION_OVERLAY; older
            // releases use TYPE_PHONE.
            final int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE keeps key input going to the app underneath, and TRANSLUCENT lets
            // the icon's transparent edges show through.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // Places the icon at the vertical middle of the screen's end edge.
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            // addView can throw, for example without overlay permission; the catch then leaves
            // isFloatingViewAdded false.
            windowManager.addView(floatingView, params);
            isFloatingViewAdded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    try {
                        // The exception is caught inside the listener, so one failing copy does
                        // not escape the clipboard callback.
                        ClipboardService.showCopiedText(FloatingViewAndClipboardService.this, clipboard, defaultSharedPreferences);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openForClipboardText(final SharedPreferences defaultSharedPreferences) {
        try {
            final String text = Utils.getClipboardText(this, defaultSharedPreferences);
            Intent intent;
            // A null from getClipboardText means there is no usable text, so the dictionary opens
            // instead.
            if (text != null) {
                intent = new Intent(this, PopupActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(PopupActivity.KEY_FROM_COPY_SCANNER_SERVICE, false);
            } else {
                intent = new Intent(this, DictionaryActivity.class);
            }
            // A service has no activity task of its own, so NEW_TASK is needed to start an
            // activity from it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (isFloatingViewAdded) {
                windowManager.removeView(floatingView);
                isFloatingViewAdded = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // After this, copies no longer reach this service.
            clipboard.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
