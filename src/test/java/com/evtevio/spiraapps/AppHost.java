package com.evtevio.spiraapps;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The message of the alert showing now (Utils.showAlertMessage's layout). */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString();
    }

    /** The next activity started for a result with the action, skipping others. */
    public static Intent nextForResult(Activity a, String action) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }
}
