package com.evtevio.spiraapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a phone does: the launcher activity, then the activity it starts, until the
 * database set-up has finished on the main screen.
 */
public class AppHost {

    public static DictionaryActivity start() {
        return start(null);
    }

    /** Starts the app; extra, when given, is put into the intent the splash hands on (a shared text). */
    public static DictionaryActivity start(Intent extra) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (extra != null) {
            next.setAction(extra.getAction()).putExtras(extra);
        }
        ActivityController<DictionaryActivity> controller = Robolectric.buildActivity(DictionaryActivity.class, next).setup();
        DictionaryActivity activity = controller.get();
        ViewAnimator flipper = activity.findViewById(R.id.main_view_flipper);
        waitFor(() -> flipper.getDisplayedChild() == 1 && activity.getDatabaseAccessor() != null);
        return activity;
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
