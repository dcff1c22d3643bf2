/*
 * Drives the dictionary app under Robolectric to check its background jobs: the daily
 * word-of-the-day alarm and its notification, the launcher shortcut broadcast, the push-service
 * log line, and the import of user data from older database files. Most tests start the app
 * through AppHost.start. The import tests use startUntilAsked instead, which stops at the import
 * question so a dialog button can be clicked; waitForDatabase then polls until the word screen is
 * shown. Old databases come from oldDatabase, which joins the bundled asset parts in name order
 * and adds the old user tables with a few known rows. Alarm and notification checks go through the
 * onlyAlarm, alarms and notifications helpers over Robolectric's shadow managers.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.SplashActivity;
import com.evtevio.spiraapps.db.DatabaseAccessor;
import com.evtevio.spiraapps.utils.ScheduledReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * App-level features: word of the day, home-screen shortcut, push set-up, database upgrade import
 * and the legacy database folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    /**
     * JSON for the added-words text file, holding one entry: w is LEMON, m its Greek meaning, and
     * o a NOUN list of word pairs. The import tests expect findWord("lemon") to return that
     * meaning afterwards and the file to be gone.
     */
    private static final byte[] ADDED_LEMON = ("[{\"w\":\"LEMON\",\"m\":\"λεμόνι\","
            + "\"o\":[{\"k\":\"NOUN\",\"v\":[[\"λεμόνι\",\"lemon\"]]}]}]").getBytes(StandardCharsets.UTF_8);
    /**
     * The Robolectric application under test; it supplies system services, preferences and
     * database paths, and some tests cast it to DictionaryApp.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void wordOfTheDayAlarmPostsWordThatOpensWordScreen() {
        DictionaryActivity a = AppHost.start();
        // Start-up must leave exactly one alarm, which onlyAlarm checks targets ScheduledReceiver,
        // repeating every day.
        assertEquals(AlarmManager.INTERVAL_DAY, onlyAlarm().getIntervalMs());
        // Each day's notification replaces the one left in the shade; its tap opens its own word.
        String first = fireWordOfTheDay(), word;
        // Fires again until a different word comes up, so the later checks prove that id 111 holds
        // the latest firing and not the first.
        do {
            word = fireWordOfTheDay();
        } while (word.equals(first));
        // The notification must sit on a channel the manager knows, not just be posted.
        Notification n = notifications().getNotification(111);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        DatabaseAccessor db = a.getDatabaseAccessor();
        // The chosen word must have a non-null value at index 3 of getDataFromWord.
        assertNotNull(db.getDataFromWord(word, false, false, false, false)[3]);

        // Hands the notification's saved tap intent to the running activity as a new intent; the
        // lookup finishes asynchronously, so the test polls the output view for the word's
        // meaning.
        a.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        TextView output = a.findViewById(R.id.output_view);
        String meaning = db.findWord(word)[2];
        AppHost.waitFor(() -> meaning.equals(output.getText().toString()));
        // Opening the word clears id 111 from the shade. The input field must hold the word,
        // compared in lower case because the stored headwords are upper case, as GOAT and LEMON
        // are here.
        assertNull(notifications().getNotification(111));
        assertEquals(word.toLowerCase(), ((TextView) a.findViewById(R.id.input_text_view)).getText().toString().toLowerCase());
    }

    @Test
    public void addedAndEditedMeaningsListEveryItemAfterAKnownOne() {
        DatabaseAccessor db = AppHost.start().getDatabaseAccessor();
        // καλός is already a known word, so κατσίκα is the item after a known one and must still
        // be registered as an other-language word.
        db.addWord("GOAT", "καλός, κατσίκα");
        assertTrue(db.isOtherWord("κατσίκα"));
        // findWord takes the lower-case word and returns the row with its id at index 0, which
        // updateWordMeaning needs; the new second item τράγος must then be registered too.
        db.updateWordMeaning(db.findWord("goat")[0], "GOAT", "κατσίκα, τράγος");
        assertTrue(db.isOtherWord("τράγος"));
    }

    @Test
    public void alarmIsArmedOnceAgainAfterBootAndSwitchOffPostsNothing() {
        AppHost.start();
        // The first start's trigger time is the reference that the second start, an hour later,
        // must leave unchanged.
        long trigger = onlyAlarm().getTriggerAtMs();
        // A later start must not put the next notification off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        AppHost.start();
        assertEquals(trigger, onlyAlarm().getTriggerAtMs());

        // A reboot clears alarms and pending intents; the boot broadcast arms it again.
        ScheduledAlarm alarm = onlyAlarm();
        // Cancels both the alarm registration and the PendingIntent itself, so the boot receiver
        // finds neither.
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        alarm.operation.cancel();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // setPackage makes the broadcast explicit to this app. Idling the main looper runs the
        // receiver before onlyAlarm requires exactly one alarm again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        alarm = onlyAlarm();

        // With the word-of-the-day preference off, firing the re-armed alarm must post nothing at
        // id 111.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("KEY_SHOW_WORD_OF_THE_DAY", false).commit();
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications().getNotification(111));
    }

    @Test
    public void shortcutToWordScreenIsInstalledOnce() {
        // Two starts must still give a single INSTALL_SHORTCUT broadcast among all those the
        // application sent, so the second start has to skip the install.
        AppHost.start();
        AppHost.start();
        List<Intent> installs = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
                installs.add(i);
            }
        }
        assertEquals(1, installs.size());
        Intent install = installs.get(0);
        // The install must carry the app name, the launcher icon by its full resource name, and a
        // target intent for DictionaryActivity.
        assertEquals(app.getString(R.string.app_name), install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.mipmap.ic_launcher), icon.resourceName);
        Intent target = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(DictionaryActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void appStartSetsUpPushService() {
        AppHost.start();
        // Gathers every message logged under the OneSignal tag; on failure the assertion message
        // prints the whole list.
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSignal")) {
            logged.add(item.msg);
        }
        assertTrue(logged.toString(), logged.contains("setAppId: YOUR_ONESIGNAL_APP_ID"));
    }

    @Test
    public void importCarriesHistoryFavouritesAndAddedWordsIntoNewDatabase() throws Exception {
        // Puts version 200 in the internal databases folder with added.txt beside it, then accepts
        // the import question.
        File old = oldDatabase(200);
        Files.write(app.getDatabasePath("added.txt").toPath(), ADDED_LEMON);
        DictionaryActivity a = startUntilAsked();
        clickInDialog(R.id.button_positive);
        // waitForDatabase returns only once the new database is loaded and the word screen is
        // displayed.
        DatabaseAccessor db = waitForDatabase(a);

        // Each user list must hold exactly its one row from oldDatabase, shown as English word and
        // add time. For example, ΚΑΛΌΣ at 2000 in the other-language history reads "Good 2000",
        // with the Greek καλός at index 2.
        assertFalse(old.exists());
        assertEquals("Good 1000", row(db.getHistoryWidthWord("add_time"), 1));
        assertEquals("Good 2000", row(db.getHistoryOtherWidthWord("add_time"), 1));
        assertEquals("Bad 3000", row(db.getStudyPlanOtherWidthWord("add_time"), 1));
        assertEquals("καλός", db.getHistoryOtherWidthWord("add_time").get(0)[2]);
        assertEquals("κακός", db.getStudyPlanOtherWidthWord("add_time").get(0)[2]);
        // Added words come from both sources: APPLE from the old new_added table and LEMON from
        // added.txt, which is removed once read.
        assertEquals("μήλο", db.findWord("apple")[2]);
        assertEquals("λεμόνι", db.findWord("lemon")[2]);
        assertFalse(app.getDatabasePath("added.txt").exists());
    }

    @Test
    public void importFromLegacyFolderCarriesUserDataIntoInternalDatabase() throws Exception {
        // A device with room on external storage, where the moved old file is then looked for.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
        // Version 120 and its added.txt go in the spiraapps folder at the external storage root.
        // Start-up moves that folder into the app's external files folder and imports from there.
        File legacy = new File(Environment.getExternalStorageDirectory(), "spiraapps");
        legacy.mkdirs();
        oldDatabase(new File(legacy, "pbd120.db"));
        Files.write(new File(legacy, "added.txt").toPath(), ADDED_LEMON);
        DictionaryActivity a = startUntilAsked();
        clickInDialog(R.id.button_positive);
        DatabaseAccessor db = waitForDatabase(a);

        // The moved old file is gone after import. The new pbd230.db still lives in the internal
        // databases folder and holds the same user rows as in the internal import.
        assertFalse(new File(app.getExternalFilesDir(null), "pbd120.db").exists());
        assertEquals(new File(app.getDataDir(), "databases"), a.getDatabasePath("pbd230.db").getParentFile());
        assertEquals("Good 1000", row(db.getHistoryWidthWord("add_time"), 1));
        assertEquals("Bad 3000", row(db.getStudyPlanOtherWidthWord("add_time"), 1));
        assertEquals("μήλο", db.findWord("apple")[2]);
        assertEquals("λεμόνι", db.findWord("lemon")[2]);
    }

    @Test
    public void declinedImportDeletesOldFileAndStartsEmpty() throws Exception {
        // Declining still deletes the old file but copies nothing: history is empty, and APPLE,
        // known only from the old new_added table, is not found.
        File old = oldDatabase(200);
        DictionaryActivity a = startUntilAsked();
        clickInDialog(R.id.button_negative);
        DatabaseAccessor db = waitForDatabase(a);
        assertFalse(old.exists());
        assertTrue(db.getHistoryWidthWord("add_time").isEmpty());
        assertNull(db.findWord("apple"));
    }

    @Test
    public void fileOlderThanVersion17IsDeletedWithoutAsking() throws Exception {
        // Version 10 is below the threshold in the test's name. Start-up deletes it, creates
        // pbd230.db, and none of the shown dialogs may carry the import question.
        File old = oldDatabase(10);
        DictionaryActivity a = AppHost.start();
        assertFalse(old.exists());
        assertTrue(a.getDatabasePath("pbd230.db").exists());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(R.id.tv_message);
            assertFalse(message != null && message.getText().toString().equals(app.getString(R.string.do_you_want_to_import_user_data_new)));
        }
    }

    @Test
    public void legacyFolderMovesIntoExternalFilesAndFlagChoosesFolder() throws Exception {
        // Three marker bytes in a legacy pbd230.db must arrive byte for byte in
        // getExternalFilesDir, and the legacy folder must be removed.
        File legacy = new File(Environment.getExternalStorageDirectory(), "spiraapps");
        legacy.mkdirs();
        Files.write(new File(legacy, "pbd230.db").toPath(), new byte[]{1, 2, 3});
        AppHost.start();
        File moved = new File(app.getExternalFilesDir(null), "pbd230.db");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(moved.toPath()));
        assertFalse(legacy.exists());

        DictionaryApp dictionaryApp = (DictionaryApp) app;
        // With the SD-card flag off, the app uses its internal database, which is longer than
        // three bytes because it is the full bundled copy. Setting the flag makes getDatabasePath
        // resolve to the moved file instead.
        File internal = dictionaryApp.getDatabasePath("pbd230.db");
        assertEquals(new File(app.getDataDir(), "databases"), internal.getParentFile());
        assertTrue(internal.length() > 3);
        dictionaryApp.setOnSdCard(true);
        assertEquals(moved, dictionaryApp.getDatabasePath("pbd230.db"));
    }

    /** Fires the daily alarm and returns the word its notification names. */
    private String fireWordOfTheDay() {
        alarms().fireAlarm(onlyAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        String text = notifications().getNotification(111).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The word lies between the last two single quotes: for a text such as "x 'GOOD' y", end
        // is the closing quote, the search for the opening one starts at end - 1, and the
        // substring gives GOOD.
        int end = text.lastIndexOf('\'');
        String word = text.substring(text.lastIndexOf('\'', end - 1) + 1, end);
        // Rebuilds the full text from the word_of_the_day string with the quoted word as argument,
        // so everything around the quotes must match the resource exactly.
        assertEquals(app.getString(R.string.word_of_the_day, "'" + word + "'"), text);
        return word;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ScheduledAlarm onlyAlarm() {
        List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Exactly one alarm, and its PendingIntent must target ScheduledReceiver, so a duplicate
        // or foreign alarm fails here.
        assertEquals(1, scheduled.size());
        ScheduledAlarm alarm = scheduled.get(0);
        assertEquals(ScheduledReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        return alarm;
    }

    private File oldDatabase(int version) throws Exception {
        ((DictionaryApp) app).setOnSdCard(false);
        File file = app.getDatabasePath("pbd" + version + ".db");
        file.getParentFile().mkdirs();
        return oldDatabase(file);
    }

    /** The dictionary file of an older version, holding the user data as that version kept it. */
    private File oldDatabase(File file) throws Exception {
        // The bundled database is stored as asset parts under db. Sorting by name fixes the order
        // they are joined in before they are written into one file.
        String[] parts = app.getAssets().list("db");
        Arrays.sort(parts);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (String part : parts) {
                try (InputStream in = app.getAssets().open("db/" + part)) {
                    out.write(in.readAllBytes());
                }
            }
        }
        // Adds the older version's user tables to the dictionary: four word lists keyed by serial
        // with an upper-case word and a required add_time, and new_added keyed by word with JSON
        // details.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[]{"new_history", "new_history_other", "new_study_plan", "new_study_plan_other"}) {
            db.execSQL("CREATE TABLE " + table + "(serial INTEGER PRIMARY KEY, word TEXT, add_time INTEGER NOT NULL)");
        }
        db.execSQL("CREATE TABLE new_added(word TEXT PRIMARY KEY, details TEXT NOT NULL)");
        // One row each in history, other-language history and the other-language study plan, at
        // add times 1000, 2000 and 3000, which the import checks look for; new_study_plan stays
        // empty.
        db.execSQL("INSERT INTO new_history VALUES(16, 'GOOD', 1000)");
        db.execSQL("INSERT INTO new_history_other VALUES(16, 'ΚΑΛΌΣ', 2000)");
        db.execSQL("INSERT INTO new_study_plan_other VALUES(4, 'ΚΑΚΌΣ', 3000)");
        db.execSQL("INSERT INTO new_added VALUES('APPLE', '{\"m\":\"μήλο\",\"o\":[{\"k\":\"NOUN\",\"v\":[[\"μήλο\",\"apple\"]]}]}')");
        db.close();
        return file;
    }

    /** Launches as AppHost does, but stops where start-up asks whether to import. */
    private DictionaryActivity startUntilAsked() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        DictionaryActivity a = Robolectric.buildActivity(DictionaryActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        // The question appears asynchronously, so this polls until the latest dialog is showing,
        // then requires its message to be the import question.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertEquals(app.getString(R.string.do_you_want_to_import_user_data_new), message.getText().toString());
        return a;
    }

    private void clickInDialog(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    private DatabaseAccessor waitForDatabase(DictionaryActivity a) {
        // Ready means the accessor exists, the part-of-speech values are loaded, and the main view
        // flipper has moved to child 1.
        AppHost.waitFor(() -> a.getDatabaseAccessor() != null && !a.getAllPS_VALUES().isEmpty()
                && ((ViewAnimator) a.findViewById(R.id.main_view_flipper)).getDisplayedChild() == 1);
        return a.getDatabaseAccessor();
    }

    /** The single row of a history or favourites list as "English-word add-time". */
    private static String row(List<String[]> rows, int expectedSize) {
        // Fails unless the list holds expectedSize rows. Index 1 is the English word and index 3
        // the add time, giving for example "Good 2000".
        assertEquals(expectedSize, rows.size());
        return rows.get(0)[1] + " " + rows.get(0)[3];
    }
}
