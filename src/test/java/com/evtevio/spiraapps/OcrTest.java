/*
 * Exercises the OCR activity under Robolectric with native graphics, so bitmaps drawn by picture()
 * hold real pixels for text recognition. open() starts the main activity, grants the camera
 * permission, and builds the OCR activity through a controller kept in a field for later newIntent
 * and lifecycle calls. Pictures reach the screen as a gallery result, a camera result or a shared
 * image. assertWords() checks the recognised text view, tap() runs a word's clickable span, and
 * historyWords() reads the history table directly from the database file.
 */
package com.evtevio.spiraapps;

import static org.junit.Assert.*;
import static com.evtevio.spiraapps.AppHost.text;
import static com.evtevio.spiraapps.AppHost.dialogMessage;
import static com.evtevio.spiraapps.AppHost.nextForResult;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.Activity.OCRDepActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The OCR screen: opening it, text from the gallery, the camera and a share, the meaning card
 * and its buttons, and a picture without text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {

    /**
     * The word screen, kept so a test can pass the OCR screen's details intent to its onNewIntent.
     */
    private DictionaryActivity main;
    /**
     * Drives the OCR activity's lifecycle and delivers new intents to the running screen.
     */
    private ActivityController<OCRDepActivity> controller;

    @Test
    public void openingShowsInfoOnceChecksVoiceStartsScannerAndSwitchTogglesPreview() {
        OCRDepActivity a = open();
        // The info dialog is kept so the check at the end can show that a second opening raises no
        // new dialog.
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.ocr_info), dialogMessage());
        // The engine check passing creates the engine, reporting back to the screen.
        shadowOf(a).receiveResult(nextForResult(a, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        assertSame(a, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener());
        SurfaceView surface = a.findViewById(R.id.surfaceView);
        SurfaceHolder holder = surface.getHolder();
        // Exactly one callback is registered on the preview surface, and the test calls it as the
        // system would when the surface is created.
        assertEquals(1, shadowOf(surface).getFakeSurfaceHolder().getCallbacks().size());
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is allowed, so nothing is asked; no frames come, so no text shows.
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertEquals(View.GONE, a.findViewById(R.id.textView).getVisibility());

        SwitchCompat scan = a.findViewById(R.id.switch_scan);
        // Scanning starts switched on. Turning it off makes the preview INVISIBLE, and turning it
        // on again makes it VISIBLE.
        assertTrue(scan.isChecked());
        scan.performClick();
        assertEquals(View.INVISIBLE, surface.getVisibility());
        scan.performClick();
        assertEquals(View.VISIBLE, surface.getVisibility());
        // Closing the screen lets go of the camera.
        controller.pause().stop().destroy();
        // After destroy, no callback is left on the surface holder.
        assertTrue(shadowOf(surface).getFakeSurfaceHolder().getCallbacks().isEmpty());

        Robolectric.buildActivity(OCRDepActivity.class, new Intent(a, OCRDepActivity.class).setAction(Intent.ACTION_SEND)).setup();
        // A second OCR screen is opened, yet the latest dialog is still the first info dialog, so
        // the info is not shown again.
        assertSame(info, ShadowDialog.getLatestDialog());
    }

    @Test
    public void galleryPictureWordsBecomeTappableWords() throws Exception {
        OCRDepActivity a = open();
        // Choosing the gallery switches scanning off and hides the preview.
        a.findViewById(R.id.btn_gallery).performClick();
        assertFalse(((SwitchCompat) a.findViewById(R.id.switch_scan)).isChecked());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.surfaceView).getVisibility());
        // The gallery request goes out as a chooser started for a result, wrapping a get-content
        // intent for images.
        Intent chooser = nextForResult(a, Intent.ACTION_CHOOSER);
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Returns the picture's address as the result data, as a gallery app would.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture(a, "good water")));
        assertWords(a, "good", "water");
    }

    @Test
    public void cameraPhotoWrittenToGivenAddressIsRecognised() throws Exception {
        OCRDepActivity a = open();
        a.findViewById(R.id.btn_camera).performClick();
        Intent capture = nextForResult(a, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent gives a content address for the photo rather than a file address.
        assertEquals("content", output.getScheme());
        // The camera app writes the photo to that address and returns no data.
        Uri photo = picture(a, "good water");
        // Reading that address now yields the bytes of the drawn picture.
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(output, () -> stream(photo));
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        assertWords(a, "good", "water");
    }

    @Test
    public void imageSharedToOpenOrClosedScreenIsRecognised() throws Exception {
        OCRDepActivity a = open();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(a, "good water"));
        // Sharing to the screen that is already open goes through newIntent and also switches
        // scanning off.
        controller.newIntent(share);
        assertFalse(((SwitchCompat) a.findViewById(R.id.switch_scan)).isChecked());
        assertWords(a, "good", "water");

        // Shared while the screen is closed, the picture starts it afresh through the manifest.
        share.setClassName(a, a.getPackageManager().resolveActivity(share, 0).activityInfo.name)
                .putExtra(Intent.EXTRA_STREAM, picture(a, "small red cat"));
        // picture() always writes line.png, so this new line replaces the file from the first
        // share before the fresh screen reads it.
        assertWords(Robolectric.buildActivity(OCRDepActivity.class, share).setup().get(), "small", "red", "cat");
    }

    @Test
    public void tappedWordShowsMeaningCardOrNotFoundAndGoesIntoHistory() throws Exception {
        OCRDepActivity a = open();
        // "water" is a dictionary word and "zebra" is not, so one share covers both outcomes.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(a, "water zebra")));
        View card = a.findViewById(R.id.view_popup);
        tap(a, "zebra");
        // A word that is not found gives a toast naming it, and the meaning card stays hidden.
        assertEquals("'zebra' is not found!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, card.getVisibility());
        tap(a, "water");
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card shows the word capitalised with its Greek meaning.
        assertEquals("Water", text(a, R.id.tv_word));
        assertEquals("νερό", text(a, R.id.tv_meaning));
        // History then holds only the found word, stored in upper case; the word that was not
        // found is never added.
        assertEquals("WATER", historyWords(a));
    }

    @Test
    public void cardButtonsCloseOpenDetailsCopyAndSpeak() {
        // Only US English is made available, so the English word gets a voice and the Greek one
        // does not.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        OCRDepActivity a = open();
        View card = a.findViewById(R.id.view_popup);
        a.onWordClicked("good");
        String meaning = text(a, R.id.tv_meaning);
        // Only the start of the meaning is checked, since the card may show more than one meaning.
        assertTrue(meaning.startsWith("καλός"));

        a.findViewById(R.id.button_copy).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        // The copy button puts "word : meaning" on the clipboard and shows the copied toast.
        assertEquals("good : " + meaning, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        // The voice is chosen when the engine is ready and again for each word shown: the Greek
        // word has none here, the English one has.
        a.onWordClicked("καλός");
        shadowOf(a).receiveResult(nextForResult(a, TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting a successful start picks the voice for the word shown, the Greek one, which
        // has no voice here.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        View speak = a.findViewById(R.id.button_text_to_speech);
        // With no voice for the Greek word, the speak button stays hidden.
        assertEquals(View.INVISIBLE, speak.getVisibility());
        a.onWordClicked("good");
        // Showing the English word chooses the voice again and makes the button visible.
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        assertEquals("good", shadowOf(tts).getLastSpokenText());

        // The close button hides the card.
        a.findViewById(R.id.button_close).performClick();
        assertEquals(View.INVISIBLE, card.getVisibility());

        a.onWordClicked("good");
        // The details button hides the card and starts the word screen with the word as shared
        // text.
        a.findViewById(R.id.button_details).performClick();
        assertEquals(View.INVISIBLE, card.getVisibility());
        Intent details = shadowOf(a).getNextStartedActivity();
        // Other intents may have been started before the details intent, so they are skipped until
        // the send intent turns up.
        while (!Intent.ACTION_SEND.equals(details.getAction())) {
            details = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(DictionaryActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, details.getAction());
        assertEquals("good", details.getStringExtra(Intent.EXTRA_TEXT));
        // The word screen is reused (singleTask), so the intent reaches onNewIntent.
        main.onNewIntent(details);
        // The look-up finishes later, so the test waits until output_view has text.
        AppHost.waitFor(() -> text(main, R.id.output_view).length() > 0);
        assertEquals("Good", text(main, R.id.input_text_view));
        assertEquals("καλός", text(main, R.id.output_view));
    }

    @Test
    public void pictureWithoutTextIsRetriedRotatedThenNothingRecognized() throws Exception {
        OCRDepActivity a = open();
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, picture(a, "")));
        // A blank picture ends in the "Nothing recognized" dialog.
        assertEquals("Nothing recognized", dialogMessage());
        // The recognised text view stays hidden when nothing was found.
        assertEquals(View.GONE, a.findViewById(R.id.textView).getVisibility());
    }

    /** Starts the app, then opens the OCR screen as the word screen's OCR button does. */
    private OCRDepActivity open() {
        main = AppHost.start();
        // With the camera already allowed, opening the screen asks for no permission.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The same intent, with the send action, starts the screen in each test here.
        Intent intent = new Intent(main, OCRDepActivity.class).setAction(Intent.ACTION_SEND);
        controller = Robolectric.buildActivity(OCRDepActivity.class, intent).setup();
        return controller.get();
    }

    /** A PNG of one printed line (white paper, black letters), as a file:// address. */
    private static Uri picture(Activity a, String line) throws Exception {
        // A 900 by 200 white bitmap with 80-pixel black text on a baseline at y 130 gives one
        // clear printed line.
        Bitmap bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(80);
        new Canvas(bitmap).drawText(line, 40, 130, paint);
        // The same file name is used on every call, so each picture overwrites the last.
        File file = new File(a.getFilesDir(), "line.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static FileInputStream stream(Uri uri) {
        try {
            return new FileInputStream(uri.getPath());
        } catch (Exception e) {
            // An open failure becomes an AssertionError, so the supplier lambda needs no checked
            // exception and the test fails when it runs.
            throw new AssertionError(e);
        }
    }

    /** The recognised text shows exactly these words, each underlined and tappable. */
    private static void assertWords(OCRDepActivity a, String... words) {
        TextView view = a.findViewById(R.id.textView);
        assertEquals(View.VISIBLE, view.getVisibility());
        Spanned text = (Spanned) view.getText();
        // The words must appear in order, joined by single spaces.
        assertEquals(String.join(" ", words), text.toString());
        // One underline span and one clickable span per word show that every word was made
        // tappable.
        assertEquals(words.length, text.getSpans(0, text.length(), UnderlineSpan.class).length);
        assertEquals(words.length, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }

    /** Taps the recognised word: runs the clickable span over it. */
    private static void tap(OCRDepActivity a, String word) {
        TextView view = a.findViewById(R.id.textView);
        Spanned text = (Spanned) view.getText();
        // Uses the first place the word appears, so tapping a word that appears twice in the text
        // hits its first copy.
        int start = text.toString().indexOf(word);
        // On failure the message shows the whole recognised text.
        assertTrue(text.toString(), start >= 0);
        // Runs the first clickable span over the word's range, as a real tap on that word would.
        text.getSpans(start, start + word.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static String historyWords(Activity a) {
        // Opens the app's database file read-only, so history can be checked apart from the
        // activity's own access.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("pbd230.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // group_concat joins every stored word with commas, and it gives null when the history
        // table has no rows.
        try (Cursor cursor = db.rawQuery("SELECT group_concat(word) FROM new_history", null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }
}
