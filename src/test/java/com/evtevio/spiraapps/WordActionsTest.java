/*
 * Robolectric tests press the word screen's action controls on DictionaryActivity and check what
 * each one reaches: the text-to-speech engine, toasts and dialogs, the share chooser and
 * clipboard, speech recognition results, the camera permission flow and the built-in keyboard. The
 * activity asks for ACTION_CHECK_TTS_DATA at start. Tests that speak first call passTtsCheck,
 * which answers that request with a pass and then fires the newest engine's init listener with
 * SUCCESS. answerPermission replays a permission request as the REQUEST_PERMISSIONS activity
 * result, and started consumes the started-activity queue until an intent carries the asked
 * action. type only sets the input text, while lookUp also taps search and waits for output.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static com.evtevio.spiraapps.AppHost.text;
import static com.evtevio.spiraapps.AppHost.dialogMessage;
import static com.evtevio.spiraapps.AppHost.nextForResult;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.OCRDepActivity;
import com.evtevio.spiraapps.custom.keyboard.CustomKeyboard;
import com.evtevio.spiraapps.custom.keyboard.LatinKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The word screen's actions: pronounce, speak translation, online-voice prompt, share/copy,
 * speech input and the OCR button.
 */
@RunWith(RobolectricTestRunner.class)
public class WordActionsTest {

    @Test
    public void pronounceSpeaksEnglishWordWithVoiceChosenAtInit() {
        // Must be registered before start, when the engine is created and its voice is chosen.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        DictionaryActivity a = AppHost.start();
        TextToSpeech tts = passTtsCheck(a);
        type(a, "good");
        a.findViewById(R.id.loutPronounce).performClick();
        AppHost.waitFor(() -> true);
        // The typed word is spoken in US English, the language set during init.
        assertEquals("good", shadowOf(tts).getLastSpokenText());
        assertEquals(Locale.US, shadowOf(tts).getCurrentLanguage());
    }

    @Test
    public void pronounceWithoutTextOrVoiceShowsMessagesAndAskedCheckOpensInstaller() {
        DictionaryActivity a = AppHost.start();
        // The start-up check failing (no voice data) opens nothing.
        shadowOf(a).receiveResult(nextForResult(a, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertNull(started(a, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
        // With empty input, pronounce only shows the no-text toast.
        a.findViewById(R.id.loutPronounce).performClick();
        assertEquals(a.getString(R.string.message_no_text_to_pronounce), ShadowToast.getTextOfLatestToast());
        type(a, "good");
        // With a word but no ready engine, pronounce asks to install one, and the positive button
        // sends a fresh data check.
        a.findViewById(R.id.loutPronounce).performClick();
        assertEquals(a.getString(R.string.message_install_tts_engine), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        // The check the user asked for, failing, opens the engine's installer.
        shadowOf(a).receiveResult(nextForResult(a, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        assertNotNull(started(a, TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));
    }

    @Test
    public void greekFindsNoVoiceForThisPackageLanguageCode() {
        // Greek and US are both available, so the missing voice below comes from the language code
        // the app uses, not from the engine.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("el", "GR"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        DictionaryActivity a = AppHost.start();
        TextToSpeech tts = passTtsCheck(a);
        lookUp(a, "good");
        // In this package the speak-translation button stays hidden after a look-up.
        assertEquals(View.GONE, a.findViewById(R.id.button_speak_other).getVisibility());
        type(a, "καλός");
        a.findViewById(R.id.loutPronounce).performClick();
        // Pronouncing Greek text shows a toast naming Greek, and nothing reaches the engine.
        assertEquals(String.format(a.getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device), "Greek"),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void onlineVoicePromptAnswersWriteOnlineTtsPreference() {
        DictionaryActivity a = AppHost.start();
        // This package's code "spiraapps" never reaches the prompt; a package ending in ".el" does.
        ReflectionHelpers.setField(a, "languageCode", "el");
        lookUp(a, "good");
        View speak = a.findViewById(R.id.button_speak_other);
        // With the code el, the speak-translation button shows after a look-up, and tapping it
        // first asks about online speech.
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        assertEquals(a.getString(R.string.enable_online_tts), dialogMessage());
        // Declining stores false under KEY_ENABLE_ONLINE_TTS.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_negative).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        assertFalse(prefs.getBoolean("KEY_ENABLE_ONLINE_TTS", true));

        // With no active network, accepting below leads to a request to go online.
        shadowOf(a.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(a, "καλός");
        // The refusal just stored does not stop pronounce from asking again for Greek text.
        a.findViewById(R.id.loutPronounce).performClick();
        assertEquals(a.getString(R.string.enable_online_tts), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertEquals(a.getString(R.string.go_online_request), dialogMessage());
        // Only the online speech key is written; the OCR key stays absent.
        assertFalse(prefs.contains("KEY_ENABLE_OCR"));
        // A new activity reads the accepted answer as online speech enabled.
        assertTrue(AppHost.start().isOnlineTTSEnabled());
    }

    @Test
    public void shareAndCopyRowsHandOnTheirText() {
        DictionaryActivity a = AppHost.start();
        lookUp(a, "good");
        // Expected text for rows 0 to 2, and again for rows 3 to 5: word and meaning joined by a
        // colon, the meaning only, the word only.
        String[] texts = {"good:καλός", "καλός", "good"};
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // Each pass reopens the share dialog and checks one row of its six.
        for (int row = 0; row < 6; row++) {
            a.findViewById(R.id.button_share).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListAdapter adapter = dialog.getListView().getAdapter();
            assertEquals(6, adapter.getCount());
            View rowView = adapter.getView(row, null, dialog.getListView());
            assertEquals(a.getString(row < 3 ? R.string.share : R.string.copy), text(rowView, R.id.tv_option));
            // The row index mod 3 chooses the text: 0 shows both views, 1 hides tv_eng and 2 hides
            // tv_other. For example, row 4 is a copy row with only the meaning, giving καλός.
            assertEquals(row % 3 != 1, rowView.findViewById(R.id.tv_eng).getVisibility() == View.VISIBLE);
            assertEquals(row % 3 != 2, rowView.findViewById(R.id.tv_other).getVisibility() == View.VISIBLE);
            shadowOf(dialog).clickOnItem(row);
            if (row < 3) {
                // Share rows start a chooser whose EXTRA_INTENT holds the text, while copy rows
                // put the text on the clipboard.
                Intent share = started(a, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(texts[row], share.getStringExtra(Intent.EXTRA_TEXT));
            } else {
                assertEquals(texts[row - 3], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            }
        }
    }

    @Test
    public void speechResultIsLookedUpInItsLanguageAndErrorShowsAlert() throws Exception {
        // Registered before start so that the speech button finds an activity for the action and
        // is shown.
        answer(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        DictionaryActivity a = AppHost.start();
        View button = a.findViewById(R.id.button_speech_to_text);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("good")));
        shadowOf(a).receiveResult(nextForResult(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK, result);
        AppHost.waitFor(() -> text(a, R.id.output_view).length() > 0);
        // An English result is capitalised in the input and translated.
        assertEquals("Good", text(a, R.id.input_text_view));
        assertEquals("καλός", text(a, R.id.output_view));

        // A Greek word is looked up as heard, not initial-capped.
        button.performClick();
        // The result intent is reused with its results replaced.
        result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("σπίτι")));
        shadowOf(a).receiveResult(nextForResult(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH), Activity.RESULT_OK, result);
        // Waits for the other-language history row, which holds the heard word in column 2.
        AppHost.waitFor(() -> !a.getDatabaseAccessor().getHistoryOtherWidthWord("add_time").isEmpty());
        assertEquals("σπίτι", text(a, R.id.input_text_view));
        // The Greek word's meanings show in the other-language container.
        assertEquals("House, Home", ((TextView) a.findViewById(R.id.meaning_container_other).findViewById(R.id.bottom_view)).getText().toString());
        assertEquals("σπίτι", a.getDatabaseAccessor().getHistoryOtherWidthWord("add_time").get(0)[2]);

        button.performClick();
        // An audio error result with no data shows an alert instead of a look-up.
        shadowOf(a).receiveResult(nextForResult(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH), RecognizerIntent.RESULT_AUDIO_ERROR, null);
        assertEquals("Please check audio settings", dialogMessage());
    }

    @Test
    public void ocrButtonWithCameraPermissionOpensOcrScreen() {
        DictionaryActivity a = AppHost.start();
        // With the camera already granted, the tap opens OCR without asking.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        View ocr = a.findViewById(R.id.button_ocr);
        assertEquals(View.VISIBLE, ocr.getVisibility());
        ocr.performClick();
        assertOcrOpened(a);
    }

    @Test
    public void ocrButtonAsksForCameraExplainsAfterDenialAndOpensOcrWhenGranted() {
        DictionaryActivity a = AppHost.start();
        answerPermission(a, PackageManager.PERMISSION_DENIED); // the storage request made at start
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        a.findViewById(R.id.button_ocr).performClick();
        // The tap asks for the camera alone and opens nothing yet.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(started(a, Intent.ACTION_SEND));

        // Denied once: the system now wants a reason, so the app explains before asking again.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        // The rationale's first line is the camera explanation, and its positive button asks again
        // rather than opening OCR.
        assertEquals(a.getString(R.string.accessing_camera), dialogMessage().split("\n")[0]);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_positive).performClick();
        assertNull(started(a, Intent.ACTION_SEND));

        // Denied for good: no reason is due any more, so the app stops asking until the next tap.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        assertNull(started(a, "android.content.pm.action.REQUEST_PERMISSIONS"));

        // A new tap asks again, and granting and then answering opens OCR.
        a.findViewById(R.id.button_ocr).performClick();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(a, PackageManager.PERMISSION_GRANTED);
        assertOcrOpened(a);
    }

    @Test
    public void builtInKeyboardTypesOverSelectionDeletesItAndShiftEndsOnModeChange() {
        DictionaryActivity a = AppHost.start();
        LatinKeyboardView view = a.findViewById(R.id.keyboardview);
        // Builds the keyboard handler for the view; its action listener is then read through
        // KeyboardView's getter by reflection.
        new CustomKeyboard(a, view);
        KeyboardView.OnKeyboardActionListener keys = ReflectionHelpers.callInstanceMethod(KeyboardView.class, view, "getOnKeyboardActionListener");
        EditText input = a.findViewById(R.id.input_text_view);
        input.requestFocus();
        input.setText("good water");
        // Selects water (5 to 10), and typing s replaces it, giving good s.
        input.setSelection(5, 10);
        keys.onKey('s', null);
        // A reversed selection, 4 to 0, still covers good; a space replaces it, leaving two spaces
        // before s.
        input.setSelection(4, 0);
        keys.onKey(' ', null);
        assertEquals("  s", input.getText().toString());
        // Delete removes a selection covering both spaces, leaving s with the cursor at 0.
        input.setSelection(0, 2);
        keys.onKey(Keyboard.KEYCODE_DELETE, null);
        assertEquals("s", input.getText().toString());
        // Shift, then symbols and back to letters: the letters are plain again.
        keys.onKey(Keyboard.KEYCODE_SHIFT, null);
        keys.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        keys.onKey(Keyboard.KEYCODE_MODE_CHANGE, null);
        // The a lands before s in lower case, since the mode changes dropped shift.
        keys.onKey('a', null);
        assertEquals("as", input.getText().toString());
    }

    /** Answers the engine's data check with a pass, then reports the engine ready as it would. */
    private static TextToSpeech passTtsCheck(DictionaryActivity a) {
        shadowOf(a).receiveResult(nextForResult(a, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    /** Answers the app's permission request through the activity result the platform sends. */
    private static void answerPermission(Activity a, int result) {
        Intent asked = nextForResult(a, "android.content.pm.action.REQUEST_PERMISSIONS");
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // Every requested name gets the same result, and the array is sized from the names the app
        // asked for.
        int[] results = new int[asked.getStringArrayExtra(names).length];
        Arrays.fill(results, result);
        Intent answer = new Intent().putExtra(names, asked.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // Delivered as RESULT_OK, with names and results under the platform's extra keys, the form
        // in which the activity receives permission answers.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, answer);
    }

    /** Registers an activity of another app that answers the action. */
    private static void answer(String action) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("com.example.voice", "com.example.voice.Recognize");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // CATEGORY_DEFAULT is needed for an implicit startActivity to match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(component, filter);
    }

    /**
     * Sets the input text only; nothing is looked up.
     */
    private static void type(DictionaryActivity a, String word) {
        ((TextView) a.findViewById(R.id.input_text_view)).setText(word);
        AppHost.waitFor(() -> true);
    }

    private static void lookUp(DictionaryActivity a, String word) {
        type(a, word);
        a.findViewById(R.id.loutSearch).performClick();
        AppHost.waitFor(() -> text(a, R.id.output_view).length() > 0);
    }

    /** The next started activity with the action, skipping others; null if none. */
    private static Intent started(Activity a, String action) {
        Intent next;
        // Skipped intents are consumed, so a later call cannot find them.
        while ((next = shadowOf(a).getNextStartedActivity()) != null) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    private static void assertOcrOpened(DictionaryActivity a) {
        AppHost.waitFor(() -> true);
        // OCR opens through an ACTION_SEND intent aimed at OCRDepActivity.
        Intent intent = started(a, Intent.ACTION_SEND);
        assertNotNull(intent);
        assertEquals(OCRDepActivity.class.getName(), intent.getComponent().getClassName());
    }
}
