// Stand-in for the OneSignal push notification SDK (com.onesignal.OneSignal, 4.x calls). The real
// SDK contacts its servers as soon as it is initialised; this build has no push service: it keeps
// what it is given, logs through android.util.Log, and no push (so no opened notification) ever
// arrives.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {

    private static final String TAG = "OneSignal";

    /** NONE logs nothing; a message is logged when its level is not above the chosen one. */
    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    /** A notification the user opened. None is ever made here, as no push arrives. */
    public static final class OSNotificationOpenedResult {

        private OSNotificationOpenedResult() {
        }
    }

    private static LOG_LEVEL logCatLevel = LOG_LEVEL.NONE;
    private static Context appContext;
    private static String appId;
    private static OSNotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    /** Only the logcat level is kept: this stand-in shows no on-screen log alerts. */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        OneSignal.logCatLevel = logCatLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        onesignalLog(LOG_LEVEL.VERBOSE, "initWithContext: no push service in this build");
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        onesignalLog(LOG_LEVEL.VERBOSE, "setAppId: " + appId);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static void onesignalLog(LOG_LEVEL level, String message) {
        if (level != LOG_LEVEL.NONE && level.ordinal() <= logCatLevel.ordinal()) {
            Log.v(TAG, message);
        }
    }
}
