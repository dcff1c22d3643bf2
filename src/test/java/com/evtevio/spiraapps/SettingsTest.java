/*
 * Robolectric tests open DictionaryActivity through AppHost.start, move to the settings tab with
 * the navigation drawer and flip one control. They then check two things: the value stored under
 * that control's SharedPreferences key, and its effect on another part of the app. The effects
 * covered are word-screen suggestions and look-ups, the window's keep-screen-on flag, history
 * length, font sizes, the OCR button, the clipboard and icon services, database reset and
 * restoring defaults. Helpers find views by tab index inside tab_content and drive the word screen
 * by typing into its input. The activity field must be set, by startInSettings or AppHost.start,
 * before any view helper runs. Service and activity queues are read from the shadows, and draining
 * a queue consumes it.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.OCRDepActivity;
import com.evtevio.spiraapps.Activity.PopupActivity;
import com.evtevio.spiraapps.Activity.SplashActivity;
import com.evtevio.spiraapps.ui.NumberPicker;
import com.evtevio.spiraapps.utils.FloatingViewAndClipboardService;
import com.evtevio.spiraapps.utils.NotificationAndClipboardService;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings tab: each control's stored value, its key, and where it takes effect. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by startInSettings or by a direct AppHost.start call; view, inTab, click, show and
     * lastStartedActivity all read it.
     */
    private DictionaryActivity activity;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The default preference file of the application package. Tests seed values here before
        // start and read here what the settings controls wrote after a click.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The boolean stored under the key, which must have been written. */
    private static boolean stored(String key) {
        // Fails, naming the key, if nothing was written. A false result therefore means the
        // control stored false, not that the default fell through.
        assertTrue(key, prefs().contains(key));
        return prefs().getBoolean(key, false);
    }

    private void startInSettings() {
        activity = AppHost.start();
        show(R.id.nav_settings);
    }

    /** Picks a drawer item, as a tap on it does. */
    private void show(int navItem) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        AppHost.waitFor(() -> true);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private <T extends View> T inTab(int tab, int id) {
        // The index is the child of the tab_content animator: the tests use 0 for the word screen,
        // 1 for favourites and 2 for history. This way an id that several tabs share, like
        // list_view, is found in the right one.
        return ((ViewAnimator) activity.findViewById(R.id.tab_content)).getChildAt(tab).findViewById(id);
    }

    private boolean checked(int id) {
        return ((CompoundButton) view(id)).isChecked();
    }

    private void click(int id) {
        view(id).performClick();
        AppHost.waitFor(() -> true);
    }

    /** The alert on screen, checked to carry the given message. */
    private Dialog alert(int message) {
        // Takes the most recent dialog and checks that it is still showing and that tv_message
        // holds the string for the given resource.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        return dialog;
    }

    /** Types the text on the word screen and returns the suggestions offered. */
    private List<String> suggest(String text) {
        // Switches to the word screen first, since the callers come from the settings tab.
        show(R.id.nav_home);
        AutoCompleteTextView input = inTab(0, R.id.input_text_view);
        // Clearing first makes the next setText a real change even when the same text was typed
        // last time, so the suggestion list is built afresh.
        input.setText("");
        input.setText(text);
        List<String> list = new ArrayList<>();
        // A missing adapter yields an empty list. Otherwise every item offered is read as a
        // string, so the size is the number of suggestions, e.g. 5 under the default limit.
        for (int i = 0; input.getAdapter() != null && i < input.getAdapter().getCount(); i++) {
            list.add(String.valueOf(input.getAdapter().getItem(i)));
        }
        return list;
    }

    /** Types the word, taps search and waits for the translation. */
    private void lookUp(String word) {
        // Typing goes through suggest only to switch to the word screen and set the text; its list
        // is dropped.
        suggest(word);
        TextView output = inTab(0, R.id.output_view);
        inTab(0, R.id.loutSearch).performClick();
        // Returns once output_view has text, so the result groups and the history are read after
        // the look-up.
        AppHost.waitFor(() -> output.length() > 0);
    }

    private List<String> groups() {
        // Group titles such as EXAMPLE or ANTONYMS, in the order the result list holds them.
        ExpandableListAdapter adapter = ((ExpandableListView) inTab(0, R.id.expandable_list_view)).getExpandableListAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            keys.add((String) adapter.getGroup(i));
        }
        return keys;
    }

    private boolean exampleHasLinks() {
        ExpandableListView list = inTab(0, R.id.expandable_list_view);
        // Builds the first child row of the EXAMPLE group straight from the adapter, without
        // expanding the group on screen.
        View row = list.getExpandableListAdapter().getChildView(groups().indexOf("EXAMPLE"), 0, false, null, list);
        CharSequence text = ((TextView) row.findViewById(R.id.bottom_view)).getText();
        // Links count as present when bottom_view's text is spanned and carries at least one
        // ClickableSpan.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class).length > 0;
    }

    private Intent lastStartedActivity() {
        Intent last = null;
        // Drains the queue and keeps only the newest intent, or null when nothing was started.
        // Tests also call it just to empty the queue before the action they check.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    /** Tells the device that this service (none when null) of the app is running. */
    private static void running(Class<?> service) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // A null service reports an empty running list, meaning none of the app's services runs;
        // setServices replaces whatever was reported before.
        info.service = service == null ? null : new ComponentName(app(), service);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(service == null ? new ArrayList<>() : Arrays.asList(info));
    }

    private static Intent started(Class<?> service) {
        // Scans every service the application has started, without consuming them, and returns the
        // first one aimed at the class, or null.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void autoSearchAndAutoDetectFollowAtOnceOnWordScreen() {
        startInSettings();
        // Auto-detect has its own options container, shown on the settings tab.
        assertEquals(View.VISIBLE, view(R.id.container_detect_language_options).getVisibility());
        assertTrue(checked(R.id.check_box_auto_suggestion) && checked(R.id.check_box_detect_language));
        // Both switches start on, and Greek input offers 5 suggestions, the default limit that the
        // limits test checks.
        assertEquals(5, suggest("κα").size());

        show(R.id.nav_settings);
        click(R.id.check_box_auto_suggestion);
        // Switching auto-search off is stored as false, and the word screen then offers nothing,
        // even for English.
        assertFalse(stored("KEY_AUTO_SEARCH_ON_OFF"));
        assertEquals(0, suggest("go").size());

        show(R.id.nav_settings);
        click(R.id.check_box_auto_suggestion);
        // Auto-suggestion goes back on before auto-detect goes off, so only the detection change
        // is tested below.
        click(R.id.check_box_detect_language);
        assertFalse(stored("KEY_AUTO_DETECT_LANGUAGE_ON_OFF"));
        assertEquals(5, suggest("go").size());
        // Greek typed on the English page is now searched as English.
        assertEquals(0, suggest("κα").size());
    }

    @Test
    public void nextLookUpFollowsExampleAntonymLinkAndAddedWordSwitches() {
        startInSettings();
        // Example, antonyms and links all start on, and one click each turns them off.
        for (int id : new int[]{R.id.check_box_show_example, R.id.check_box_show_antonyms, R.id.check_box_enable_link}) {
            assertTrue(checked(id));
            click(id);
        }
        assertFalse(stored("KEY_EXAMPLE_ON_OFF"));
        assertFalse(stored("KEY_ANTONYM_ON_OFF"));
        assertFalse(stored("KEY_ENABLE_LINKS"));
        // The settings apply to the next look-up: neither group appears in the result list.
        lookUp("good");
        assertFalse(groups().contains("EXAMPLE"));
        assertFalse(groups().contains("ANTONYMS"));

        show(R.id.nav_settings);
        // Links stay off while the two groups come back, so the example shows without clickable
        // text.
        click(R.id.check_box_show_example);
        click(R.id.check_box_show_antonyms);
        lookUp("good");
        assertTrue(groups().containsAll(Arrays.asList("ANTONYMS", "EXAMPLE")));
        assertFalse(exampleHasLinks());

        show(R.id.nav_settings);
        click(R.id.check_box_enable_link);
        lookUp("good");
        assertTrue(exampleHasLinks());

        // A word added after the shipped ones comes last unless the suggestions are sorted.
        activity.getDatabaseAccessor().addWord("GOAT", "κατσίκα");
        // The upper-case GOAT is offered in the form Goat. It is absent here because the
        // added-word switch, which starts unchecked, is still off.
        assertFalse(suggest("go").contains("Goat"));
        show(R.id.nav_settings);
        assertFalse(checked(R.id.check_box_show_added_word_in_word_suggestion));
        click(R.id.check_box_show_added_word_in_word_suggestion);
        assertTrue(stored("KEY_SHOW_ADDED_WORDS_IN_SUGGESTION"));
        // Once the switch is stored as true, the same prefix offers the added word.
        assertTrue(suggest("go").contains("Goat"));
    }

    @Test
    public void keepScreenOnSwitchesWindowFlag() {
        startInSettings();
        assertTrue(checked(R.id.check_box_keep_screen_on));
        // The default on state already sets FLAG_KEEP_SCREEN_ON on the window at start.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        click(R.id.check_box_keep_screen_on);
        assertFalse(stored("KEY_KEEP_SCREEN_ON"));
        // Turning the switch off clears the flag at once, without restarting the activity.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void historyAndSuggestionLimitsApplyToNextInsertAndList() {
        startInSettings();
        Spinner history = view(R.id.spinner_max_number_of_entry_in_history);
        Spinner suggestions = view(R.id.spinner_max_number_of_words_in_suggestion);
        // The defaults are 1000 history entries and 5 suggestions; entry 0 of each spinner stores
        // 50 and 1.
        assertEquals("1000", history.getSelectedItem());
        assertEquals("5", String.valueOf(suggestions.getSelectedItem()));
        history.setSelection(0);
        suggestions.setSelection(0);
        // Waits until both values are stored rather than reading them right after setSelection,
        // when the selection listeners may not have run yet.
        AppHost.waitFor(() -> prefs().getInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", 0) == 50
                && prefs().getInt("KEY_MAX_NUM_WORDS_IN_SUGGESTION", 0) == 1);

        // With a limit of 1, go offers only Go.
        assertEquals(Arrays.asList("Go"), suggest("go"));
        // Fills history up to the new cap of 50: ids 9000 to 9049, words W0 to W49, add times 1000
        // to 1049.
        for (int i = 0; i < 50; i++) {
            activity.getDatabaseAccessor().addToHistory(String.valueOf(9000 + i), "W" + i, 1000L + i);
        }
        // Looking up good adds a 51st row, and the cap drops the oldest one, W0.
        lookUp("good");
        // Column 1 of a history row is the word; the wait ends when Good is the newest entry.
        AppHost.waitFor(() -> activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC").get(0)[1].equals("Good"));
        List<String[]> rows = activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC");
        assertEquals(50, rows.size());
        // Newest first: row 0 is Good and rows 1 to 49 run from W49 down to W1, so W1 is last and
        // W0 is gone.
        assertEquals("W1", rows.get(49)[1]);
    }

    @Test
    public void fontPickersStoreFactorsAndResizeWordScreen() {
        // Seeded before start so that the English picker opens at 150.
        prefs().edit().putFloat("KEY_FONT_FACTOR_ENGLISH", 1.5f).commit();
        startInSettings();
        NumberPicker english = view(R.id.english_font_size);
        NumberPicker greek = view(R.id.other_font_size);
        // Pickers show the factor as a percentage. Child 1 is the value, child 2 raises it and
        // child 0 lowers it, each by 10.
        assertEquals("150", ((TextView) english.getChildAt(1)).getText().toString());
        assertEquals("100", ((TextView) greek.getChildAt(1)).getText().toString());
        english.getChildAt(2).performClick();
        greek.getChildAt(0).performClick();
        assertEquals("160", ((TextView) english.getChildAt(1)).getText().toString());
        assertEquals(1.6f, prefs().getFloat("KEY_FONT_FACTOR_ENGLISH", 0), 1e-6);
        // The second picker's factor is stored under KEY_FONT_FACTOR_BENGALI: 100 lowered by 10
        // gives 0.9.
        assertEquals(0.9f, prefs().getFloat("KEY_FONT_FACTOR_BENGALI", 0), 1e-6);

        float base = activity.getResources().getDimensionPixelSize(R.dimen.text_size_2);
        // Word-screen sizes are text_size_2 times the factor: the input uses the English 1.6 and
        // the output uses 0.9, within half a pixel.
        assertEquals(base * 1.6f, ((TextView) inTab(0, R.id.input_text_view)).getTextSize(), 0.5f);
        assertEquals(base * 0.9f, ((TextView) inTab(0, R.id.output_view)).getTextSize(), 0.5f);
    }

    @Test
    public void textRecognitionSwitchShowsWorkingOcrButton() {
        // OCR is seeded off and the camera is granted, so the button's visibility depends only on
        // the switch.
        prefs().edit().putBoolean("KEY_ENABLE_OCR", false).commit();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        startInSettings();
        View ocr = inTab(0, R.id.button_ocr);
        // The OCR options container is shown, while the word-screen button stays gone until the
        // switch is on.
        assertEquals(View.VISIBLE, view(R.id.container_ocr_options).getVisibility());
        assertFalse(checked(R.id.check_box_enable_ocr));
        assertEquals(View.GONE, ocr.getVisibility());

        click(R.id.check_box_enable_ocr);
        assertTrue(stored("KEY_ENABLE_OCR"));
        assertEquals(View.VISIBLE, ocr.getVisibility());
        show(R.id.nav_home);
        // Empties the activity queue so that the OCR screen is the last intent, the one started by
        // the tap.
        lastStartedActivity();
        ocr.performClick();
        assertEquals(OCRDepActivity.class.getName(), lastStartedActivity().getComponent().getClassName());

        show(R.id.nav_settings);
        click(R.id.check_box_enable_ocr);
        // Switching OCR off again hides the button, with no look-up or restart in between.
        assertEquals(View.GONE, ocr.getVisibility());
    }

    @Test
    public void iconAndCopyToSearchSwitchesDriveTheServices() {
        // Overlay permission is granted, so the icon over other apps can be turned on without a
        // prompt.
        ShadowSettings.setCanDrawOverlays(true);
        startInSettings();
        assertTrue(checked(R.id.check_box_show_on_notification_bar) && checked(R.id.check_box_show_icon_on_other_apps));
        // The service is reported running first; with that, turning the notification-bar icon off
        // stops NotificationAndClipboardService.
        running(NotificationAndClipboardService.class);
        click(R.id.check_box_show_on_notification_bar);
        assertFalse(stored("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF"));
        assertEquals(NotificationAndClipboardService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Now nothing runs and earlier starts are cleared, so any start found below comes from
        // switching the icon back on.
        running(null);
        shadowOf(app()).clearStartedServices();
        click(R.id.check_box_show_on_notification_bar);
        assertTrue(stored("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF"));
        assertNotNull(started(NotificationAndClipboardService.class));

        // Turning copy-to-search on reveals the radio group that chooses what text it scans.
        click(R.id.check_box_copy_scanner);
        assertTrue(stored("COPY_SCANNER_ON_OFF"));
        assertEquals(View.VISIBLE, view(R.id.radio_group_copy_scanner).getVisibility());
        click(R.id.rb_only_word);
        click(R.id.check_box_show_copied_as_popup);
        assertTrue(stored("COPY_SCAN_ONLY_ON_WORD"));
        // The popup switch starts on, so one click stores false.
        assertFalse(stored("SHOW_MEANING_AS_POPUP_ON_COPY"));

        // The icon over other apps shows while the app is in the background.
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        click(R.id.check_box_show_icon_on_other_apps);
        assertFalse(stored("KEY_SHOW_ICON_ON_OTHER_APPS"));
        shadowOf(app()).clearStartedServices();
        // With the icon switch off, pausing the activity starts no floating service.
        device.callActivityOnPause(activity);
        assertNull(started(FloatingViewAndClipboardService.class));
        device.callActivityOnResume(activity);
        click(R.id.check_box_show_icon_on_other_apps);
        assertTrue(stored("KEY_SHOW_ICON_ON_OTHER_APPS"));
        device.callActivityOnPause(activity);
        // With the switch on, the pause starts FloatingViewAndClipboardService.
        assertNotNull(started(FloatingViewAndClipboardService.class));
        running(FloatingViewAndClipboardService.class);
        device.callActivityOnResume(activity);
        // Once reported running, the floating service is stopped again when the activity resumes.
        assertEquals(FloatingViewAndClipboardService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void resetDatabaseEmptiesHistoryAndFavouritesAndRefreshesLists() {
        activity = AppHost.start();
        lookUp("good");
        // loutFav puts the looked-up word in the study plan, which the favourites tab lists.
        inTab(0, R.id.loutFav).performClick();
        AppHost.waitFor(() -> activity.getDatabaseAccessor().isInStudyPlan("good"));
        show(R.id.nav_history);
        // Picking an order by time fills each list, so both hold the single word before the reset.
        inTab(2, R.id.button_history_order_by_time).performClick();
        show(R.id.nav_favorite);
        inTab(1, R.id.button_study_plan_order_by_time).performClick();
        ListView history = inTab(2, R.id.list_view);
        ListView favourites = inTab(1, R.id.list_view);
        AppHost.waitFor(() -> history.getAdapter().getCount() == 1 && favourites.getAdapter().getCount() == 1);

        show(R.id.nav_settings);
        click(R.id.button_reset_database);
        // The reset asks for confirmation first, and only the positive button empties the
        // database.
        alert(R.string.message_reset_database).findViewById(R.id.button_positive).performClick();
        ViewAnimator main = view(R.id.main_view_flipper);
        // Waits until main_view_flipper shows child 1 and the activity has a database accessor
        // again, before any list is read.
        AppHost.waitFor(() -> main.getDisplayedChild() == 1 && activity.getDatabaseAccessor() != null);

        show(R.id.nav_history);
        AppHost.waitFor(() -> history.getAdapter().getCount() == 0);
        show(R.id.nav_favorite);
        AppHost.waitFor(() -> favourites.getAdapter().getCount() == 0);
        lookUp("good");
        // The shipped dictionary still translates good, so only history and favourites were
        // emptied.
        assertEquals("καλός", ((TextView) inTab(0, R.id.output_view)).getText().toString());
    }

    @Test
    public void restoreDefaultsClearsPreferencesAndRestartsApp() {
        startInSettings();
        // One changed setting makes sure the preference file is not empty before the restore.
        click(R.id.check_box_show_example);
        lastStartedActivity();
        click(R.id.button_restore_default);
        // Every stored key is removed, the activity finishes, and SplashActivity is started with
        // FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(activity.isFinishing());
        Intent restart = lastStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void lastIconCannotBeTurnedOffWhileCopyToSearchIsOn() {
        // Both icons are seeded off with copy-to-search on, a state the switches themselves would
        // not allow.
        prefs().edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", false)
                .putBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", false).putBoolean("COPY_SCANNER_ON_OFF", true).commit();
        startInSettings();
        // Turning the notification-bar icon on is allowed and stored.
        click(R.id.check_box_show_on_notification_bar);
        assertTrue(checked(R.id.check_box_show_on_notification_bar));
        assertTrue(stored("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF"));

        // Turning it off would leave copy-to-search with no icon, so a dialog explains this and
        // the stored value stays true.
        click(R.id.check_box_show_on_notification_bar);
        Dialog refusal = alert(R.string.notification_bar_dependency);
        assertTrue(stored("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF"));
        refusal.findViewById(R.id.button_positive).performClick();
        // Dismissing the dialog leaves the box checked.
        assertTrue(checked(R.id.check_box_show_on_notification_bar));

        // With the other icon on, this one may go off.
        click(R.id.check_box_show_icon_on_other_apps);
        click(R.id.check_box_show_on_notification_bar);
        assertFalse(stored("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF"));
    }

    @Test
    public void copyToSearchWithoutOverlayPermissionIsStoredAndAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        // Overlay drawing is denied and the other-apps icon is off before start.
        prefs().edit().putBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", false).putInt("KEY_LAST_SHOWN_POPUP_MESSAGE_ID", 5).commit();
        startInSettings();
        // Copy-to-search is stored as on at once, while the app asks for overlay permission.
        click(R.id.check_box_copy_scanner);
        Dialog ask = alert(R.string.request_draw_on_other_app_copy_to_search);
        assertTrue(checked(R.id.check_box_copy_scanner));
        assertTrue(stored("COPY_SCANNER_ON_OFF"));
        // Declining undoes both the check and the stored value.
        ask.findViewById(R.id.button_negative).performClick();
        assertFalse(checked(R.id.check_box_copy_scanner));
        assertFalse(stored("COPY_SCANNER_ON_OFF"));

        click(R.id.check_box_copy_scanner);
        lastStartedActivity();
        // Accepting turns the other-apps icon on and opens the system screen for overlay
        // permission.
        alert(R.string.request_draw_on_other_app_copy_to_search).findViewById(R.id.button_positive).performClick();
        assertTrue(checked(R.id.check_box_show_icon_on_other_apps));
        assertTrue(stored("KEY_SHOW_ICON_ON_OTHER_APPS"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, lastStartedActivity().getAction());
    }

    @Test
    public void onFreshInstallCopyServiceActsAsSettingsShow() {
        ShadowSettings.setCanDrawOverlays(true);
        startInSettings();
        assertFalse(checked(R.id.check_box_copy_scanner));
        // The defaults are copy-to-search off and scanning any text.
        assertTrue(checked(R.id.rb_any_text));
        // Builds the notification service from the intent that start-up sent to it and delivers
        // that start command.
        Robolectric.buildService(NotificationAndClipboardService.class, started(NotificationAndClipboardService.class)).create().startCommand(0, 1);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        lastStartedActivity();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good water"));
        // With copy-to-search off, copying text starts no activity.
        assertNull(lastStartedActivity());

        click(R.id.check_box_copy_scanner);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "good water"));
        // Once it is on, the same copy opens PopupActivity with the whole copied text, two words
        // included, as any-text scanning allows.
        Intent popup = lastStartedActivity();
        assertNotNull(popup);
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("good water", popup.getStringExtra(Intent.EXTRA_TEXT));
    }
}
