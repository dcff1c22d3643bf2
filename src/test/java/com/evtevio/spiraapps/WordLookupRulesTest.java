/*
 * Pins down the limits and choices behind the word screen's look-ups: how many suggestions appear
 * and how tall their dropdown may grow, which language a typed word is looked up in, and which
 * look-ups are written to history. Each test sets any preference before calling start so the
 * activity reads it when it opens, then drives the screen through the inherited helpers and checks
 * the views, toasts and database rows that result.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The rules the word screen's look-ups rest on: limits, language choice, what history keeps. */
@RunWith(RobolectricTestRunner.class)
public class WordLookupRulesTest extends WordScreenHost {

    @Test
    public void suggestionCountFollowsTheSettingAndTheDropdownShowsWholeRowsThatFit() {
        prefs().putInt("KEY_MAX_NUM_WORDS_IN_SUGGESTION", 7).commit();
        start();
        input.setText("go");
        assertEquals(Arrays.asList("Go", "Gold", "Golden", "Good", "Good Morning", "Good Night", "Goodbye"), suggestions());
        // The dropdown is sized in whole rows of this height; for example, a font size of 16 gives
        // (int)(35.2) + 5 = 40.
        int row = (int) (activity.getEnglishFontSize() * 2.2f) + 5, height = input.getDropDownHeight();
        // With seven suggestions the dropdown must be a positive multiple of one row, hold fewer
        // than seven rows and stay within the maximum dropdown height, so the list is capped
        // rather than grown.
        assertTrue(height > 0 && height % row == 0 && height / row < 7 && height <= activity.getMaxDrowdownHeight());
        input.setText("gold");
        assertEquals(Arrays.asList("Gold", "Golden"), suggestions());
        // Two suggestions fit without a cap, so the dropdown falls back to wrapping its content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, input.getDropDownHeight());
    }

    @Test
    public void languageIsDetectedFromTheLettersWhateverTheDrawerShows() {
        start();
        // The drawer now shows the other side, yet an English word is still looked up as English
        // and fills the main output.
        drawer().performClick();
        search("good");
        waitText(output, "καλός");
        assertEquals(Arrays.asList("ANTONYMS", "EXAMPLE", "ADJECTIVE", "NOUN"), groups());

        // Switching back does not stop a Greek word from being answered on the Greek result views.
        drawer().performClick();
        search("σπίτι");
        waitText(other(R.id.bottom_view), "House, Home");
    }

    @Test
    public void onlyLookUpsThatFindAnEntryEnterHistory() {
        start();
        search("good water");
        waitText(other(R.id.top_view), "GOOD(καλός) ,WATER(νερό)");
        search("xyzzy");
        waitToast(R.string.message_no_word_found);
        search("νερό");
        waitText(other(R.id.bottom_view), "Water");
        // A Greek word with no result groups is shown but leaves the favourite button disabled.
        assertEquals("νερό", other(R.id.top_view).getText().toString());
        assertEquals(0, groups().size());
        assertFalse(activity.findViewById(R.id.button_add_to_studyplan).isEnabled());

        search("καλό");
        waitText(other(R.id.bottom_view), "Good");
        assertEquals(Arrays.asList("ADJECTIVE", "NOUN"), groups());
        // Waits until the Greek history has a row, so the reads below do not race the write.
        AppHost.waitFor(() -> activity.getDatabaseAccessor().getHistoryOtherWidthWord("add_time DESC").size() > 0);
        // Greek history rows carry the word in slot 2; only "καλό" is there, so the phrase, the
        // miss and "νερό" were never recorded.
        assertEquals(Arrays.asList("καλό"), column(activity.getDatabaseAccessor().getHistoryOtherWidthWord("add_time DESC"), 2));
        assertEquals(0, activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC").size());
    }

    @Test
    public void historyKeepsOnlyTheNewestEntriesOfTheSetting() {
        prefs().putInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", 2).commit();
        start();
        for (String[] w : new String[][]{{"good", "Good"}, {"house", "House"}, {"bad", "Bad"}}) {
            search(w[0]);
            // Each look-up must reach history before the next starts, which keeps the add_time
            // order fixed.
            AppHost.waitFor(() -> column(activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC"), 1).contains(w[1]));
        }
        // With a limit of 2, the oldest entry "Good" is dropped and the newest come first.
        assertEquals(Arrays.asList("Bad", "House"), column(activity.getDatabaseAccessor().getHistoryWidthWord("add_time DESC"), 1));
    }

    @Test
    public void favouriteNeedsAWordThatIsFound() {
        start();
        // With an empty field, the favourite button answers with the no-text toast.
        click(R.id.loutFav);
        waitToast(R.string.message_no_text_to_add_to_study_plan);
        search("xyzzy");
        waitToast(R.string.message_no_word_found);
        // After a failed look-up, the favourite button repeats the not-found toast and adds
        // nothing to the study plan.
        click(R.id.loutFav);
        waitToast(R.string.message_no_word_found);
        assertFalse(activity.findViewById(R.id.button_add_to_studyplan).isEnabled());
        assertEquals(0, activity.getDatabaseAccessor().getStudyPlanWidthWord("add_time DESC").size());
    }
}
