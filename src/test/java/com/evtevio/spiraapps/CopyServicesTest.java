/*
 * Exercises the clipboard-driven services and their start-up wiring under Robolectric. Tests build
 * services with buildService, sometimes from the intent the app actually started, found by
 * startedService. They then put text on the system clipboard with copy and check the launch with
 * opened, which requires an ACTION_SEND intent carrying that text. running replaces
 * ActivityManager's list of running services, which the app reads to decide whether a service
 * stands aside. Preferences are committed before the step that reads them.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static com.evtevio.spiraapps.AppHost.nextForResult;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.PopupActivity;
import com.evtevio.spiraapps.utils.ClipboardService;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.CopyScannerService;
import com.evtevio.spiraapps.utils.FloatingViewAndClipboardService;
import com.evtevio.spiraapps.utils.NotificationAndClipboardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Copy-to-search services, the notification-bar and floating icons, the first-run dialog that
 * sets them, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences, where the Constants keys for copy scanning, popups and icons are
     * set.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void clipboardServiceOpensPopupOrWordScreenForCopiedWord() {
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).commit();
        // Two start commands on one service instance must still give one launch per copy; the null
        // after the popup checks that no second activity opened.
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1).startCommand(0, 2);
        copy("good");
        assertTrue(opened(PopupActivity.class, "good").getBooleanExtra(PopupActivity.KEY_FROM_COPY_SCANNER_SERVICE, false));
        assertNull(shadowOf(app).getNextStartedActivity());
        // With the popup preference off, the copied word goes to DictionaryActivity instead.
        prefs.edit().putBoolean(Constants.SHOW_MEANING_AS_POPUP_ON_COPY, false).commit();
        copy("bad");
        opened(DictionaryActivity.class, "bad");
    }

    @Test
    public void copiesTheFiltersRejectOpenNothing() {
        // With only-on-word scanning on, a link, text with a digit, an address-like string, a
        // price and a two-word phrase must each open nothing.
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).putBoolean(Constants.COPY_SCAN_ONLY_ON_WORD, true).commit();
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1);
        for (String text : new String[]{"http://example.com", "room 12", "me@home", "$5", "good morning"}) {
            copy(text);
            assertNull(text, shadowOf(app).getNextStartedActivity());
        }
        // Just after the app's own copy.
        prefs.edit().putLong(Constants.LAST_COPY_TIME, System.currentTimeMillis()).commit();
        copy("good");
        assertNull(shadowOf(app).getNextStartedActivity());
        // The same word again within 200 s of the last copy time, then after it.
        prefs.edit().putLong(Constants.LAST_COPY_TIME, System.currentTimeMillis() - 100000).commit();
        // At 100 s back, the first good opens a popup and the identical copy straight after is
        // dropped; at 201 s back, the same word passes again.
        copy("good");
        opened(PopupActivity.class, "good");
        copy("good");
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs.edit().putLong(Constants.LAST_COPY_TIME, System.currentTimeMillis() - 201000).commit();
        copy("good");
        opened(PopupActivity.class, "good");
    }

    @Test
    public void copyScannerStartedAfterSetUpOpensWordScreen() {
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).commit();
        AppHost.start();
        // Builds CopyScannerService from the intent start-up sent it. Earlier launches are cleared
        // so opened sees only the copy's result.
        Robolectric.buildService(CopyScannerService.class, startedService(CopyScannerService.class)).create().startCommand(0, 1);
        shadowOf(app).clearNextStartedActivities();
        copy("good");
        opened(DictionaryActivity.class, "good");
        // Turning only-on-word on takes effect without restarting the service.
        prefs.edit().putBoolean(Constants.COPY_SCAN_ONLY_ON_WORD, true).commit();
        copy("good morning");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationBarIconAtStartAndItsServiceOpensWordScreenAndPopup() {
        DictionaryActivity a = AppHost.start();
        // Start-up posts the tap-to-start notification at id 10101, on a registered channel, and
        // its tap opens DictionaryActivity.
        Notification posted = notification();
        assertEquals(a.getString(R.string.tap_to_start), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(DictionaryActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(posted.getChannelId()));

        // The first-run dialog's OK (both icons kept) brings the notification-bar service up.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        // Built from the intent the dialog's OK started. Its foreground notification has the same
        // text, and its tap carries MAIN_ACTION.
        NotificationAndClipboardService service = Robolectric.buildService(NotificationAndClipboardService.class,
                startedService(NotificationAndClipboardService.class)).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals(a.getString(R.string.tap_to_start), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(ongoing.contentIntent).getSavedIntent();
        assertEquals(DictionaryActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Constants.ACTION.MAIN_ACTION, tap.getAction());

        // ClipboardService and the copy scanner stand aside while this service runs: one copy, one popup.
        Robolectric.buildService(ClipboardService.class).create().startCommand(0, 1);
        Robolectric.buildService(CopyScannerService.class).create().startCommand(0, 1);
        // Only NotificationAndClipboardService is reported running, and the copy-scanner switch is
        // on, so it is the running service, not the preference, that keeps the other two aside.
        running(NotificationAndClipboardService.class);
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).commit();
        shadowOf(app).clearNextStartedActivities();
        copy("good");
        opened(PopupActivity.class, "good");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void iconOverOtherAppsWhileWordScreenIsAwayOpensPopupForClipboard() {
        ShadowSettings.setCanDrawOverlays(true);
        DictionaryActivity a = AppHost.start();
        // Start-up's services are cleared, so the intent startedService finds is the one sent when
        // the word screen is paused.
        shadowOf(app).clearStartedServices();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        ServiceController<FloatingViewAndClipboardService> controller = Robolectric.buildService(FloatingViewAndClipboardService.class,
                startedService(FloatingViewAndClipboardService.class)).create();
        // The floating icon is whatever ImageView the window manager holds.
        View icon = icon();
        assertNotNull(icon);
        shadowOf(app).clearNextStartedActivities();
        // With no new copy, a tap opens the word screen. After a copy, a tap opens the popup for
        // the copied word, flagged as not coming from the copy scanner.
        icon.performClick();
        assertEquals(DictionaryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        copy("good");
        icon.performClick();
        assertFalse(opened(PopupActivity.class, "good").getBooleanExtra(PopupActivity.KEY_FROM_COPY_SCANNER_SERVICE, true));

        // While reported running, the service is stopped when the word screen resumes; destroying
        // it removes the icon from the window manager.
        running(FloatingViewAndClipboardService.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        assertEquals(FloatingViewAndClipboardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertNull(icon());
    }

    @Test
    public void firstRunDialogSavesChoicesUpdatesServicesAndAsksOverlayPermission() {
        DictionaryActivity a = AppHost.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox bar = dialog.findViewById(R.id.check_box_show_icon_on_notification_bar);
        CheckBox otherApps = dialog.findViewById(R.id.check_box_show_icon_on_other_apps);
        // Both boxes start checked, and the other-apps box is visible.
        assertTrue(bar.isChecked() && otherApps.isChecked() && otherApps.getVisibility() == View.VISIBLE);
        bar.setChecked(false);
        // Unchecking the bar icon while its service runs makes OK save both choices, stop that
        // service, and, with the other-apps icon kept, start an overlay-permission request for
        // result.
        running(NotificationAndClipboardService.class);
        dialog.findViewById(R.id.button_positive).performClick();
        assertFalse(prefs.getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
        assertTrue(prefs.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", false));
        assertEquals(NotificationAndClipboardService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNotNull(nextForResult(a, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        // Without the other-apps icon a warning asks first; yes turns copy-to-search off.
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).commit();
        // With no arguments, running reports no service running, so choosing the bar icon must
        // start its service. showInitialMessage(false) reopens the dialog by hand.
        running();
        shadowOf(app).clearStartedServices();
        a.showInitialMessage(false);
        dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.check_box_show_icon_on_notification_bar)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.check_box_show_icon_on_other_apps)).setChecked(false);
        dialog.findViewById(R.id.button_positive).performClick();
        assertEquals(a.getString(R.string.copy_to_search_will_not_work_10),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        // Confirming the warning turns copy-to-search off, saves the other-apps icon as off,
        // starts the bar service, and requests no overlay permission; nextForResult throws
        // AssertionError when no such request exists.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertFalse(prefs.getBoolean(Constants.COPY_SCANNER_ON_OFF, true));
        assertFalse(prefs.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", true));
        assertEquals(NotificationAndClipboardService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertThrows(AssertionError.class, () -> nextForResult(a, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
    }

    @Test
    public void bootPostsNotificationAndStartsCopyScannerPerPreferences() {
        // With copy scanning on, boot posts the tap-to-start notification and starts
        // CopyScannerService.
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.waitFor(() -> true);
        assertEquals(app.getString(R.string.tap_to_start), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(startedService(CopyScannerService.class));

        // With both switches off and the scanner reported running, a second boot posts no
        // notification and stops the scanner.
        prefs.edit().putBoolean(Constants.COPY_SCANNER_ON_OFF, false).putBoolean(Constants.KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF, false).commit();
        running(CopyScannerService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.waitFor(() -> true);
        assertNull(notification());
        assertEquals(CopyScannerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Another app copies the text. */
    private void copy(String text) {
        // Setting the primary clip notifies the clipboard listeners the services registered; the
        // label is left empty.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The next started activity is the class with the text; returns its intent. */
    private Intent opened(Class<?> target, String text) {
        // Consumes the next started activity, so each call checks exactly one launch in order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened", intent);
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
        return intent;
    }

    private Intent startedService(Class<?> service) {
        // Searches every recorded service start, not just the next one, and fails if the class was
        // never started.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    /** The services the system reports as running (Utils.isServiceRunning asks ActivityManager). */
    private void running(Class<?>... services) {
        // Replaces the whole list on each call, so calling it with no classes reports none
        // running.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    /** The "tap to start" notification Utils.showNotification posts (id 10101), or null. */
    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10101);
    }

    private View icon() {
        // Takes the first ImageView among the views added through the window manager, or returns
        // null once it has been removed.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (view instanceof ImageView) {
                return view;
            }
        }
        return null;
    }
}
