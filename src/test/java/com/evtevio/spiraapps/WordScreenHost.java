/*
 * Gives the word screen tests one shared way to open the app and drive its word screen. start
 * fills the activity, input and output fields, and every other instance helper reads them, so
 * start must run first in each test. The helpers type and click as a user would, then read back
 * what the screen shows: suggestion rows, result group titles, the favourite icon, tappable links
 * and the first row of a menu tab's list. The wait helpers pass a condition to AppHost.waitFor,
 * which lets results that arrive later be checked.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.adapters.AutoCompleteAdapter;
import com.evtevio.spiraapps.ui.ClearableAutoCompleteTextView;
import com.evtevio.spiraapps.ui.SlidingDrawer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Drives the word screen (tab 0) of the running app for the word screen tests. */
abstract class WordScreenHost {

    DictionaryActivity activity;
    ClearableAutoCompleteTextView input;
    TextView output;

    /**
     * A null intent opens the app plainly, while a non-null intent opens it with that intent, such
     * as shared text.
     */
    void start(Intent shared) {
        activity = AppHost.start(shared);
        input = activity.findViewById(R.id.input_text_view);
        output = activity.findViewById(R.id.output_view);
    }

    void start() {
        start(null);
    }

    /** Settings as the user left them (before start) or changes them (after). */
    static SharedPreferences.Editor prefs() {
        // Each call returns a new editor, so callers chain their puts and commit on that same
        // editor.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    TextView other(int id) {
        // The search is scoped to the container because list rows reuse the top_view and
        // bottom_view ids, and an unscoped look-up could land on a row.
        return activity.findViewById(R.id.meaning_container_other).findViewById(id);
    }

    SlidingDrawer drawer() {
        return activity.findViewById(R.id.sliding_drawer);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void search(String word) {
        input.setText(word);
        // Fills the field before clicking search, so the click looks up the new text.
        click(R.id.loutSearch);
    }

    static void waitText(TextView view, String text) {
        AppHost.waitFor(() -> view.getText().toString().equals(text));
    }

    void waitToast(int message) {
        AppHost.waitFor(() -> activity.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        // Clears the recorded toasts so a later wait for the same message cannot match this one.
        ShadowToast.reset();
    }

    List<String> suggestions() {
        assertTrue(input.getAdapter() instanceof AutoCompleteAdapter);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            // Builds each row with no recycled view and no parent, and expects the adapter's rows
            // to be TextViews.
            shown.add(((TextView) input.getAdapter().getView(i, null, null)).getText().toString());
        }
        return shown;
    }

    ExpandableListView list() {
        return activity.findViewById(R.id.expandable_list_view);
    }

    List<String> groups() {
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Group objects are expected to be the group titles as strings.
            keys.add((String) adapter.getGroup(i));
        }
        return keys;
    }

    int favIcon() {
        // Robolectric's shadow reports which drawable resource the image was created from, so
        // tests can compare it with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.button_add_to_studyplan)).getDrawable()).getCreatedFromResId();
    }

    static List<String> column(List<String[]> rows, int slot) {
        List<String> words = new ArrayList<>();
        for (String[] row : rows) {
            // The tests read slot 1 of English history rows for the English word and slot 2 of
            // Greek history rows for the Greek word.
            words.add(row[slot]);
        }
        return words;
    }

    static void tap(TextView view, String word) {
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Matches the exact text a clickable span covers and clicks only the first such span.
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                span.onClick(view);
                return;
            }
        }
        // Fails with the whole text when no span covers the word.
        fail("no link " + word + " in " + text);
    }

    /** Opens a list from a menu tab and returns its first row, once loaded. */
    View firstRow(int tab, int button) {
        activity.setCurrentTab(tab);
        // Treats the child of tab_content at index tab as the page for that tab.
        ViewGroup page = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab_content)).getChildAt(tab);
        page.findViewById(button).performClick();
        ListView rows = page.findViewById(R.id.list_view);
        // The list fills after the order button is clicked, so this waits until it has at least
        // one row.
        AppHost.waitFor(() -> rows.getAdapter().getCount() > 0);
        return rows.getAdapter().getView(0, null, rows);
    }
}
