/*
 * Robolectric tests drive PopupActivity the way the copy services open it: an ACTION_SEND intent
 * carrying a word in EXTRA_TEXT and a flag that says whether copy scanning sent it. The popup
 * helper builds and sets up the activity, then waits until its meaning field is set, so the
 * assertions on the meaning view run after the translation. Each test calls AppHost.start first.
 * It then checks one group of popup controls: speech, copy, the hand-off to DictionaryActivity,
 * closing, and turning copy scanning off from the popup.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static com.evtevio.spiraapps.AppHost.nextForResult;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.PopupActivity;
import com.evtevio.spiraapps.utils.NotificationAndClipboardService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The translation popup that copy-to-search and the floating icon open. */
@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    @Test
    public void sharedWordShowsInFieldWithMeaningsAndCopyDetailsAndSpeakUseIt() {
        // Registered before any engine exists, so the engine built later reports US English as
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        AppHost.start();
        PopupActivity p = popup("good", true);
        assertEquals("good", p.etWord.getText().toString());
        assertTrue(text(p).startsWith("καλός"));

        // The popup requests ACTION_CHECK_TTS_DATA for a result. The test answers it with a pass
        // and then reports the newest engine initialised, and only after both steps does the speak
        // button's text reach the engine.
        shadowOf(p).receiveResult(nextForResult(p, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        p.findViewById(R.id.button_text_to_speech).performClick();
        assertEquals("good", shadowOf(tts).getLastSpokenText());

        // Editing the word field alone re-translates: no search tap comes between this line and
        // the new meaning.
        p.etWord.setText("bad");
        assertTrue(text(p).startsWith("κακός"));
        p.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = p.getSystemService(ClipboardManager.class);
        // The copied text is the word, then " : ", then the whole meaning text, e.g. "bad : "
        // followed by what tv_meaning shows.
        assertEquals("bad : " + text(p), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Details passes the current word, not the one first shared, to DictionaryActivity as a
        // new share, and closes the popup.
        p.findViewById(R.id.button_details).performClick();
        Intent details = started(p, DictionaryActivity.class);
        assertEquals(Intent.ACTION_SEND, details.getAction());
        assertEquals("bad", details.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(p.isFinishing());
    }

    @Test
    public void closeTapOutsideAndDisableCopyScanning() {
        AppHost.start();
        // Without the copy-scanner flag, as when the floating icon opens the popup, the disable
        // button is gone and a tap on the outer layout closes it.
        PopupActivity fromIcon = popup("good", false);
        assertEquals(View.GONE, fromIcon.buttonDisableCopyScanner.getVisibility());
        fromIcon.findViewById(R.id.main_layout).performClick();
        assertTrue(fromIcon.isFinishing());

        PopupActivity p = popup("good", true);
        // Copy scanning starts out on, so the confirmation below has to write false rather than
        // leave the key unset.
        PreferenceManager.getDefaultSharedPreferences(p).edit().putBoolean("COPY_SCANNER_ON_OFF", true).commit();
        assertEquals(View.VISIBLE, p.buttonDisableCopyScanner.getVisibility());
        p.buttonDisableCopyScanner.performClick();
        assertEquals(p.getString(R.string.confirmation_disable_copy_scanning),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());
        // Cleared so that the next started service can only be one that the confirmation starts.
        shadowOf(p).clearStartedServices();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertFalse(p.sharedPreferences.getBoolean("COPY_SCANNER_ON_OFF", true));
        // Confirming also starts NotificationAndClipboardService.
        assertEquals(NotificationAndClipboardService.class.getName(), shadowOf(p).getNextStartedService().getComponent().getClassName());

        p.findViewById(R.id.button_close).performClick();
        assertTrue(p.isFinishing());
    }

    /** Opens the popup as the copy services do and waits for its meanings. */
    private static PopupActivity popup(String word, boolean fromCopyScanner) {
        Intent intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, word)
                .putExtra(PopupActivity.KEY_FROM_COPY_SCANNER_SERVICE, fromCopyScanner);
        // setup() runs the activity through create, start and resume, so its views exist before
        // the wait.
        PopupActivity p = Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
        // The caller gets the popup only once meaning is non-null, and the meaning and copy
        // assertions depend on that.
        AppHost.waitFor(() -> p.meaning != null);
        return p;
    }

    private static String text(PopupActivity p) {
        return ((TextView) p.findViewById(R.id.tv_meaning)).getText().toString();
    }

    private static Intent started(PopupActivity p, Class<?> target) {
        Intent next;
        // Drains the started-activity queue: intents before the match are consumed, and the test
        // fails with an AssertionError when none targets the class.
        while ((next = shadowOf(p).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError("not started: " + target);
    }
}
