/*
 * Checks the word screen from the user's side: suggestions while typing, English and Greek
 * look-ups, phrases, tappable words, the language drawer, previous and next, favourites, result
 * groups, shared text and live settings changes. Each test opens the app through start, types and
 * clicks through the inherited helpers, and waits for the output views or a toast before it
 * asserts. Where it matters, the drawer's displayed child shows which side is active, with 0 for
 * English and 1 for Greek. History and study plan contents are read back through the activity's
 * database accessor.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The word screen (tab 0): look-ups, suggestions and favourites, driven through the running app. */
@RunWith(RobolectricTestRunner.class)
public class WordScreenTest extends WordScreenHost {

    @Test
    public void suggestionsFollowThePrefixInEitherLanguageAndAnEmptyFieldClearsAll() {
        start();
        input.setText("go");
        // Without a stored setting, five suggestions are shown for the prefix.
        assertEquals(Arrays.asList("Go", "Gold", "Golden", "Good", "Good Morning"), suggestions());
        // The drawer switches to the Greek side, so Greek prefixes get Greek suggestions.
        drawer().performClick();
        input.setText("κα");
        assertEquals(Arrays.asList("και", "κακό", "κακός", "καλά", "καλημέρα"), suggestions());

        // Switches back to English before the look-up.
        drawer().performClick();
        search("good");
        waitText(output, "καλός");
        // Clearing the field wipes the output, the groups and the suggestions, and disables the
        // favourite button.
        input.setText("");
        assertEquals("", output.getText().toString());
        assertEquals(0, groups().size());
        assertEquals(0, input.getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.button_add_to_studyplan).isEnabled());
    }

    @Test
    public void englishLookupShowsTranslationGroupsAndEntersHistory() {
        start();
        search("good");
        waitText(output, "καλός");
        assertEquals(Arrays.asList("ANTONYMS", "EXAMPLE", "ADJECTIVE", "NOUN"), groups());
        // English history rows carry the capitalised English word in slot 1.
        AppHost.waitFor(() -> column(activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC"), 1).contains("Good"));

        input.setText("house");
        // The keyboard's search action looks up the field just as the search button does.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitText(output, "σπίτι");

        input.setText("Good Morning");
        // Picking the first suggestion looks it up; position 0 is "Good Morning" as typed.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        waitText(output, "καλημέρα");

        search("xyzzy");
        waitToast(R.string.message_no_word_found);
        // An empty field gives a different toast from a word that is not found.
        search("");
        waitToast(R.string.message_no_text_to_translate);
    }

    @Test
    public void greekLookupShowsWordEnglishLinksGroupsAndEntersGreekHistory() {
        start();
        drawer().performClick();
        search("καλός");
        waitText(other(R.id.top_view), "καλός");
        // A Greek look-up shows the word on top and its English meanings, joined by commas, below.
        assertEquals("Good, Fine, Nice", other(R.id.bottom_view).getText().toString());
        // Unlike the English "good", this result has no EXAMPLE group.
        assertEquals(Arrays.asList("ANTONYMS", "ADJECTIVE", "NOUN"), groups());
        AppHost.waitFor(() -> column(activity.getDatabaseAccessor().getHistoryOtherWidthWord("add_time DESC"), 2).contains("καλός"));
    }

    @Test
    public void twoWordPhraseNotAnEntryShowsEachWord() {
        start();
        search("good water");
        // In English each word is shown in capitals, with its Greek in brackets.
        waitText(other(R.id.top_view), "GOOD(καλός) ,WATER(νερό)");
        drawer().performClick();
        search("καλός νερό");
        // In Greek each word is followed by all of its English meanings in capitals.
        waitText(other(R.id.top_view), "καλός(GOOD, FINE, NICE) ,νερό(WATER)");
    }

    @Test
    public void tappingAnUnderlinedWordLooksItUp() {
        start();
        drawer().performClick();
        search("καλός");
        waitText(other(R.id.bottom_view), "Good, Fine, Nice");
        // Tapping an English meaning looks it up in English, which moves the drawer back to child
        // 0.
        tap(other(R.id.bottom_view), "Fine");
        waitText(output, "καλά");
        assertEquals(0, drawer().getDisplayedChild());

        search("good");
        waitText(output, "καλός");
        // Builds the first child row of the ADJECTIVE group, whose meanings are tappable too.
        View row = list().getExpandableListAdapter().getChildView(groups().indexOf("ADJECTIVE"), 0, false, null, list());
        tap(row.findViewById(R.id.bottom_view), "Nice");
        waitText(output, "ωραίος");
    }

    @Test
    public void drawerSwitchesInputLanguageAndClearsTheField() {
        // With auto-detect off, the drawer alone decides the language.
        prefs().putBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", false).commit();
        start();
        input.setText("good");
        drawer().performClick();
        // Switching to the Greek side clears whatever was typed.
        assertEquals(1, drawer().getDisplayedChild());
        assertEquals("", input.getText().toString());
        search("good");
        // In Greek mode an English word is not found.
        waitToast(R.string.message_no_word_found);

        drawer().performClick();
        assertEquals(0, drawer().getDisplayedChild());
        assertEquals("", input.getText().toString());
        search("good");
        waitText(output, "καλός");
    }

    @Test
    public void previousAndNextWalkTheLookedUpWords() {
        start();
        // Waits for each result so the three look-ups are stored in order.
        for (String[] w : new String[][]{{"good", "καλός"}, {"house", "σπίτι"}, {"bad", "κακός"}}) {
            search(w[0]);
            waitText(output, w[1]);
        }
        click(R.id.loutPreview);
        waitText(output, "σπίτι");
        // Stepping back also puts that word in the field, in its capitalised form.
        assertEquals("House", input.getText().toString());
        click(R.id.loutPreview);
        waitText(output, "καλός");
        click(R.id.loutPreview);
        // Going back past the first word gives the not-found toast; going forward past the last
        // gives the same toast.
        waitToast(R.string.not_found);
        click(R.id.loutNext);
        waitText(output, "σπίτι");
        click(R.id.loutNext);
        waitText(output, "κακός");
        click(R.id.loutNext);
        waitToast(R.string.not_found);
    }

    @Test
    public void favouriteButtonAddsAndRemovesAndTheFavouritesTabListsIt() {
        start();
        search("good");
        waitText(output, "καλός");
        // The icon offers adding while the word is not a favourite and offers removing once it is
        // one.
        assertEquals(R.drawable.ic_add_fav, favIcon());
        click(R.id.loutFav);
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_remove_fav);
        // The study plan follows each toggle.
        assertTrue(activity.getDatabaseAccessor().isInStudyPlan("good"));
        click(R.id.loutFav);
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_add_fav);
        assertFalse(activity.getDatabaseAccessor().isInStudyPlan("good"));

        drawer().performClick();
        search("καλός");
        waitText(other(R.id.top_view), "καλός");
        click(R.id.loutFav);
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_remove_fav);
        click(R.id.loutFav);
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_add_fav);
        // The third toggle leaves "καλός" a favourite for the tab check below.
        click(R.id.loutFav);
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_remove_fav);

        search("house");
        waitText(output, "σπίτι");
        // Looking up "house" first means the row click below has to bring "καλός" back itself.
        View row = firstRow(1, R.id.button_study_plan_other_order_by_time);
        assertEquals("Good", ((TextView) row.findViewById(R.id.english_word)).getText().toString());
        assertEquals("καλός", ((TextView) row.findViewById(R.id.trans_word)).getText().toString());
        // Clicking a favourite opens it on the Greek side and shows it already marked.
        row.performClick();
        assertEquals(1, drawer().getDisplayedChild());
        waitText(other(R.id.top_view), "καλός");
        AppHost.waitFor(() -> favIcon() == R.drawable.ic_remove_fav);
    }

    @Test
    public void resultGroupsExpandAndCollapse() {
        start();
        search("good");
        waitText(output, "καλός");
        ExpandableListView list = list();
        View header = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        // Groups start expanded, and each click on a header toggles its group.
        assertTrue(list.isGroupExpanded(0));
        list.performItemClick(header, 0, 0);
        assertFalse(list.isGroupExpanded(0));
        list.performItemClick(header, 0, 0);
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void sharedWordsAndListRowsAreLookedUpInTheirLanguage() {
        // Shared text opens on the side of its language.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "καλός"));
        waitText(other(R.id.top_view), "καλός");
        assertEquals(1, drawer().getDisplayedChild());

        // A later share in English moves the drawer back to the English side.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "house"));
        waitText(output, "σπίτι");
        assertEquals(0, drawer().getDisplayedChild());

        AppHost.waitFor(() -> column(activity.getDatabaseAccessor().getHistoryOtherWidthWord("add_time DESC"), 2).contains("καλός"));
        // A row from the Greek history tab returns to tab 0 and opens on the Greek side.
        firstRow(2, R.id.button_history_other_order_by_time).performClick();
        assertEquals(0, activity.getCurrentTab());
        assertEquals(1, drawer().getDisplayedChild());
        waitText(other(R.id.top_view), "καλός");
    }

    @Test
    public void settingsChangesReachTheScreenAtOnce() {
        start();
        // Settings changed while the screen is open take effect at once; with auto-search off,
        // typing shows no suggestions.
        prefs().putBoolean("KEY_AUTO_SEARCH_ON_OFF", false).commit();
        input.setText("go");
        assertEquals(0, input.getAdapter().getCount());
        assertFalse(activity.findViewById(R.id.button_add_to_studyplan).isEnabled());

        // Turning auto-detect off makes a Greek word miss while the English side is active.
        prefs().putBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", false).commit();
        search("καλός");
        waitToast(R.string.message_no_word_found);
    }
}
