/*
 * Drives the main word activity under Robolectric to check the four list screens behind the
 * Favorites and History tabs. Most tests start the app through AppHost, fill it with fill(), and
 * then open each list with open(). fill() types words on the word screen and taps the search or
 * favourite button. open() taps a tab menu item and then one of the list's order buttons. rows(),
 * ticks() and row() make the ListView build its rows and read them back, and expected() turns
 * words into row text through ROW. Each open() is paired with back(), which calls finish() so the
 * tab returns to its menu before the next list is opened.
 */
package com.evtevio.spiraapps;

import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.*;
import static com.evtevio.spiraapps.AppHost.text;
import static com.evtevio.spiraapps.AppHost.dialogMessage;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.db.DatabaseAccessor;
import com.evtevio.spiraapps.ui.SlidingDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The Favorites and History tabs: the four lists (English and Greek study plan, English and Greek
 * history) opened from their menus, filled by look-ups and favourites made on the word screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /** Per list: tab menu item, newest-first button, A-to-Z button. */
    private static final int[][] LISTS = {
            {R.id.mi_favorites, R.id.button_study_plan_order_by_time, R.id.button_study_plan_order_by_alphabetical},
            {R.id.mi_favorites, R.id.button_study_plan_other_order_by_time, R.id.button_study_plan_other_order_by_alphabetical},
            {R.id.mi_history, R.id.button_history_order_by_time, R.id.button_history_order_by_alphabetical},
            {R.id.mi_history, R.id.button_history_other_order_by_time, R.id.button_history_other_order_by_alphabetical}};

    /** Per list, the words filled() leaves: newest first, then A to Z (Greek lists by the Greek word). */
    private static final String[][][] ORDER = {
            {{"good", "bad"}, {"bad", "good"}},
            {{"όχι", "ναι"}, {"ναι", "όχι"}},
            {{"good", "bad", "house"}, {"bad", "good", "house"}},
            {{"όχι", "ναι", "σκύλος"}, {"ναι", "σκύλος", "όχι"}}};

    /** What a row shows for a word: "English|translation" (Greek rows: "English|Greek"). */
    private static final Map<String, String> ROW = Map.of("good", "Good|καλός", "bad", "Bad|κακός", "house", "House|σπίτι",
            "όχι", "No|όχι", "ναι", "Yes|ναι", "σκύλος", "Dog|σκύλος");

    /**
     * The message each list shows when it holds no rows, indexed like LISTS: the study plan
     * message twice, then the history message twice.
     */
    private static final int[] EMPTY = {R.string.message_no_data_in_studyplan, R.string.message_no_data_in_studyplan,
            R.string.message_no_data_in_history, R.string.message_no_data_in_history};

    @Test
    public void menuButtonsListWordsWithTranslationAndTimeInAskedOrder() throws Exception {
        // A fresh start has no favourites or history, so this test first checks the empty state
        // and only then fills the lists.
        DictionaryActivity a = AppHost.start();
        for (int l = 0; l < 4; l++) {
            // With nothing added, rows() finds the message view showing and returns only that
            // message, so each list's expected value is a one-element list.
            assertEquals(asList(a.getString(EMPTY[l])), rows(open(a, LISTS[l][0], LISTS[l][1])));
            // Going back leaves the tab on its menu, so the next open() finds the order button
            // without first going back on its own.
            back(a);
        }
        // Row times are shown only to the minute, so both the minute when filling began and the
        // minute when it ended count as right.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long start = System.currentTimeMillis();
        fill(a);
        // Filling can run across a minute boundary; for example, started at 10:59 and ended at
        // 11:00, either time is accepted.
        List<String> times = asList(format.format(new Date(start)), format.format(new Date()));
        for (int l = 0; l < 4; l++) {
            // Order 0 taps the newest-first button in LISTS[l][1], and order 1 taps the A-to-Z
            // button in LISTS[l][2]. For the Greek history, order 1 gives ναι, σκύλος, όχι.
            for (int order = 0; order < 2; order++) {
                View s = open(a, LISTS[l][0], LISTS[l][order + 1]);
                assertEquals(expected(ORDER[l][order]), rows(s));
                for (int i = 0; i < ORDER[l][order].length; i++) {
                    // Every row's time_view must match one of the two accepted minutes.
                    assertTrue(times.contains(text(row(s, i), R.id.time_view)));
                }
                back(a);
            }
        }
    }

    @Test
    public void rowTicksAndSelectAllTickRows() throws Exception {
        DictionaryActivity a = filled();
        for (int l = 0; l < 4; l++) {
            View s = open(a, LISTS[l][0], LISTS[l][1]);
            ListView listView = s.findViewById(R.id.list_view);
            // Ticks row 1 by itself, leaving row 0 unticked, to show that a tick belongs to its
            // row and is not shared across the list.
            tick(s, 1);
            // A row bound afresh shows what the list holds for it.
            assertTrue(box(listView.getAdapter().getView(1, null, listView)).isChecked());
            assertFalse(box(listView.getAdapter().getView(0, null, listView)).isChecked());
            // The select-all box ticks every row. n is the newest-first list length: 2 for the
            // study plans and 3 for the histories.
            s.findViewById(R.id.check_box_all).performClick();
            int n = ORDER[l][0].length;
            assertEquals(nCopies(n, true), ticks(s));
            // A second click clears every tick, including the one set on row 1 by hand before
            // select-all.
            s.findViewById(R.id.check_box_all).performClick();
            assertEquals(nCopies(n, false), ticks(s));
            back(a);
        }
    }

    @Test
    public void shownRowsFollowChangedFontSizes() throws Exception {
        DictionaryActivity a = filled();
        for (int l = 0; l < 4; l++) {
            View s = open(a, LISTS[l][0], LISTS[l][1]);
            // Builds the rows before the font settings change, so the check covers rows that are
            // already shown and must take up the new sizes.
            row(s, 0);
            // The factors differ per list (English 1.2, 1.3, 1.4, 1.5; the other language 0.8,
            // 0.7, 0.6, 0.5), so a size left over from an earlier list cannot pass. commit()
            // writes the values before the rows are read again.
            PreferenceManager.getDefaultSharedPreferences(a).edit().putFloat("KEY_FONT_FACTOR_ENGLISH", 1.2f + l / 10f)
                    .putFloat("KEY_FONT_FACTOR_BENGALI", 0.8f - l / 10f).commit();
            // row() rebuilds the rows, and the size must match what the activity now computes for
            // English, within 0.01 pixels.
            assertEquals(a.getEnglishFontSize(), ((TextView) row(s, 0).findViewById(R.id.english_word)).getTextSize(), 0.01f);
            assertEquals(a.getOtherFontSize(), ((TextView) row(s, 0).findViewById(R.id.trans_word)).getTextSize(), 0.01f);
            back(a);
        }
    }

    @Test
    public void shareSendsTickedWordsAsLinesThroughChooser() throws Exception {
        DictionaryActivity a = filled();
        for (int l = 0; l < 4; l++) {
            View s = open(a, LISTS[l][0], LISTS[l][1]);
            // With nothing ticked, share shows the no-selection dialog and starts no chooser.
            s.findViewById(R.id.button_share).performClick();
            assertEquals(a.getString(R.string.no_words_selected), dialogMessage());
            // chooser() reads and discards started intents until it finds a chooser, so a null
            // here means no share went out.
            assertNull(chooser(a));
            tick(s, 0);
            tick(s, 1);
            s.findViewById(R.id.button_share).performClick();
            Intent send = chooser(a).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            // The shared text puts row 1's line before row 0's. For the English study plan this is
            // "Bad:κακός\n" followed by "Good:καλός\n".
            assertEquals(line(ORDER[l][0][1]) + line(ORDER[l][0][0]), send.getStringExtra(Intent.EXTRA_TEXT));
            back(a);
        }
    }

    @Test
    public void deleteAsksThenRemovesTickedWordsFromListAndDatabase() throws Exception {
        DictionaryActivity a = filled();
        // The confirmation message for each list, indexed like LISTS.
        int[] confirm = {R.string.message_delete_selected_words_confirm_studyplan, R.string.message_delete_selected_words_confirm_studyplan,
                R.string.message_delete_selected_words_confirm_history, R.string.message_delete_selected_words_confirm_history};
        for (int l = 0; l < 4; l++) {
            String[] words = ORDER[l][0];
            View s = open(a, LISTS[l][0], LISTS[l][1]);
            tick(s, 0);
            s.findViewById(R.id.button_delete).performClick();
            assertEquals(a.getString(confirm[l]), dialogMessage());
            // Cancelling the dialog must leave every row in place.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_negative).performClick();
            assertEquals(expected(words), rows(loaded(a)));
            s.findViewById(R.id.button_delete).performClick();
            // Confirming removes the ticked row, which is the newest word.
            ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
            // Dropping the first expected row leaves the rest in their newest-first order.
            List<String> rest = expected(words).subList(1, words.length);
            assertEquals(rest, rows(loaded(a)));
            back(a);
            // Reopening the list still shows only the remaining rows, so the removal lasts beyond
            // this screen.
            s = open(a, LISTS[l][0], LISTS[l][1]);
            assertEquals(rest, rows(s));
            // Ticking all rows and confirming the delete empties the list, so only the empty
            // message shows.
            s.findViewById(R.id.check_box_all).performClick();
            s.findViewById(R.id.button_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
            assertEquals(asList(a.getString(EMPTY[l])), rows(loaded(a)));
            back(a);
        }
    }

    @Test
    public void tappingRowLooksWordUpInItsOwnLanguageOnWordScreen() throws Exception {
        DictionaryActivity a = filled();
        // Rows tapped: newest of each study plan list, oldest of each history list.
        int[] row = {0, 0, 2, 2};
        // The word screen's input as it shows after the tap: English words capitalised ("Good",
        // "House"), Greek words as typed.
        String[] input = {"Good", "όχι", "House", "σκύλος"};
        // The meaning each looked-up word should show: the Greek for English words and the English
        // for Greek words.
        String[] meaning = {"καλός", "No", "σπίτι", "Dog"};
        for (int l = 0; l < 4; l++) {
            row(open(a, LISTS[l][0], LISTS[l][1]), row[l]).performClick();
            // Lists 1 and 3 are the Greek lists, so greek is 1 for them and 0 for the English
            // lists.
            int greek = l % 2;
            String in = input[l], out = meaning[l];
            // English results show in output_view, while Greek look-ups show their meaning in
            // bottom_view and the word in top_view.
            AppHost.waitFor(() -> text(a, R.id.input_text_view).equals(in) && text(a, greek == 0 ? R.id.output_view : R.id.bottom_view).equals(out));
            // Tapping a row always switches to the word screen's tab, whichever tab the list is
            // on.
            assertEquals(0, a.getCurrentTab());
            // The drawer's displayed child follows the row's language: 0 for English and 1 for
            // Greek.
            assertEquals(greek, ((SlidingDrawer) a.findViewById(R.id.sliding_drawer)).getDisplayedChild());
            if (greek == 1) {
                assertEquals(in, text(a, R.id.top_view));
            }
        }
    }

    @Test
    public void openListsRefreshAfterWordScreenChangesAndHistoryKeepsSettingsMaximum() throws Exception {
        DictionaryActivity a = AppHost.start();
        // A history limit of 2 lets the test see the oldest entry dropped once a third word is
        // added.
        a.setMaximimNumberOfHistoryEntries(2);
        String[][] words = {{"good", "bad", "house"}, {"όχι", "ναι", "σκύλος"}};
        for (int g = 0; g < 2; g++) {
            String[] w = words[g];
            // Opens both lists of one language first, so they are already on screen when the word
            // screen changes them.
            open(a, R.id.mi_favorites, LISTS[g][1]);
            open(a, R.id.mi_history, LISTS[g + 2][1]);
            // Every act() puts its word at the top of that language's history, so the favourite w0
            // enters the history too.
            act(a, w[0], R.id.loutFav);
            act(a, w[1], R.id.loutSearch);
            act(a, w[2], R.id.loutSearch);
            shadowOf(a).clickMenuItem(R.id.mi_favorites);
            assertEquals(expected(w[0]), rows(loaded(a)));
            shadowOf(a).clickMenuItem(R.id.mi_history);
            // History keeps only the newest two entries, w2 and w1; w0 has been pushed out by the
            // limit.
            assertEquals(expected(w[2], w[1]), rows(loaded(a)));
            // Favouriting w0 again takes it off the favourites and puts it back on top of the
            // history, which pushes w1 out.
            act(a, w[0], R.id.loutFav);
            shadowOf(a).clickMenuItem(R.id.mi_favorites);
            assertEquals(asList(a.getString(R.string.message_no_data_in_studyplan)), rows(loaded(a)));
            back(a);
            shadowOf(a).clickMenuItem(R.id.mi_history);
            assertEquals(expected(w[0], w[2]), rows(loaded(a)));
            back(a);
        }
    }

    @Test
    public void backFromListReturnsToMenuAndFromMenuToWordScreen() throws Exception {
        DictionaryActivity a = AppHost.start();
        for (int[] list : LISTS) {
            shadowOf(a).clickMenuItem(list[0]);
            // Keeps the tab's menu screen so the test can check that going back returns this same
            // view, not a new one.
            View menu = screen(a);
            open(a, list[0], list[1]);
            back(a);
            assertSame(menu, screen(a));
            // A second back leaves the menu for the word screen on tab 0 without closing the
            // activity.
            back(a);
            assertEquals(0, a.getCurrentTab());
            assertNotNull(screen(a).findViewById(R.id.input_text_view));
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void selectAllIsClearedWhenListReloads() throws Exception {
        DictionaryActivity a = filled();
        for (int l = 0; l < 4; l++) {
            View s = open(a, LISTS[l][0], LISTS[l][1]);
            // Empties the list before adding one word, so the reload that follows has a single
            // row.
            s.findViewById(R.id.check_box_all).performClick();
            s.findViewById(R.id.button_delete).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
            String[] words = ORDER[l][0];
            // For the history lists, favouriting the word also adds it to that language's history,
            // so every list gets exactly words[0].
            act(a, words[0], R.id.loutFav);
            shadowOf(a).clickMenuItem(LISTS[l][0]);
            assertEquals(expected(words[0]), rows(loaded(a)));
            // After the reload the select-all box must be clear, even though it was ticked before
            // the delete.
            CheckBox all = s.findViewById(R.id.check_box_all);
            assertFalse(all.isChecked());
            // Ticking it now selects only the reloaded row, so the share holds just that row's
            // line.
            all.performClick();
            s.findViewById(R.id.button_share).performClick();
            assertEquals(line(words[0]), chooser(a).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
            back(a);
        }
    }

    /** English: looks up house, adds bad and good to favourites; Greek: σκύλος, then ναι and όχι. */
    private static DictionaryActivity filled() throws Exception {
        // Every test that calls this starts from an empty app, and fill() then adds the same six
        // words each time.
        DictionaryActivity a = AppHost.start();
        fill(a);
        return a;
    }

    /**
     * Each act() waits until its word tops the history, so add times rise in call order: house,
     * then bad, then good, and likewise σκύλος, ναι, όχι. This order produces ORDER's newest-first
     * lists.
     */
    private static void fill(DictionaryActivity a) throws Exception {
        act(a, "house", R.id.loutSearch);
        act(a, "bad", R.id.loutFav);
        act(a, "good", R.id.loutFav);
        act(a, "σκύλος", R.id.loutSearch);
        act(a, "ναι", R.id.loutFav);
        act(a, "όχι", R.id.loutFav);
    }

    /**
     * On the word screen, types the word in its language (the G>E switch for Greek) and taps the
     * button (loutSearch or loutFav); waits until the word tops that language's history.
     */
    private static void act(DictionaryActivity a, String word, int button) throws Exception {
        // Words can only be typed on the word screen, so act() first moves from any other tab to
        // the home tab.
        if (a.getCurrentTab() != 0) {
            shadowOf(a).clickMenuItem(R.id.mi_home);
        }
        // Greek letters come after U+0370, while the English words here use only ASCII letters, so
        // the first character alone picks the language.
        boolean greek = word.charAt(0) > 0x370;
        SlidingDrawer drawer = a.findViewById(R.id.sliding_drawer);
        // The drawer is open for Greek input and closed for English; one click toggles it when it
        // is in the wrong state.
        if (drawer.isOpened() != greek) {
            drawer.performClick();
        }
        ((TextView) a.findViewById(R.id.input_text_view)).setText(word);
        // The 2 ms pause makes this action's time strictly later than the previous word's, so the
        // start time below cannot match the earlier entry.
        Thread.sleep(2);
        long start = System.currentTimeMillis();
        a.findViewById(button).performClick();
        DatabaseAccessor db = a.getDatabaseAccessor();
        AppHost.waitFor(() -> {
            // Column 3 of a history row is parsed as the add time in milliseconds. The wait ends
            // once the newest row was added no earlier than this click.
            List<String[]> history = greek ? db.getHistoryOtherWidthWord("add_time DESC") : db.getHistoryWidthWord("add_time DESC");
            return !history.isEmpty() && Long.parseLong(history.get(0)[3]) >= start;
        });
        AppHost.waitFor(() -> true);
    }

    /**
     * The back key. On a device Activity.onBackPressed ends in the activity's finish(), which this
     * app overrides to hand back to the shown tab; Robolectric's onBackPressed skips that override,
     * so the test goes to finish() as the device does.
     */
    private static void back(DictionaryActivity a) {
        a.finish();
        AppHost.waitFor(() -> true);
    }

    /** Opens a list through its tab's menu (going back first if another list is on top); returns it loaded. */
    private static View open(DictionaryActivity a, int menuItem, int button) {
        // If the menu does not have the requested button, another list is on top of this tab, so
        // one back brings up the menu first.
        shadowOf(a).clickMenuItem(menuItem);
        if (screen(a).findViewById(button) == null) {
            back(a);
        }
        screen(a).findViewById(button).performClick();
        // The list loads its rows before showing them, so callers only get the screen once loading
        // is done.
        return loaded(a);
    }

    /** The screen on top of the shown tab. */
    private static View screen(DictionaryActivity a) {
        // tab_content holds one ViewAnimator per tab; the shown tab's own animator keeps its
        // screens stacked, and its current view is the one on top.
        ViewAnimator tabs = a.findViewById(R.id.tab_content);
        return ((ViewAnimator) tabs.getCurrentView()).getCurrentView();
    }

    private static View loaded(DictionaryActivity a) {
        View s = screen(a);
        // Child 1 of main_view_flipper is the loaded list, so waiting for it means rows or the
        // empty message are ready.
        AppHost.waitFor(() -> ((ViewAnimator) s.findViewById(R.id.main_view_flipper)).getDisplayedChild() == 1);
        return s;
    }

    /** The rows shown as "English|translation", or the message alone when the list is empty. */
    private static List<String> rows(View s) {
        List<String> rows = new ArrayList<>();
        // Child 0 of this flipper is the message view, shown instead of the list when the list is
        // empty.
        if (((ViewAnimator) s.findViewById(R.id.list_and_message_view_flipper)).getDisplayedChild() == 0) {
            rows.add(text(s, R.id.message_view));
            return rows;
        }
        ListView listView = s.findViewById(R.id.list_view);
        // The ListView creates no row views until populateItems() runs, so without it
        // getChildCount() would miss the rows.
        shadowOf(listView).populateItems();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(text(listView.getChildAt(i), R.id.english_word) + "|" + text(listView.getChildAt(i), R.id.trans_word));
        }
        return rows;
    }

    private static List<Boolean> ticks(View s) {
        ListView listView = s.findViewById(R.id.list_view);
        shadowOf(listView).populateItems();
        List<Boolean> ticks = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            ticks.add(box(listView.getChildAt(i)).isChecked());
        }
        return ticks;
    }

    private static View row(View s, int i) {
        ListView listView = s.findViewById(R.id.list_view);
        shadowOf(listView).populateItems();
        return listView.getChildAt(i);
    }

    private static void tick(View s, int i) {
        box(row(s, i)).performClick();
    }

    private static CheckBox box(View row) {
        return row.findViewById(R.id.check_box);
    }

    private static List<String> expected(String... words) {
        List<String> rows = new ArrayList<>();
        for (String w : words) {
            // A word that is not in ROW adds a null entry, which fails any comparison with real
            // rows.
            rows.add(ROW.get(w));
        }
        return rows;
    }

    /** The shared line for a word: "English:translation" (Greek rows: "English:Greek"). */
    private static String line(String word) {
        // For example, "bad" becomes "Bad:κακός\n", the line form used in shared text.
        return ROW.get(word).replace('|', ':') + "\n";
    }

    /** The next chooser started, skipping other started activities; null if none. */
    private static Intent chooser(DictionaryActivity a) {
        Intent next;
        // Each intent read is removed from the queue, so intents that are not choosers are dropped
        // as the loop passes them.
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }
}
