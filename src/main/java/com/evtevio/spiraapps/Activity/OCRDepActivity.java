/*
 * Lets the user read text with the camera or from an image and look up any recognized word in the
 * dictionary database. Text arrives three ways: live camera frames from Scanner while the switch
 * is on, a photo taken with the camera app or picked from the gallery, or an image shared to the
 * activity. Every path ends in manageTextBlockes, which joins the recognized text and makes each
 * underlined span a clickable word. A click runs onWordClicked, which queries DatabaseAccessor and
 * fills the popup through showSharedText, storing the entry in word and meaning for the speak,
 * copy and details buttons. Text-to-speech is created only after the engine data check returns,
 * and onInit then chooses toLocale; most button actions wait behind showInterstitial, which runs
 * them whether or not an ad is shown.
 */
package com.evtevio.spiraapps.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.characterscanner.Scanner;
import com.evtevio.spiraapps.characterscanner.ScannerListener;
import com.evtevio.spiraapps.db.DatabaseAccessor;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.FloatingViewAndClipboardService;
import com.evtevio.spiraapps.utils.ImageUtils;
import com.evtevio.spiraapps.utils.OnShowAdCompleteListener;
import com.evtevio.spiraapps.utils.Utils;
import com.evtevio.spiraapps.viewcontroller.WordDetailsViewController;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Implements OnInitListener so the TextToSpeech built in onActivityResult reports back to onInit
 * here.
 */
public class OCRDepActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the
     * engine data check, the camera capture and the gallery pick apart.
     */
    private static final int CHECK_TTS = 3125;
    private static final int GET_IMAGE_FROM_CAMERA = 2001;
    private static final int GET_IMAGE_FROM_GALLERY = 2002;
    /**
     * Passed as both size bounds when decoding a picked or captured image before recognition.
     */
    private final int REQUEST_DECODER_DIMEN = 2000;
    /**
     * Built in onCreate and released in onDestroy; used synchronously by inspectFromBitmap for
     * still images, while live frames go through Scanner instead.
     */
    private TextRecognizer textRecognizer;

    /**
     * Stays null if construction throws in onCreate; onDestroy checks for null before closing it.
     */
    private DatabaseAccessor databaseAccessor;

    public SharedPreferences sharedPreferences;
    public LinearLayout mainPopupView;
    public RelativeLayout topLayout;

    /**
     * Null until the engine data check passes; the speak button does nothing while it is null.
     */
    public TextToSpeech sTts = null;

    private AdView mAdView;
    private InterstitialAd mInterstitialAd;

    /**
     * Set by pickUsingCamera to the MediaStore row the camera app writes into, and read back in
     * onActivityResult when the result intent is null.
     */
    private Uri imageUri;
    private TextView tvWord, tvMeaning;
    private View buttonSpeak;
    private RelativeLayout buttonCopy;

    /**
     * Set by showSharedText from the shown word; onInit reads it to choose English or the
     * package-derived language.
     */
    private boolean isEnglishMode;
    /**
     * Current popup entry: word is element 0 of the database array and meaning the joined rest,
     * read by the speak, copy and details buttons.
     */
    public String word;

    public String meaning;
    public SurfaceView surfaceView;
    /**
     * Feeds live camera frames from surfaceView; released in onDestroy.
     */
    private Scanner scanner;
    private Button buttonDisableCopyScanner;

    private TextView textView;
    public SwitchCompat switchScan;

    /**
     * Chosen in onInit; stays null when no matching voice exists, which hides the speak button and
     * makes its click return early.
     */
    public Locale toLocale;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocr_dep_activity);

        textRecognizer = new TextRecognizer.Builder(this).build();
        // When the recognizer is not operational the alert's OK button finishes the activity; the
        // setup below still runs until then.
        if (!textRecognizer.isOperational()) {
            Utils.showAlertMessage(this, "Text recognizer could not be set up on your device", getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        try {
            databaseAccessor = new DatabaseAccessor(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The info dialog is shown once: the flag is written before the dialog appears, so later
        // launches skip it.
        if (!sharedPreferences.getBoolean("KEY_ORC_MESSAGE_SHOWN", false)) {
            sharedPreferences.edit().putBoolean("KEY_ORC_MESSAGE_SHOWN", true).apply();
            Utils.showAlertMessage(this, getString(R.string.ocr_info));
        }

        topLayout = findViewById(R.id.top_layout);
        surfaceView = findViewById(R.id.surfaceView);
        textView = (TextView) findViewById(R.id.textView);
        switchScan = (SwitchCompat) findViewById(R.id.switch_scan);
        switchScan.setTextOn("STOP");
        switchScan.setTextOff("START");
        // Starting checked means live detections are processed at once, since onDetected ignores
        // frames while the switch is off.
        switchScan.setChecked(true);

        switchScan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                // The surface visibility follows the switch only after any interstitial closes or
                // fails, as showInterstitial always calls back with true.
                showInterstitial(new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete(boolean goAheadWithAction) {
                        surfaceView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
                    }
                });

            }
        });

        findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial(new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete(boolean goAheadWithAction) {
                        // Unchecking the switch first keeps live detections from overwriting the
                        // text recognized from the picked image.
                        switchScan.setChecked(false);
                        surfaceView.setVisibility(View.INVISIBLE);
                        pickFromGallery();
                    }
                });

            }
        });

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInterstitial(new OnShowAdCompleteListener() {
                    @Override
                    public void onShowAdComplete(boolean goAheadWithAction) {
                        switchScan.setChecked(false);
                        surfaceView.setVisibility(View.INVISIBLE);
                        pickUsingCamera();
                    }
                });

            }
        });
        switchScan.setVisibility(View.VISIBLE);
        mainPopupView = (LinearLayout) findViewById(R.id.view_popup);
        tvWord = (TextView) findViewById(R.id.tv_word);
        tvMeaning = (TextView) findViewById(R.id.tv_meaning);
        buttonSpeak = findViewById(R.id.button_text_to_speech);
        buttonCopy = (RelativeLayout) findViewById(R.id.button_copy);
        buttonDisableCopyScanner = (Button) findViewById(R.id.button_disable_copy_scanning);
        // Hidden here, so its click handler below cannot run unless something shows the button.
        buttonDisableCopyScanner.setVisibility(View.GONE);

        findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainPopupView.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.button_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current word to DictionaryActivity as shared text, in the same
                // ACTION_SEND form an external share would use.
                Intent intent = new Intent(OCRDepActivity.this, DictionaryActivity.class);
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, word);
                startActivity(intent);
                mainPopupView.setVisibility(view.INVISIBLE);
            }
        });
        buttonDisableCopyScanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showAlertMessage(OCRDepActivity.this, getString(R.string.confirmation_disable_copy_scanning), getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turning the copy scanner off is only a preference change;
                        // Utils.manageClipboardAndNotificationbar is called afterwards so it sees
                        // the new value.
                        sharedPreferences.edit().putBoolean("COPY_SCANNER_ON_OFF", false).apply();
                        Utils.manageClipboardAndNotificationbar(OCRDepActivity.this);
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }
        });

        buttonSpeak.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sTts != null) {
                    // No locale means onInit found no usable voice, so nothing is spoken.
                    if (toLocale == null)
                        return;
                    int result = sTts.isLanguageAvailable(toLocale);
                    if (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                            || result == TextToSpeech.LANG_AVAILABLE
                            || result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        sTts.setLanguage(toLocale);

                        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        int maxAudioVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int currentAudioVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Raises music volume to half of its maximum when it is lower, using
                        // integer division: with a maximum of 15 and a current level of 5 the
                        // volume becomes 7; a level of 7 or more is left alone.
                        if (currentAudioVolume < maxAudioVolume / 2) {
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxAudioVolume / 2, 0);
                        }
                        // The four-argument speak overload exists from API 21; older devices use
                        // the three-argument form.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            sTts.speak(word, TextToSpeech.QUEUE_FLUSH, null, null);
                        } else {
                            sTts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
                        }
                    }
                }
            }
        });

        keepScreenOn(true);

        // TTS is not created here; the engine's data check answers in onActivityResult under
        // CHECK_TTS, which then builds sTts.
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, CHECK_TTS);

        // Starts the live Scanner bound to surfaceView; its detections reach manageTextBlockes on
        // the UI thread.
        initialiseDetectorsAndSources();

        loadAds();
        // A picture shared to the closed screen arrives with the intent that starts it.
        processImage(getIntent());
    }

    /**
     * Starts the floating view service when leaving the screen, but only when the show-icon
     * preference is on, the overlay permission check does not ask to open its activity, and the
     * service is not already running.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Start Floating view
        if (sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS)) {
            if (!Utils.shouldStartOverlayPermissionActivity(this)) {
                if (!Utils.isServiceRunning(this, FloatingViewAndClipboardService.class))
                    startService(new Intent(this, FloatingViewAndClipboardService.class));
            }
        }
    }

    /**
     * Mirrors onPause: the floating service is stopped while this screen is visible, under the
     * same preference and permission checks.
     */
    @Override
    public void onResume() {
        super.onResume();
        // stop floating view
        if (sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS)) {
            if (!Utils.shouldStartOverlayPermissionActivity(this)) {
                if (Utils.isServiceRunning(this, FloatingViewAndClipboardService.class))
                    stopService(new Intent(this, FloatingViewAndClipboardService.class));
            }
        }
    }

    /**
     * Initializes the ads SDK, loads the banner, then starts loading the interstitial that
     * showInterstitial uses.
     */
    private void loadAds() {
        MobileAds.initialize(this);

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        loadInterstitial();
    }

    /**
     * Loads asynchronously; until onAdLoaded fires, or after a failure sets the field back to
     * null, showInterstitial runs actions directly without an ad.
     */
    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String adId = getResources().getString(R.string.interstial_ad_unit_id);
        InterstitialAd.load(this, adId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                mInterstitialAd = null;
            }
        });

    }

    /**
     * Runs the given action after the interstitial is dismissed or fails to show, or at once when
     * none is loaded; every path passes true, so no caller action is ever blocked.
     */
    private void showInterstitial(OnShowAdCompleteListener onShowAdCompleteListener) {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(OCRDepActivity.this);
            // The dismissal and failure callbacks are what release the waiting action, so it runs
            // only after the ad has left the screen.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    onShowAdCompleteListener.onShowAdComplete(true);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    onShowAdCompleteListener.onShowAdComplete(true);

                }
            });
        } else {
            onShowAdCompleteListener.onShowAdComplete(true);
        }
    }

    /**
     * A share delivered to an existing instance arrives here rather than through onCreate, and is
     * handed to processImage.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processImage(intent);
    }


    /**
     * Releases the recognizer, the live scanner, the screen-on flag, the database and the TTS
     * engine before the superclass tears down; the fields are nulled so repeated checks see them
     * as gone.
     */
    @Override
    public void onDestroy() {
        if (textRecognizer != null) {
            textRecognizer.release();
        }
        if (scanner != null) {
            scanner.setScanning(false);
        }
        keepScreenOn(false);

        if (databaseAccessor != null) {
            databaseAccessor.closeDB();
            databaseAccessor = null;
        }

        if (sTts != null) {
            sTts.shutdown();
            sTts = null;
        }

        super.onDestroy();
    }

    /**
     * Runs the recognizer synchronously on one bitmap and copies the SparseArray values, in key
     * order, into a list so the same text handling serves still images and live frames.
     */
    private boolean inspectFromBitmap(Bitmap bmp) {
        SparseArray<TextBlock> textBlocks = textRecognizer.detect(new Frame.Builder().setBitmap(bmp).build());
        List<Text> blocks = new ArrayList<>();
        for (int i = 0; i < textBlocks.size(); i++) {
            blocks.add(textBlocks.valueAt(i));
        }
        return manageTextBlockes(blocks);
    }

    /**
     * Joins the values of all non-null blocks with single spaces, e.g. blocks "one two" and
     * "three" give "one two three", then shows them as clickable text. It returns whether any
     * text was found, and leaves the TextView unchanged when the joined text is empty.
     */
    public boolean manageTextBlockes(List<Text> textBlocks) {
        StringBuilder joinedText = new StringBuilder();
        for (int i = 0; i < textBlocks.size(); i++) {
            Text text = textBlocks.get(i);
            if (text != null) {
                if (joinedText.length() != 0) {
                    joinedText.append(" ");
                }
                joinedText.append(text.getValue());
            }

        }
        String foundText = joinedText.toString();

        if (foundText.length() > 0) {
            // The joined text goes through Utils.getModifiedLinkedString and is parsed as HTML;
            // the loop below turns every UnderlineSpan in the result into a clickable word.
            String linked = Utils.getModifiedLinkedString(foundText);
            final SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(Utils.fromHtml(linked));

            UnderlineSpan[] underlineSpans = spannableStringBuilder.getSpans(0, foundText.length(), UnderlineSpan.class);

            for (final UnderlineSpan span : underlineSpans) {

                // Span bounds are read before the ClickableSpan is added and captured in the
                // closure, so each click looks up exactly the characters of its own word.
                final int spanStart = spannableStringBuilder.getSpanStart(span);
                final int spanEnd = spannableStringBuilder.getSpanEnd(span);

                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        onWordClicked(spannableStringBuilder.subSequence(spanStart, spanEnd).toString());
                    }
                };
                // Reuses the underline span's flags so the clickable range behaves the same as the
                // underline when text changes around it.
                spannableStringBuilder.setSpan(clickableSpan, spanStart, spanEnd, spannableStringBuilder.getSpanFlags(span));
            }
            textView.setText(spannableStringBuilder);
            // LinkMovementMethod is needed for taps on ClickableSpan ranges to reach onClick.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setVisibility(View.VISIBLE);
        }
        return foundText.length() > 0;
    }


    /**
     * Looks up a clicked word and shows the popup when the result array holds more than one
     * element, element 0 being the headword and the rest meanings; an array of length 1 or less
     * counts as not found and shows a toast instead.
     */
    public void onWordClicked(String clickedWord) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean searchInEng = WordDetailsViewController.pEng.matcher(clickedWord).find();
        JSONArray wordArray = null;
        // The history entry limit from preferences, 1000 by default, is passed to both queries.
        int maxNumberOfEntry = sharedPreferences.getInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", 1000);
        // When pEng finds a match, the word is first tried with getDataFromWordForPopup and falls
        // back to getDataFromOtherWordForPopup if that yields no meanings; otherwise only the
        // second query is used.
        if (searchInEng) {
            wordArray = databaseAccessor.getDataFromWordForPopup(clickedWord, maxNumberOfEntry);
            if (wordArray.length() <= 1) {
                wordArray = databaseAccessor.getDataFromOtherWordForPopup(clickedWord, maxNumberOfEntry);
            }
        } else {
            wordArray = databaseAccessor.getDataFromOtherWordForPopup(clickedWord, maxNumberOfEntry);
        }
        if (wordArray != null && wordArray.length() > 1) {
            mainPopupView.setVisibility(View.VISIBLE);
            showSharedText(wordArray);
        } else {
            mainPopupView.setVisibility(View.INVISIBLE);
            Utils.showToast(this, "'" + clickedWord + "' is not found!", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public File getDatabasePath(String name) {
        return getApplication().getDatabasePath(name);
    }

    /**
     * Handles only ACTION_SEND with an image/ MIME type and a non-null EXTRA_STREAM; live scanning
     * is switched off and hidden before the image is processed.
     */
    private void processImage(Intent intent) {
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null && type.toLowerCase().startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                switchScan.setChecked(false);
                surfaceView.setVisibility(View.INVISIBLE);
                processUri(imageUri);
            }
        }
    }

    /**
     * Inserts an empty MediaStore image row first so the camera app has a URI to write to; the URI
     * is kept in imageUri because the result intent may come back null.
     */
    public void pickUsingCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "captured");
        values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.capture_image));
        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, GET_IMAGE_FROM_CAMERA);
    }

    public void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_image)), GET_IMAGE_FROM_GALLERY);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bitmap photo = null;
        if (requestCode == GET_IMAGE_FROM_CAMERA && resultCode == RESULT_OK) {
            File capturedImageFile;
            // With EXTRA_OUTPUT set the camera app may return no intent, so the URI saved in
            // pickUsingCamera is used; otherwise the returned data URI is.
            if (intent == null)
                capturedImageFile = ImageUtils.convertImageUriToFile(imageUri, getApplicationContext());
            else
                capturedImageFile = ImageUtils.convertImageUriToFile(intent.getData(), getApplicationContext());
            // Decodes a sampled bitmap with 2000 as both bounds; each rotated retry below runs
            // only if the previous inspection returned false.
            photo = ImageUtils.decodeSampledBitmapFromFile(capturedImageFile.getAbsolutePath(), REQUEST_DECODER_DIMEN, REQUEST_DECODER_DIMEN);
            boolean found = inspectFromBitmap(photo);
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 90));
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 180));
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 270));
            if (!found) {
                Utils.showAlertMessage(this, "Nothing recognized");
            }
        }

        // A gallery result needs the returned intent for its URI and returns early, so the TTS
        // check below is not reached for it.
        if (intent != null) {
            if (requestCode == GET_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
                processUri(intent.getData());
                return;
            }
        }

        if (requestCode == CHECK_TTS) {
            // The engine's check passed, so building sTts with this activity as listener leads to
            // onInit.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // success, create the TTS instance
                sTts = new TextToSpeech(this, this);
            }
        }

    }

    /**
     * Copies the content stream in 2048-byte chunks into temp.png in the cache directory, since
     * decodeSampledBitmapFromFile takes a path; the file is deleted once decoded and the same name
     * is reused on every call. Any exception, such as an unreadable URI, is printed and nothing is
     * shown.
     */
    private void processUri(Uri imageUri) {
        try {
            InputStream inputStream = getContentResolver().openInputStream(imageUri);
            final File tempImgFile = new File(getCacheDir(), "temp.png");
            File parent = tempImgFile.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            OutputStream output = new FileOutputStream(tempImgFile);

            byte[] buffer = new byte[2 * 1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            inputStream.close();
            Bitmap photo = ImageUtils.decodeSampledBitmapFromFile(tempImgFile.getAbsolutePath(), REQUEST_DECODER_DIMEN, REQUEST_DECODER_DIMEN);
            tempImgFile.delete();
            // Same rotation sequence as the camera path: 90, 180 and 270 degrees, each tried only
            // after a false result.
            boolean found = inspectFromBitmap(photo);
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 90));
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 180));
            if (!found)
                found = inspectFromBitmap(ImageUtils.rotateBitmap(photo, 270));
            if (!found) {
                Utils.showAlertMessage(this, "Nothing recognized");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the popup from a lookup array: element 0 becomes word and at most 19 further elements
     * are joined with commas, because the loop stops before index 20 even when the array is
     * longer. For example ["w", "m1", "m2"] gives word "w" and meaning "m1, m2".
     */
    private void showSharedText(JSONArray wordArray) {
        try {
            word = wordArray.getString(0);
            // isEnglishMode follows the last shown word, and the voice is chosen again for it.
            isEnglishMode = WordDetailsViewController.pEng.matcher(word).find();
            if (sTts != null) {
                onInit(TextToSpeech.SUCCESS);
            }
            meaning = "";
            for (int i = 1; i < Math.min(wordArray.length(), 20); i++) {
                if ("".equals(meaning)) {
                    meaning = wordArray.getString(i);
                } else {
                    meaning = meaning.concat(", ").concat(wordArray.getString(i));
                }
            }
            tvWord.setText(Utils.initCap(word));
            tvMeaning.setText(meaning);
            // The listener is replaced on each lookup and reads the word and meaning fields when
            // clicked, so it copies whatever entry is current then.
            buttonCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    copyText(word + " : " + meaning);
                    Toast.makeText(OCRDepActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void copyText(String text) {
        // Records the copy time in default preferences, then puts the text on the primary clip
        // under an empty label.
        sharedPreferences.edit().putLong("LAST_COPY_TIME", System.currentTimeMillis()).apply();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Picks toLocale from the system's available locales whose language equals fromLang and that
     * the engine reports as available; nothing changes when initialization fails.
     */
    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            toLocale = null;
            Locale defaultLocale = Locale.getDefault();
            boolean keepSearching = true;
            Locale[] available = Locale.getAvailableLocales();
            String fromLang = getPackageName();
            // fromLang is the text after the last dot of the package name, e.g. a name ending in
            // ".xx" gives "xx"; English mode replaces it with "en", and "ne" is mapped to "hi".
            fromLang = fromLang.substring(fromLang.lastIndexOf(".") + 1);
            if (isEnglishMode) {
                fromLang = "en";
            } else {
                if ("ne".equals(fromLang)) {
                    fromLang = "hi";
                }
            }
            // Each match overwrites toLocale, so the last matching locale wins, except that a
            // country-and-variant match equal to the default locale sets keepSearching false and
            // stops later matches from replacing it.
            for (int i = 0; i < available.length; i++) {
                if (fromLang.equalsIgnoreCase(available[i].getLanguage()) && keepSearching) {
                    int availability = sTts.isLanguageAvailable(available[i]);
                    if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || availability == TextToSpeech.LANG_AVAILABLE
                            || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                        toLocale = available[i];
                        if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {

                            if (defaultLocale.equals(available[i])) {
                                keepSearching = false;
                            }


                        }
                    }
                }
            }
            // The speak button is shown only when some locale matched.
            if (toLocale != null) {
                buttonSpeak.setVisibility(View.VISIBLE);
            } else {
                buttonSpeak.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sets or clears FLAG_KEEP_SCREEN_ON on this window; onCreate turns it on and onDestroy off,
     * so the screen stays awake while the activity lives.
     */
    public void keepScreenOn(boolean state) {
        if (state)
            OCRDepActivity.this.getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            OCRDepActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Binds a Scanner to surfaceView and starts it; detections are dropped while switchScan is
     * unchecked.
     */
    private void initialiseDetectorsAndSources() {

        scanner = new Scanner(this, surfaceView, new ScannerListener() {
            @Override
            public void onDetected(Detector.Detections<TextBlock> detections) {
                if (switchScan.isChecked()) {
                    final SparseArray<TextBlock> textBlocks = detections.getDetectedItems();
                    if (textBlocks.size() > 0) {
                        List<TextBlock> blocks = new ArrayList<>();
                        List<Text> wordsInScanWindow = new ArrayList<>();
                        int i;
                        for (i = 0; i < textBlocks.size(); i++) {
                            blocks.add(textBlocks.valueAt(i));
                        }

                        // keep only the words inside the scan window
                        for (i = 0; i < blocks.size(); i++) {
                            // Goes two levels into each block's components, collecting individual
                            // elements rather than whole lines or blocks.
                            for (Text text : blocks.get(i).getComponents()) {
                                for (Text element : text.getComponents()) {
                                    Rect rect = element.getBoundingBox();
                                    // Only elements whose box lies fully inside the fixed
                                    // rectangle, in detector frame coordinates, are kept: a box
                                    // with left 120, right 300, top 800 and bottom 850 passes,
                                    // while one with top 700 is dropped.
                                    if (rect.left >= 108 && rect.right <= 972 && rect.top >= 768 && rect.bottom <= 1152) {
                                        wordsInScanWindow.add(element);
                                    }
                                }
                            }
                        }
                        // Posted to topLayout so manageTextBlockes updates the TextView on the UI
                        // thread whatever thread delivered the detections; the list is complete
                        // before posting and not changed afterwards.
                        topLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                manageTextBlockes(wordsInScanWindow);
                            }
                        });
                    }
                }
            }

            @Override
            public void onStateChanged(String state, int stateCode) {
                // Scanner state changes are only logged, with the state code unused.
                Log.d("state", state);
            }
        });
        scanner.scan();
    }
}
