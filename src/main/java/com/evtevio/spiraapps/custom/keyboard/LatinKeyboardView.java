/*
 * Passes configuration changes of a KeyboardView on to at most one registered listener, after the
 * view's own handling has run.
 */
package com.evtevio.spiraapps.custom.keyboard;

import android.content.Context;
import android.content.res.Configuration;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * KeyboardView that tells its listener when the configuration changes, so the keyboards can be
 * rebuilt for the new screen size.
 */
public class LatinKeyboardView extends KeyboardView {

    public interface OnConfigurationChangeListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    /**
     * Only one listener is held, so a later setter call replaces the earlier one, and null turns
     * forwarding off.
     */
    private OnConfigurationChangeListener onConfigurationChangeListener;

    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnConfigurationChangeListener(OnConfigurationChangeListener onConfigurationChangeListener) {
        this.onConfigurationChangeListener = onConfigurationChangeListener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // The superclass handles the change first, and the listener is called only after it
        // returns; with no listener set, nothing else happens.
        super.onConfigurationChanged(newConfig);
        if (onConfigurationChangeListener != null) {
            onConfigurationChangeListener.onConfigurationChanged(newConfig);
        }
    }
}
