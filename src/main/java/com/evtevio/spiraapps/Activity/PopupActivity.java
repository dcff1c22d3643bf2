/*
 * Shows a popup that looks up a word taken from a share intent or the clipboard and lists its
 * meanings, with buttons to copy them, speak the word, open the full dictionary or turn off copy
 * scanning. onCreate wires the buttons and opens the DatabaseAccessor on a background thread. Only
 * when that finishes does onPostExecute read the intent text and start the text-to-speech data
 * check. onActivityResult then creates the TextToSpeech engine, and onInit enables speaking.
 * onResume and onPause stop the floating icon service while the popup is in front and start it
 * again when the popup leaves.
 */
package com.evtevio.spiraapps.Activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.db.DatabaseAccessor;
import com.evtevio.spiraapps.ui.ClearableEditText;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.FloatingViewAndClipboardService;
import com.evtevio.spiraapps.utils.Utils;
import com.evtevio.spiraapps.viewcontroller.WordDetailsViewController;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class PopupActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

	public static final String KEY_FROM_COPY_SCANNER_SERVICE = "KEY_FROM_COPY_SCANNER_SERVICE";
	public static final String KEY_IS_POPUP_ACTIVITY_PENDING = "KEY_IS_POPUP_ACTIVITY_PENDING";
	public static final String KEY_POPUP_ACTIVITY_REQUEST_TIME = "KEY_POPUP_ACTIVITY_REQUEST_TIME";
	public static final String KEY_POPUP_WINDOW_ALERT_COUNT = "KEY_POPUP_WINDOW_ALERT_COUNT";
	/**
	 * Request code that matches the voice-data check started in onPostExecute to its result in
	 * onActivityResult.
	 */
	private static final int CHECK_TTS = 3125;
	/**
	 * Re-runs the lookup on every edit; setText attaches it only after its own etWord.setText, so
	 * loading the first word does not trigger it.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// Reads the whole field rather than the changed range, so each edit looks up the full
			// current text.
			word = etWord.getText().toString();
			showMeanings(word);
		}

	};
	public ClearableEditText etWord;
	public String word;
	public String meaning;
	public TextToSpeech sTts = null;
	public boolean isTTSSuccess;
	public View buttonDisableCopyScanner;
	public Locale toLocale;
	public String languageCode;
	public boolean isEnglishMode;
	public SharedPreferences sharedPreferences;
	public DatabaseAccessor databaseAccessor;
	/**
	 * True when the package name ends with an entry of ENGLISH_LIKE_CHAR_SET; showMeanings then
	 * cannot tell the language from the script and tries the English lookup first.
	 */
	private boolean isCharsetSimilarToEnglish;
	private TextView tvMeaning;
	private String packageName;
	private String ttsLangCode;
	private View buttonSpeak;
	private View buttonCopy;
	private AdView mAdView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_activity);
		isTTSSuccess = false;
		meaning = null;
		packageName = this.getPackageName();
		// Takes the text after the last dot of the package name, so a package ending in ".ne"
		// gives "ne"; a name with no dot is used whole.
		languageCode = packageName.substring(packageName.lastIndexOf(".") + 1);
		isCharsetSimilarToEnglish = false;
		for (int i = 0; i < Constants.ENGLISH_LIKE_CHAR_SET.length; i++) {
			if (packageName.endsWith(Constants.ENGLISH_LIKE_CHAR_SET[i])) {
				isCharsetSimilarToEnglish = true;
				break;
			}
		}
		etWord = findViewById(R.id.et_word);
		tvMeaning = findViewById(R.id.tv_meaning);
		buttonSpeak = findViewById(R.id.button_text_to_speech);
		buttonCopy = findViewById(R.id.button_copy);
		buttonDisableCopyScanner = findViewById(R.id.button_disable_copy_scanning);

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Clears the pending flag now that the requested popup is actually showing.
		sharedPreferences.edit().putBoolean(KEY_IS_POPUP_ACTIVITY_PENDING, false).apply();

		// A tap on the root layout, outside the inner views, closes the popup.
		findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Passes the word in the same ACTION_SEND and EXTRA_TEXT form that getText accepts.
		findViewById(R.id.button_details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(PopupActivity.this, DictionaryActivity.class);
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_TEXT, word);
				startActivity(intent);
				finish();
			}
		});
		buttonDisableCopyScanner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showAlertMessage(PopupActivity.this, getString(R.string.confirmation_disable_copy_scanning), getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is written before the utility call so that
						// manageClipboardAndNotificationbar sees scanning as switched off.
						sharedPreferences.edit().putBoolean("COPY_SCANNER_ON_OFF", false).apply();
						Utils.manageClipboardAndNotificationbar(PopupActivity.this);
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
				// Both conditions are needed: sTts exists only after the voice-data check passes,
				// and isTTSSuccess is set only by a successful onInit.
				if (sTts != null && isTTSSuccess) {
					setToLocale();
					if (toLocale != null) {
						sTts.setLanguage(toLocale);
						AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
						int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
						// Integer division: with a maximum of 15 the floor is 7, so a volume of 3
						// is raised to 7 and a volume of 10 is left alone. Flag 0 shows no volume
						// UI.
						int halfMaxVolume = maxVolume / 2;
						if (currentVolume < halfMaxVolume) {
							audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, halfMaxVolume, 0);
						}
						// From Lollipop on, speak takes a Bundle that routes audio to the music
						// stream, the same stream raised above. Older versions use the overload
						// with a null parameter map.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							Bundle bundle = new Bundle();
							bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
							sTts.speak(etWord.getText().toString(), TextToSpeech.QUEUE_FLUSH, bundle, null);
						} else {
							sTts.speak(etWord.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
						}
					} else {

						// Names "en" or the raw languageCode, even though setToLocale searches
						// "hi" when the code is "ne".
						Toast.makeText(PopupActivity.this, String.format(getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device), isEnglishMode ? "en" : languageCode), Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PopupActivity.this, R.string.message_configure_text_to_speech_engine_properly, Toast.LENGTH_SHORT).show();
				}
			}
		});
		buttonCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing until a lookup has produced at least one meaning.
				if (meaning != null) {
					copyText(word + " : " + meaning);
					Toast.makeText(PopupActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
				}
			}
		});


		// Opens the database off the main thread. onPostExecute runs on the main thread
		// afterwards, so the first showMeanings call comes after databaseAccessor is assigned.
		new AsyncTask<String, String, String>() {
			@Override
			public String doInBackground(String... params) {
				try {
					databaseAccessor = new DatabaseAccessor(PopupActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			public void onPostExecute(String result) {
				Intent intent = getIntent();
				showSharedText(intent);
				// The disable button shows unless the intent explicitly sets the extra to false.
				buttonDisableCopyScanner.setVisibility(intent.getBooleanExtra(KEY_FROM_COPY_SCANNER_SERVICE, true) ? View.VISIBLE : View.GONE);
				Intent checkIntent = new Intent();
				checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(checkIntent, CHECK_TTS);
			}
		}.execute();
		loadAds();
	}

	private void loadAds() {
		MobileAds.initialize(this);
		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	@Override
	public void onPause() {
		// Starts the floating service again only if the icon preference is on, overlay permission
		// needs no request and the service is not already running.
		if (sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS)
				&& !Utils.shouldStartOverlayPermissionActivity(this)
				&& !Utils.isServiceRunning(this, FloatingViewAndClipboardService.class)) {
			startService(new Intent(this, FloatingViewAndClipboardService.class));
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS)
				&& !Utils.shouldStartOverlayPermissionActivity(this)
				&& Utils.isServiceRunning(this, FloatingViewAndClipboardService.class)) {
			stopService(new Intent(this, FloatingViewAndClipboardService.class));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A popup that is already open gets the new text here, with a fresh budget of 20 retries.
		showSharedText(intent);
	}

	/**
	 * Releases the database and the speech engine; both fields are nulled so a repeated release
	 * does nothing.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (databaseAccessor != null) {
			databaseAccessor.closeDB();
			databaseAccessor = null;
		}
		if (sTts != null) {
			sTts.shutdown();
			sTts = null;
		}
	}

	// get meanings and show meanings

	public void showMeanings(String queryWord) {
		// History limit handed to both lookup queries; the default is 1000.
		int maxNumberOfHIstoryEntry = sharedPreferences.getInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", 1000);
		JSONArray jsArray;
		if (isCharsetSimilarToEnglish) {
			jsArray = databaseAccessor.getDataFromWordForPopup(queryWord, maxNumberOfHIstoryEntry);
			// A result longer than one element counts as a hit, because element 0 is never shown.
			// Otherwise the same word is looked up with the other-language query.
			if (jsArray.length() > 1) {
				isEnglishMode = true;
			} else {
				isEnglishMode = false;
				jsArray = databaseAccessor.getDataFromOtherWordForPopup(queryWord, maxNumberOfHIstoryEntry);
			}
		} else {
			// For scripts unlike English, the pEng pattern decides the mode by whether it finds a
			// match anywhere in the word.
			isEnglishMode = WordDetailsViewController.pEng.matcher(queryWord).find();
			if (isEnglishMode) {
				jsArray = databaseAccessor.getDataFromWordForPopup(queryWord, maxNumberOfHIstoryEntry);
			} else {
				jsArray = databaseAccessor.getDataFromOtherWordForPopup(queryWord, maxNumberOfHIstoryEntry);
			}
		}

		meaning = null;
		if (jsArray != null && jsArray.length() > 1) {
			// Joins elements 1 to 19 at most. For example, an array of length 4 gives "a, b, c".
			// An element that throws JSONException is skipped and the rest are still joined.
			for (int i = 1; i < Math.min(jsArray.length(), 20); i++) {
				try {
					if (meaning == null) {
						meaning = jsArray.getString(i);
					} else {
						meaning = meaning.concat(", ").concat(jsArray.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		tvMeaning.setText(meaning == null ? "" : meaning);
	}

	public void showSharedText(final Intent intent) {
		// 20 retries spaced 50 ms apart wait about one second for the text.
		showSharedText(intent, 20);
	}

	// Retries every 50 ms while the text is not available yet, then falls back to empty text.
	public void showSharedText(final Intent intent, final int retry) {
		String text = getText(intent);
		if (text != null) {
			this.setText(text);
		} else if (retry > 0) {
			// Posting on etWord runs the retry on the main thread, where setText touches the
			// views.
			etWord.postDelayed(new Runnable() {
				public void run() {
					showSharedText(intent, retry - 1);
				}
			}, 50);
		} else {
			this.setText("");
		}
	}

	private void setText(String newWord) {
		word = newWord;
		etWord.setText(word);
		// Puts the cursor after the last character so typing continues the word.
		etWord.setSelection(etWord.length());
		showMeanings(word);
		etWord.addTextChangedListener(textWatcher);
	}

	private String getText(Intent intent) {
		Bundle bundle = intent.getExtras();
		String text;
		String action = intent.getAction();
		if (Intent.ACTION_SEND.equals(action)) {
			if (bundle.containsKey(Intent.EXTRA_TEXT)) {
				text = bundle.getString(Intent.EXTRA_TEXT);
			} else {
				text = null;
			}
		} else if ("com.englishswahilidictionary.spiraapps.action.clipboard_popup".equals(action)) {
			text = Utils.getClipboardText(this, sharedPreferences);
		} else {
			text = null;
		}
		return text;
	}

	public void copyText(String text) {
		// Records the copy time in preferences before the clip is placed.
		sharedPreferences.edit().putLong("LAST_COPY_TIME", System.currentTimeMillis()).apply();
		ClipData clip = ClipData.newPlainText("", text);
		((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
	}

	@Override
	public File getDatabasePath(final String name) {
		// Resolves database files through the application context, so a DatabaseAccessor built
		// with this activity opens the same file as one built elsewhere in the app.
		return getApplication().getDatabasePath(name);
	}

	/**
	 * Picks the speech language: "en" in English mode, "hi" for "ne", otherwise languageCode.
	 */
	public void setToLocale() {
		final Locale cLocale = Locale.getDefault();
		String lang = null;
		if (isEnglishMode) {
			lang = "en";
		} else if ("ne".equals(languageCode)) {
			lang = "hi";
		} else {
			lang = languageCode;
		}
		// Skips the search when the language has not changed and a locale was already found.
		if (lang.equals(ttsLangCode) && toLocale != null) {
			return;
		}
		final Locale[] availableLocaleList = Locale.getAvailableLocales();
		// Reset first so that a failed search leaves null, which the speak button reports with a
		// toast.
		toLocale = null;
		for (int i = 0; i < availableLocaleList.length; i++) {
			if (lang.equalsIgnoreCase(availableLocaleList[i].getLanguage())) {
				switch (sTts.isLanguageAvailable(availableLocaleList[i])) {
					// A full language-country-variant match replaces any earlier fallback.
					// Scanning stops only if it equals the device default, so a later full match
					// can still replace it.
					case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
						toLocale = availableLocaleList[i];
						ttsLangCode = lang;
						if (cLocale.equals(availableLocaleList[i])) {
							return;
						}
						break;
					case TextToSpeech.LANG_COUNTRY_AVAILABLE:
					case TextToSpeech.LANG_AVAILABLE:
						// A language-only or country match is kept only as a fallback when nothing
						// has been chosen yet.
						if (toLocale == null) {
							toLocale = availableLocaleList[i];
							ttsLangCode = lang;
						}
						break;
				}
			}
		}
	}

	public void onInit(int status) {
		// Any status other than SUCCESS leaves isTTSSuccess false, so pressing speak shows the
		// configure message.
		if (status == TextToSpeech.SUCCESS) {
			isTTSSuccess = true;
			buttonSpeak.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHECK_TTS) {
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// Passing this as the listener routes the engine's init status to onInit.
				sTts = new TextToSpeech(this, this);
			}
		}
	}
}
