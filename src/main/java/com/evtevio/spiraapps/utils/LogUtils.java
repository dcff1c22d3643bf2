package com.evtevio.spiraapps.utils;

import android.content.Context;
import android.util.Log;

/**
 * Logs caught exceptions; the context, which may be null, only names the log tag.
 */
public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void log(final Context context, final Exception e) {
        try {
            String tag = context != null ? context.getClass().getSimpleName() : TAG;
            Log.e(tag, String.valueOf(Utils.getException(e)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
