/*
 * Checks the app's first and second start. The first start copies the bundled dictionary to
 * pbd230.db, shows tab 0 with the NOUN mapping loaded, and opens the first-run icon dialog. The
 * second start must keep the user history written in between. countHistory reads new_history
 * straight from the file, apart from the app's own accessor.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartCopiesDatabaseAndShowsWordScreen() {
        DictionaryActivity activity = AppHost.start();
        assertTrue(activity.getDatabasePath("pbd230.db").exists());
        assertEquals(0, activity.getCurrentTab());
        assertEquals("NOUN", activity.getForwordMappingValue(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.check_box_show_icon_on_notification_bar));
    }

    @Test
    public void secondStartKeepsTheDatabase() throws Exception {
        DictionaryActivity activity = AppHost.start();
        ((TextView) activity.findViewById(R.id.input_text_view)).setText("good");
        // The search writes one history row asynchronously, so the test polls the file until the
        // count is 1.
        activity.findViewById(R.id.loutSearch).performClick();
        File dbFile = activity.getDatabasePath("pbd230.db");
        AppHost.waitFor(() -> countHistory(dbFile) == 1);

        DictionaryActivity second = AppHost.start();
        assertEquals(1, countHistory(dbFile));
        assertEquals("NOUN", second.getForwordMappingValue(1));

        // At start the database's own journal stays; an older version's file goes.
        File journal = new File(dbFile.getPath() + "-journal"), old = second.getDatabasePath("pbd120.db");
        // Empty files are enough here: manageDatabase runs the start-up cleanup directly, and it
        // must keep pbd230.db's journal while deleting pbd120.db.
        Files.write(journal.toPath(), new byte[0]);
        Files.write(old.toPath(), new byte[0]);
        DatabaseHelper.manageDatabase(second, false);
        assertTrue(journal.exists());
        assertFalse(old.exists());
    }

    private static int countHistory(File dbFile) {
        // Opens its own read-only connection for each count, and finally closes it even if the
        // query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM new_history", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }
}
