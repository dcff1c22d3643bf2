/*
 * Runs the dictionary's main screen: it reads preferences and the package name to choose fonts,
 * text alignment and feature flags, then builds the toolbar, the drawer and a ViewAnimator holding
 * four tab pages, each driven by a TabRootManager created the first time its tab is shown.
 * Database setup is posted after the first layout and runs in an AsyncTask. Only when that task
 * finishes are the tabs added, the launch intent's shared text searched, services toggled and the
 * text-to-speech check started, and only then does isExitingOk let back navigation finish the
 * activity. Text-to-speech goes through a check-data result, then onInit picks the English and
 * target-language locales that speak uses. Permissions, overlay setup, interstitial ads and
 * share/copy dialogs are handled here too, and tab managers receive broadcasts, activity results
 * and preference changes through this activity.
 */
package com.evtevio.spiraapps.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evtevio.spiraapps.DictionaryApp;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.adapters.ShareCopyAdapter;
import com.evtevio.spiraapps.db.DatabaseAccessor;
import com.evtevio.spiraapps.db.DatabaseHelper;
import com.evtevio.spiraapps.languagehandlers.StringHandler;
import com.evtevio.spiraapps.tab.AbstractTabActivity;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;
import com.evtevio.spiraapps.tab.AbstractViewController;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.CopyScannerService;
import com.evtevio.spiraapps.utils.FloatingViewAndClipboardService;
import com.evtevio.spiraapps.utils.FontsOverride;
import com.evtevio.spiraapps.utils.LogUtils;
import com.evtevio.spiraapps.utils.OnShowAdCompleteListener;
import com.evtevio.spiraapps.utils.ScheduledReceiver;
import com.evtevio.spiraapps.utils.Utils;
import com.evtevio.spiraapps.viewcontroller.TabRootManager;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as host for the tab managers. They reach shared state such as fonts, preferences, the
 * database accessor and the text-to-speech engine through its getters, and it forwards activity
 * results, preference changes and broadcast messages back to them.
 */
public class DictionaryActivity extends AbstractTabActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener,
        NavigationView.OnNavigationItemSelectedListener {

    public static final String KEY_IN_APP_PURCHASED_ITEM_CHANGED_TIME = "IN_APP_PURCHASED_ITEM_CHANGED_TIME";

    /**
     * Preference key holding how many times onCreate has run. The count is incremented and stored
     * on every create and exposed through getAppStartCount.
     */
    private static final String KEY_APP_START_COUNTER = "KEY_APP_START_COUNTER";

    public static final String KEY_FINISH_MAIN_APP = "KEY_FINISH_MAIN_APP";

    /**
     * File name of a user-chosen background image. It is resolved through getDatabasePath, so it
     * lives beside the database files, and it is read only when backgroundType is 1.
     */
    public static final String BACKGROUND_FILE_NAME = "bg.png";

    /**
     * Built-in backgrounds indexed by backgroundIndex. The array holds a single entry, so only
     * index 0 is valid when backgroundType is 0.
     */
    public static final int[] BACKGROUND_RESOURCES = {R.drawable.background_1};

    /**
     * Toolbar titles per tab position. The array length fixes the number of tab pages and bounds
     * the positions accepted by setCurrentTab and onTabTapped. The menu handlers rely on this
     * order: 0 home, 1 favorites, 2 history, 3 settings.
     */
    public static final int[] TITLE_IDS = {
            R.string.home,
            R.string.favorites,
            R.string.history,
            R.string.settings
    };

    /**
     * Activity-result codes. onActivityResult matches REQUEST_CODE_RESOLUTION_RESTORE, CHECK_TTS
     * and the overlay code explicitly, and any code it does not match is looked up in avcs.
     */
    private static final int REQUEST_BROWSE_FOLDER = 2120;
    private static final int REQUEST_BROWSE_FILE = 2121;
    private static final int REQUEST_CODE_RESOLUTION_BACKUP = 2240;
    private static final int REQUEST_CODE_RESOLUTION_RESTORE = 2241;
    /**
     * Id for check tts engine request.
     */
    private static final int CHECK_TTS = 2125;
    /**
     * Request code for the overlay permission settings screen.
     */
    private static final int CODE_DRAW_OVER_OTHER_APP_PERMISSION = 2254;

    /**
     * Permission request ID for general permission.
     */
    public static final int REQUEST_ID_GENERAL_PERMISSIONS = 10002;

    /**
     * Storage permissions checked one by one, so only missing ones are requested, both at startup
     * by checkPermissions and again by checkAndRequestGeneralPermissions.
     */
    private static final String[] GENERAL_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Permission request id for camera permission.
     */
    public static final int REQUEST_ID_CAMERA_PERMISSIONS = 10003;

    /**
     * Camera permission name.
     */
    private static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;

    /**
     * Static flag shared by all instances. It is set true in onCreate and false in closeAll, and
     * isDictinaryActivityRunning reads it without needing an instance.
     */
    private static boolean isDictinaryActivityRunning = false;
    /**
     * Filled by DatabaseAccessor.initTypeMapping during database setup, together with PSToIDS,
     * PS_VALUES and PS_IDS. If IDSToPS is still empty when setup ends, onPostExecute calls
     * resetDatabase.
     */
    public final SparseArray<String> IDSToPS = new SparseArray<>();
    public final Map<String, Integer> PSToIDS = new HashMap<>();
    public final List<Integer> PS_IDS = new ArrayList<>();
    public final List<String> PS_VALUES = new ArrayList<>();
    /**
     * Maps a request code to the view controller that started an activity, so onActivityResult can
     * hand the result back to that controller. Entries are never removed, so reusing a code
     * replaces the earlier controller.
     */
    private final SparseArray<AbstractViewController> avcs = new SparseArray<>();

    /**
     * isTTSRequested separates a check the user asked for from the automatic startup check.
     * installTTSData does nothing unless it is true.
     */
    public boolean isWordSearched, isTTSRequested;
    public SharedPreferences sharedPreferences;
    public DatabaseAccessor databaseAccessor;
    public boolean isOnlineTTSEnabled, isFloatingIconEnabled;
    public TextView progressMessageView;
    public ViewAnimator mainViewAnimator;
    /**
     * isExitingOk gates finish(). It is false while the database is being prepared, so back
     * presses are ignored, and it becomes true when setup or a reset completes.
     */
    public boolean isOCREnabled, isExitingOk;
    /**
     * Starts at -1 until the first tab is shown and is written only by onTabTapped.
     */
    private int currentSelectedTab = -1;
    private DrawerLayout drawer = null;
    private boolean isShowingSettings = false;
    private NavigationView navigationView = null;
    private boolean keepScreenOn, isToLanguageTTSAvailable, isFromLanguageTTSAvailable,
            isHistoryChanged, enableLinks, isDontPopupKeyboardRequestPending,
            isHeavyVersion, isOtherTabInitialized, isWordAdded,
            showAddedWordInWordSuggestion, showBuiltinKeyboardPopup, isBuiltInKeyboardAvailble,
            isCharsetSimilarToEnglish;
    /**
     * keyboardHeight is four key rows in pixels and is used together with screenHeight to size
     * dropdowns. screenWidth and screenHeight are written only in onConfigurationChanged; until
     * then getMaxDrowdownHeight takes the display's height.
     */
    private int numberOfWordsInSuggestion, screenWidth, screenHeight, keyboardHeight,
            correnctDrawbleColor, wrongDrawbleColor, correnctSignColor, wrongSignColor, themeStyle,
            maximimNumberOfHistoryEntries, appStartCount, selectedKeyboardIndex, gravity;
    /**
     * Created only after the engine's check-data activity returns a pass result; onInit then fills
     * fromLocale and toLocale. closeAll shuts the engine down and sets this field to null.
     */
    private TextToSpeech sTts = null;
    private LinearLayout adContainer;
    private final List<ViewAnimator> tabContents = new ArrayList<>();
    private View mainView, tabHeaderContainer, ocrButton;
    private ViewAnimator tabContentConatiner;
    /**
     * One manager per tab position, created in showTabContent the first time that tab is shown.
     * Broadcasts and preference changes reach only managers that already exist.
     */
    public SparseArray<AbstractTabRootManager> tabRootManagers = new SparseArray<>();
    private boolean isOtherLanguageSupportedByDevice, showDef, showAntonyms, showPhoneticsSymbol,
            showExample, useDefaultFontForOtherLanguage;
    /**
     * Chosen in onInit: fromLocale for English and toLocale for the package's language. speak uses
     * whichever matches its isEnglish flag and shows the install alert while that locale is still
     * null.
     */
    private Locale fromLocale, toLocale;
    /**
     * languageCode is the last segment of the package name, so a package ending in .hi gives hi.
     * It drives locale matching in onInit and is exposed by getLanguageCode.
     */
    private String packageName, languageCode;
    private Typeface toTypeface, condensedTypeface;
    private LayoutInflater layoutInflater;
    /**
     * These fields are not assigned anywhere in this class, so both hold 0. With 0, onCreate uses
     * BACKGROUND_RESOURCES[0] and getThemeStyle returns 1.
     */
    private int backgroundIndex, backgroundType;
    /**
     * Pixel sizes set by initEngFontSize and initOtherFontSize, each multiplied by a stored
     * preference factor.
     */
    private float engFontSize, otherFontSize;
    /**
     * Not assigned in this class. While it is null, getFormattedString and formatInput return
     * their argument unchanged.
     */
    private StringHandler stringHandler;
    private AdView mAdView;
    /**
     * Holds a loaded interstitial ad, or null when none is ready. showInterstitial treats null as
     * "continue at once".
     */
    private InterstitialAd mInterstitialAd;

    public DictionaryActivity() {
    }

    /**
     * The order of steps matters. Preferences are read and the font override is installed before
     * super.onCreate and inflation, so inflated views use the chosen face. Database setup is
     * posted to run after the first layout, and ads load last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Request the storage permissions
        checkPermissions();
        // Resets the per-instance flags. Because isExitingOk is false, finish() does nothing until
        // the database is ready.
        isExitingOk = false;
        isHistoryChanged = false;

        isDictinaryActivityRunning = true;
        isDontPopupKeyboardRequestPending = false;
        isOtherTabInitialized = false;
        isWordSearched = false;


        packageName = getPackageName();
        // A package containing .hdictionary. marks the heavy build. The text after the final dot
        // becomes the language code, so a name ending in .hi gives hi.
        isHeavyVersion = packageName.contains(".hdictionary.");
        languageCode = packageName.substring(packageName.lastIndexOf(".") + 1);
        isOtherLanguageSupportedByDevice = Utils.isLanguageSupportedByDevice(languageCode);
        // The change listener registered here is unregistered in closeAll, which also sets
        // sharedPreferences to null.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DictionaryActivity.this);

        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        numberOfWordsInSuggestion = sharedPreferences.getInt("KEY_MAX_NUM_WORDS_IN_SUGGESTION", 5);
        keepScreenOn = sharedPreferences.getBoolean("KEY_KEEP_SCREEN_ON", true);
        isFloatingIconEnabled = sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS);
        // Counts launches by reading the stored count, adding one and writing it back
        // asynchronously with apply, so the first launch stores 1.
        appStartCount = sharedPreferences.getInt(KEY_APP_START_COUNTER, 0);
        appStartCount++;
        sharedPreferences.edit().putInt(KEY_APP_START_COUNTER, appStartCount).apply();

        showPhoneticsSymbol = sharedPreferences.getBoolean("KEY_PHONETICS_SYMBOL_ON_OFF", false);
        showAntonyms = sharedPreferences.getBoolean("KEY_ANTONYM_ON_OFF", true);
        showExample = sharedPreferences.getBoolean("KEY_EXAMPLE_ON_OFF", true);
        showBuiltinKeyboardPopup = sharedPreferences.getBoolean("KEY_SHOW_BUILTIN_KEYBOARD", true);
        selectedKeyboardIndex = sharedPreferences.getInt("KEY_SELECTED_KEYBOARD_INDEX", 2);
        showDef = sharedPreferences.getBoolean("KEY_DEF_ON_OFF", true);
        isWordAdded = sharedPreferences.getBoolean("KEY_IS_WORD_ADDED", false);
        // The default follows isWordAdded, so showing added words in suggestions is on by default
        // once a word has been added, unless the user stored a choice.
        showAddedWordInWordSuggestion = sharedPreferences.getBoolean("KEY_SHOW_ADDED_WORDS_IN_SUGGESTION", isWordAdded);
        enableLinks = sharedPreferences.getBoolean("KEY_ENABLE_LINKS", true);
        // The default is to use the system font whenever the device supports the language.
        useDefaultFontForOtherLanguage = sharedPreferences.getBoolean("KEY_USE_DEFAULT_FONT_FOR_OTHER_LANGUAGE", isOtherLanguageSupportedByDevice);
        isOCREnabled = sharedPreferences.getBoolean("KEY_ENABLE_OCR", true);
        isOnlineTTSEnabled = sharedPreferences.getBoolean("KEY_ENABLE_ONLINE_TTS", false);
        // Loaded before the font switch because the default branch installs it as the app-wide
        // MONOSPACE replacement, and getCondensedTypeface returns it later.
        condensedTypeface = Typeface.createFromAsset(getAssets(), "RobotoCondensed-Light.ttf");
        // 0: Century Gothic, 1: system font, otherwise Roboto Condensed
        int appFont = sharedPreferences.getInt("KEY_APP_FONT", 2);
        // FontsOverride replaces the MONOSPACE family, so views that use that family show the
        // chosen face. Any stored value other than 0 or 1 falls to the condensed branch.
        if (appFont == 1) {
            FontsOverride.setDefaultFont(DictionaryActivity.this, "MONOSPACE", Typeface.DEFAULT);
        } else if (appFont == 0) {
            Typeface centuryGothicTypeface = Typeface.createFromAsset(getAssets(), "century_gothic.ttf");
            FontsOverride.setDefaultFont(DictionaryActivity.this, "MONOSPACE", centuryGothicTypeface);
        } else {
            FontsOverride.setDefaultFont(DictionaryActivity.this, "MONOSPACE", condensedTypeface);
        }

        // Inflation happens after super.onCreate. mainView is kept as a field because later steps
        // post work to it and read the toolbar and drawer from it.
        super.onCreate(savedInstanceState);
        mainView = getLayoutInflater().inflate(R.layout.activity_main, null);

        try {
//            This method sets up the navigation drawer
            Toolbar mToolbar = (Toolbar) mainView.findViewById(R.id.toolbar);
            // The toolbar becomes the action bar, so setTitle in onTabTapped changes its text.
            setSupportActionBar(mToolbar);

            drawer = (DrawerLayout) mainView.findViewById(R.id.drawer_layout);

            // The toggle links the hamburger button to the drawer. syncState below draws the icon
            // in the state that matches the drawer, open or closed.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    // Hide the keyboard while the drawer is settling
                    if (newState == DrawerLayout.STATE_SETTLING) {
                        Utils.hideKeyboard(DictionaryActivity.this);
                    }
                }
            };
//            to change color of hamburger icon
            toggle.getDrawerArrowDrawable().setColor(Color.WHITE);

            drawer.addDrawerListener(toggle);
            toggle.syncState();
            navigationView = (NavigationView) mainView.findViewById(R.id.nav_view);
            // Drawer item taps go to onNavigationItemSelected, which shows an interstitial before
            // switching tabs.
            navigationView.setNavigationItemSelectedListener(this);

            // Reads the Toolbar's private title view by reflection so long titles scroll as a
            // marquee at most twice. If the field lookup throws, the exception is printed and only
            // the title styling is skipped, because the drawer and toggle were already set up
            // earlier in the same try.
            Field titleField = mToolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView mTitleTextView = (TextView) titleField.get(mToolbar);
            mTitleTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            mTitleTextView.setFocusable(true);
            mTitleTextView.setFocusableInTouchMode(true);
            // A marquee only runs while its view is focused and selected, hence requestFocus here
            // and setSelected below.
            mTitleTextView.requestFocus();
            mTitleTextView.setSingleLine(true);
            mTitleTextView.setSelected(true);
            mTitleTextView.setMarqueeRepeatLimit(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // getThemeResource also stores the style number in themeStyle. The theme is applied
            // after mainView was inflated but before setContentView.
            setTheme(getThemeResource());
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(mainView);

        try {
            // Four key rows tall. getMaxDrowdownHeight subtracts this value so dropdowns end above
            // the keyboard.
            keyboardHeight = getResources().getDimensionPixelSize(R.dimen.key_height) * 4;
            // Defaults to 1000 history entries when nothing is stored.
            // setMaximimNumberOfHistoryEntries writes the same key.
            maximimNumberOfHistoryEntries = sharedPreferences.getInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", 1000);
            /*Set to language font*/
            if (toTypeface == null) {
                if (useDefaultFontForOtherLanguage) {
                    toTypeface = Typeface.DEFAULT;
                } else if (packageName.endsWith(".ar") || packageName.endsWith(".ps") || packageName.endsWith(".fa")
                        || packageName.endsWith(".he") || packageName.endsWith(".bn") || packageName.endsWith(".gu")
                        || packageName.endsWith(".ta") || packageName.endsWith(".te") || packageName.endsWith(".kn")
                        || packageName.endsWith(".ur") || packageName.endsWith(".ka") || packageName.endsWith(".th")
                        || packageName.endsWith(".ne") || packageName.endsWith(".pa") || packageName.endsWith(".km")
                        || packageName.endsWith(".lo") || packageName.endsWith(".my") || packageName.endsWith(".ml")
                        || packageName.endsWith(".hy") || packageName.endsWith(".mr") || packageName.endsWith(".hi")) {
                    toTypeface = Typeface.createFromAsset(getAssets(),
                            "typeface.ttf");
                } else {
                    toTypeface = Typeface.DEFAULT;
                }
            }
            /*Set gravity based on language*/
            if (packageName.endsWith(".ar") || packageName.endsWith(".ps") || packageName.endsWith(".fa")
                    || packageName.endsWith(".he") || packageName.endsWith(".ur")) {
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            } else {
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }
            // Suffix checks against the Constants lists. Each loop stops at its first match, and a
            // flag stays false when nothing matches.
            for (int i = 0; i < Constants.ENGLISH_LIKE_CHAR_SET.length; i++) {
                if (packageName.endsWith(Constants.ENGLISH_LIKE_CHAR_SET[i])) {
                    isCharsetSimilarToEnglish = true;
                    break;
                }
            }
            for (int i = 0; i < Constants.BUILT_IN_KEYBOARD.length; i++) {
                if (packageName.endsWith(Constants.BUILT_IN_KEYBOARD[i])) {
                    isBuiltInKeyboardAvailble = true;
                    break;
                }
            }
            // Both font sizes need packageName and sharedPreferences, which are set above.
            initOtherFontSize();
            initEngFontSize();

            // Look up views.
            mainViewAnimator = (ViewAnimator) findViewById(R.id.main_view_flipper);
            progressMessageView = (TextView) findViewById(R.id.progress_message_view);

            layoutInflater = LayoutInflater.from(this);
            /*Get References of different containers*/
            tabHeaderContainer = findViewById(R.id.tab_header_container);
            tabContentConatiner = (ViewAnimator) findViewById(R.id.tab_content);
            adContainer = (LinearLayout) findViewById(R.id.linearLayout);
            try {
                // 0: built-in background resource, 1: user photo stored as a file
                if (backgroundType == 0) {
                    mainViewAnimator.setBackgroundResource(BACKGROUND_RESOURCES[backgroundIndex]);
                } else if (backgroundType == 1) {
                    // The image is read from the database directory through the overridden
                    // getDatabasePath. A missing file leaves the layout's own background in place.
                    File bgFile = getDatabasePath(BACKGROUND_FILE_NAME);
                    if (bgFile != null && bgFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(bgFile.getAbsolutePath());
                        setMainViewAnimatorBg(bitmap);
                    }
                }
                // The window flag is added only when the preference is on, and closeAll clears it
                // again.
                if (keepScreenOn) {
                    keepScreenOn(keepScreenOn);
                }
            } catch (Exception e) {
                LogUtils.log(DictionaryActivity.this, e);
            }

            // Posting defers the database setup until the view has been attached and laid out, so
            // onCreate returns before any database work or dialog begins.
            mainView.post(new Runnable() {
                @Override
                public void run() {
                    initilizeDatabase();
                }
            });
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }

        // loadAds runs outside both try blocks, so it is attempted even when an earlier setup step
        // threw and was logged.
        loadAds();
    }

    private void loadAds() {
        // Initializes the ads SDK, starts loading the banner in R.id.adView, then begins loading
        // the first interstitial.
        MobileAds.initialize(this);
        mAdView = (AdView) findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
        loadInterstitial();
    }

    private void loadInterstitial(){
        // The result arrives asynchronously. Success stores the ad in mInterstitialAd, and failure
        // leaves it null so showInterstitial carries on without an ad.
        String interstial_id = getResources().getString(R.string.interstial_ad_unit_id);

        InterstitialAd.load(this,interstial_id,new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback(){
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd){
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError){
                        super.onAdFailedToLoad(loadAdError);
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * The listener runs in every path, always with true: at once when no ad is loaded, after the
     * ad is dismissed, or after it fails to show. Callers put the action that follows the ad
     * inside the listener.
     */
    private void showInterstitial(final OnShowAdCompleteListener adCompleteListener){
        if (mInterstitialAd != null){
            mInterstitialAd.show(this);
            // The callback is attached right after show. A dismissal schedules a new load after
            // one minute (1000 * 60 = 60000 ms), while a failed show does not reload.
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent(){
                    adCompleteListener.onShowAdComplete(true);

                    int one_minute = 1000*60*1;
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            loadInterstitial();
                        }
                    },one_minute);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError){
                    super.onAdFailedToShowFullScreenContent(adError);
                    adCompleteListener.onShowAdComplete(true);
                }
            });
        }else{
            adCompleteListener.onShowAdComplete(true);
        }
    }
    /**
     * Stores and returns the style number that getThemeStyle gives for the current
     * backgroundIndex.
     */
    public int getThemeResource() {
        return themeStyle = getThemeStyle(backgroundIndex);
    }

    /**
     * Handles the requesting of the general permissions specified in the {@link #GENERAL_PERMISSIONS}
     * array.
     */
    private boolean checkPermissions() {
        // Collects every storage permission not yet granted and requests them all in one call with
        // request code 100, returning false when a request was made and true when nothing is
        // missing.
        List<String> permissionsNeeded = new ArrayList<>();
        for (final String aGENERAL_PERMISSIONS : GENERAL_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, aGENERAL_PERMISSIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(aGENERAL_PERMISSIONS);
            }
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns a one-element list holding the camera permission when it is missing, or an empty
     * list otherwise; an empty list means OCR can start.
     */
    private List<String> getListCameraPermissionsNeeded() {
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        if (isPermissionNotGranted(CAMERA_PERMISSION)) {
            listPermissionsNeeded.add(CAMERA_PERMISSION);
        }
        return listPermissionsNeeded;
    }

    /**
     * Check if permission is granted or not.
     *
     * @param permission CAMERA_PERMISSION or GENERAL_PERMISSIONS
     * @return true if not granted false otherwise
     */
    private boolean isPermissionNotGranted(String permission) {
        // An exception during the check is printed and reported as granted (false), so callers
        // will not request that permission.
        try {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Get explanations for the permissions that need a rationale.
     *
     * @param listCameraPermissionsNeeded List of permissions
     * @return list of explanation to different permissions
     */
    private List<String> getPermissionExplanations(List<String> listCameraPermissionsNeeded) {
        // Stops at the first permission that needs a rationale, so the list holds at most one
        // message. For example, [WRITE, READ] with a rationale due for WRITE gives just the
        // storage message. Permissions needing no rationale are skipped, and an empty result tells
        // the caller to request directly without a dialog.
        List<String> permissionExplanation = new ArrayList<>();
        try {
            for (int i = 0; i < listCameraPermissionsNeeded.size(); i++) {
                String permission = listCameraPermissionsNeeded.get(i);
                if (isExplanationRequired(permission)) {
                    String name = null;
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                        name = getString(R.string.accessing_storage);
                        permissionExplanation.add(name);
                        break;
                    } else if (Manifest.permission.CAMERA.equals(permission)) {
                        name = getString(R.string.accessing_camera);
                    }
                    if (name != null && !permissionExplanation.contains(name)) {
                        permissionExplanation.add(name);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return permissionExplanation;
    }

    /**
     * Check if explanation is required for given permission.
     *
     * @param permission CAMERA_PERMISSION or GENERAL_PERMISSIONS
     */
    private boolean isExplanationRequired(String permission) {
        // True only when the permission is still missing and the system says a rationale should be
        // shown, which Android reports after an earlier denial that was not marked as final.
        try {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Handles the requesting of the camera permissions.
     */
    public void checkAndRequestCameraPermission() {
        // Three outcomes: with the camera permission granted, an interstitial runs and then
        // OCRDepActivity opens with ACTION_SEND. With the permission missing and no rationale due,
        // it is requested directly. With a rationale due, an explanation dialog appears whose OK
        // requests the permission and whose Cancel only closes.
        try {
            final List<String> listCameraPermissionsNeeded = getListCameraPermissionsNeeded();
            if (!listCameraPermissionsNeeded.isEmpty()) {
                List<String> permissionExplanations = getPermissionExplanations(listCameraPermissionsNeeded);
                if (permissionExplanations.isEmpty()) {
                    ActivityCompat.requestPermissions(this, listCameraPermissionsNeeded.toArray(new String[listCameraPermissionsNeeded.size()]), REQUEST_ID_CAMERA_PERMISSIONS);
                } else {
                    // Each explanation is followed by two line separators and then the closing
                    // data notice.
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < permissionExplanations.size(); i++) {
                        stringBuilder.append(permissionExplanations.get(i));
                        stringBuilder.append(System.getProperty("line.separator"));
                        stringBuilder.append(System.getProperty("line.separator"));
                    }
                    stringBuilder.append(getString(R.string.we_never_collect_your_data));
                    Utils.showAlertMessage(this, getString(R.string.permissions), stringBuilder.toString(),
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(DictionaryActivity.this,
                                            listCameraPermissionsNeeded.toArray(new String[listCameraPermissionsNeeded.size()]),
                                            REQUEST_ID_CAMERA_PERMISSIONS);
                                }
                            },
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            } else {
                // The listener runs whether or not an ad was shown, so OCR opens after the ad step
                // in every case.
                showInterstitial(new OnShowAdCompleteListener(){
                    @Override
                    public void onShowAdComplete(boolean success){
                        Intent intent = new Intent(DictionaryActivity.this, OCRDepActivity.class);
                        intent.setAction(Intent.ACTION_SEND);
                        startActivity(intent);
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds missing storage permissions in array order but stops after the first one that needs a
     * rationale. If WRITE is missing with a rationale due, the list is [WRITE] even when READ is
     * also missing; without any rationale due, both are listed.
     */
    private List<String> getListGeneralPermissionsNeeded() {
        ArrayList<String> listPermissionsNeeded = new ArrayList<>();
        for (int i = 0; i < GENERAL_PERMISSIONS.length; i++) {
            if (isPermissionNotGranted(GENERAL_PERMISSIONS[i])) {
                listPermissionsNeeded.add(GENERAL_PERMISSIONS[i]);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, GENERAL_PERMISSIONS[i])) {
                    break;
                }
            }
        }
        return listPermissionsNeeded;
    }

    /**
     * Handles the requesting of the general permissions specified in the {@link #GENERAL_PERMISSIONS}
     * array.
     */
    public void checkAndRequestGeneralPermissions() {
        // When everything is granted, it calls initilizeDatabase. Because
        // onRequestPermissionsResult calls this method again, the flow repeats request, result and
        // recheck until the permissions are granted or the user cancels. Cancel calls finish(),
        // which goes through the override that does nothing while isExitingOk is false.
        try {
            final List<String> listPermissionsNeeded = getListGeneralPermissionsNeeded();
            if (!listPermissionsNeeded.isEmpty()) {
                List<String> permissionExplanations = getPermissionExplanations(listPermissionsNeeded);
                if (permissionExplanations.isEmpty()) {
                    ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_GENERAL_PERMISSIONS);
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < permissionExplanations.size(); i++) {
                        stringBuilder.append(permissionExplanations.get(i));
                        stringBuilder.append(System.getProperty("line.separator"));
                        stringBuilder.append(System.getProperty("line.separator"));
                    }
                    stringBuilder.append(getString(R.string.we_never_collect_your_data));
                    Utils.showAlertMessage(this, getString(R.string.permissions), stringBuilder.toString(),
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(DictionaryActivity.this,
                                            listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                                            REQUEST_ID_GENERAL_PERMISSIONS);
                                }
                            },
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }
                    );
                }
            } else {
                initilizeDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On ActivityCompat.requestPermission callback, this method will be called.
     *
     * @param requestCode  camera permission request code {@link #REQUEST_ID_CAMERA_PERMISSIONS} or
     *                     general permission request ID
     * @param permissions  GENERAL_PERMISSIONS or CAMERA_PERMISSION
     * @param grantResults results for the permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reruns the matching check after any answer, so a grant proceeds to OCR or database setup
        // and a denial may show the rationale dialog. A camera denial with no rationale due is
        // final, so the camera is not asked for again until the OCR button is tapped.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_ID_GENERAL_PERMISSIONS:
                checkAndRequestGeneralPermissions();
                break;
            case REQUEST_ID_CAMERA_PERMISSIONS:
                try {
                    List<String> listCameraPermissionsNeeded = getListCameraPermissionsNeeded();
                    if (listCameraPermissionsNeeded.isEmpty() || !getPermissionExplanations(listCameraPermissionsNeeded).isEmpty())
                        checkAndRequestCameraPermission();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    public boolean isOtherLanguageSupportedByDevice() {
        return isOtherLanguageSupportedByDevice;
    }

    public boolean isHeavyVersion() {
        return isHeavyVersion;
    }

    public int getNumberOfWordsInSuggestion() {
        return numberOfWordsInSuggestion;
    }

    public void setNumberOfWordsInSuggestion(int numberOfWordsInSuggestion) {
        this.numberOfWordsInSuggestion = numberOfWordsInSuggestion;
    }

    /**
     * Refreshes screenWidth and screenHeight. Below API 13 (HONEYCOMB_MR2) the older getWidth and
     * getHeight are used; otherwise getSize fills a Point.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getWindowManager().getDefaultDisplay();
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            } else {
                Point screenSize = new Point();
                getWindowManager().getDefaultDisplay().getSize(screenSize);
                screenWidth = screenSize.x;
                screenHeight = screenSize.y;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides OCR camera icon.
     */
    public void hideOCR() {
        showHideOCR(false);
    }

    /**
     * Shows OCR camera icon.
     */
    public void showOCR() {
        showHideOCR(true);
    }

    /**
     * Enables or disables OCR.
     *
     * @param ocrEnabled OCR enable or disable preference on settings
     */
    public void setOCREnabled(boolean ocrEnabled) {
        // Stores the flag and rechecks visibility with show set to true, so enabling OCR shows the
        // button only if the text recognizer is operational.
        isOCREnabled = ocrEnabled;
        showHideOCR(true);
    }

    /**
     * Either shows or hides OCR based one value of show and {@link #isOCREnabled} values.
     *
     * @param show show OCR icon if true hides otherwise
     */
    public void showHideOCR(boolean show) {
        try {
            // The button is visible only when all three hold: OCR is enabled, the recognizer is
            // operational and show is true. ocrButton must be set through setOcrButton first;
            // otherwise the null access is caught and printed.
            if (isOCREnabled && Utils.isTextRecognizerOperational(this) && show) {
                ocrButton.setVisibility(View.VISIBLE);
            } else {
                ocrButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOcrButton(View ocrButton) {
        this.ocrButton = ocrButton;
    }

    public boolean isOCREnabled() {
        return isOCREnabled;
    }

    /**
     * Subtracts 1.75 tab-header heights, the ad container and the keyboard height from the screen
     * height. For example, a 1920 screen, a 100 header, a 150 ad and a 480 keyboard give 1920 -
     * (175 + 150 + 480) = 1115. The cast truncates the float sum before the subtraction.
     */
    public int getMaxDrowdownHeight() {
        int referenceScreenHeight = screenHeight > 0 ? screenHeight : getResources().getDisplayMetrics().heightPixels;
        return referenceScreenHeight
                - (int) (tabHeaderContainer.getHeight() * 1.75f + adContainer.getHeight() + keyboardHeight);
    }

    public int getMaximimNumberOfHistoryEntries() {
        return maximimNumberOfHistoryEntries;
    }

    /**
     * Updates the field and writes it synchronously with commit.
     */
    public void setMaximimNumberOfHistoryEntries(int maximimNumberOfHistoryEntries) {
        try {
            this.maximimNumberOfHistoryEntries = maximimNumberOfHistoryEntries;
            sharedPreferences.edit().putInt("KEY_MAX_NUMBER_OF_HISTORY_ENTRY", this.maximimNumberOfHistoryEntries).commit();
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    private void setMainViewAnimatorBg(Bitmap bitmap) {
        try {
            // Wraps the decoded bitmap in a BitmapDrawable built with the app resources, so it is
            // scaled for the screen density.
            mainViewAnimator.setBackground(new BitmapDrawable(getResources(), bitmap));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFromLanguageTTSAvailable() {
        return isFromLanguageTTSAvailable;
    }

    public boolean isToLanguageTTSAvailable() {
        return isToLanguageTTSAvailable;
    }

    public boolean isCharsetSimilarToEnglish() {
        return isCharsetSimilarToEnglish;
    }

    public boolean isUseDefaultFontForOtherLanguage() {
        return useDefaultFontForOtherLanguage;
    }

    /**
     * Back presses and finish calls are intercepted. They are ignored while isExitingOk is false;
     * with the drawer open they only close it. Otherwise the current tab's manager may consume the
     * press by returning true from onBackPressed, and only a missing manager or a false result
     * leads to forceFinish.
     */
    @Override
    public void finish() {
        try {
            if (!isExitingOk) {
                return;
            }
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                AbstractTabRootManager tabRootManager = tabRootManagers.get(getCurrentTab());
                if (tabRootManager == null) {
                    forceFinish();
                } else if (!tabRootManager.onBackPressed()) {
                    forceFinish();
                }
            }
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    /**
     * Releases the database, the preference listener, the TTS engine and the tab managers, then
     * calls the real Activity.finish, bypassing the checks above. closeAll runs again in
     * onDestroy, where its null checks skip whatever was already released.
     */
    public void forceFinish() {
        try {
            closeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    public int getCurrentTab() {
        return currentSelectedTab;
    }

    /**
     * Positions outside 0 to TITLE_IDS.length - 1 are ignored; valid ones go through onTabTapped.
     */
    public void setCurrentTab(int currentTab) {
        if (currentTab >= 0 && currentTab < TITLE_IDS.length) {
            onTabTapped(currentTab);
        }
    }

    @Override
    public File getDatabasePath(String filename) {
        return getApplication().getDatabasePath(filename);
    }

    /**
     * Records the position, lets showTabContent create or resume that tab's manager, shows that
     * child of the content container and sets the title. If the child is not a ViewAnimator, for
     * instance before addTabs has run, no manager is touched.
     */
    private void onTabTapped(int tabPosition) {
        try {
            if (tabPosition >= TITLE_IDS.length) {
                return;
            }
            currentSelectedTab = tabPosition;
            View tabContentView = tabContentConatiner.getChildAt(tabPosition);
            if (tabContentView instanceof ViewAnimator) {
                showTabContent(tabPosition, (ViewAnimator) tabContentView);
            }
            tabContentConatiner.setDisplayedChild(tabPosition);
            setTitle(TITLE_IDS[tabPosition]);
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    /**
     * Creates the TabRootManager the first time a tab is shown and stores it by position. Every
     * show, first or later, calls onResume on it.
     */
    private void showTabContent(int currentTab, ViewAnimator tabContainer) {
        try {
            AbstractTabRootManager tabRootManager = tabRootManagers.get(currentTab);
            if (tabRootManager == null) {
                tabRootManager = new TabRootManager(this, layoutInflater, tabContainer, currentTab);
                tabRootManagers.put(currentTab, tabRootManager);
            }
            tabRootManager.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one full-size ViewAnimator per entry to the content container and to tabContents, then
     * opens tab 0; only the array length is used, not the ids. If adding a page throws, it logs
     * the error and returns without opening any tab.
     */
    public void addTabs(int[] titleIds) {
        for (int i = 0; i < titleIds.length; i++) {
            try {
                ViewAnimator tabContent = new ViewAnimator(this);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                tabContents.add(tabContent);
                tabContentConatiner.addView(tabContent, lp);
            } catch (Exception e) {
                LogUtils.log(DictionaryActivity.this, e);
                return;
            }
        }
        if (TITLE_IDS.length > 0) {
            onTabTapped(0);
        }
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    @Override
    public void onDestroy() {
        // closeAll runs before super.onDestroy, so the tab managers and the database are released
        // before the base class tears down.
        closeAll();
        super.onDestroy();
    }

    /**
     * synchronized, so forceFinish and onDestroy cannot release resources at the same time. Each
     * resource is set to null after release, so a repeated call skips it.
     */
    private synchronized void closeAll() {
        try {
            isDictinaryActivityRunning = false;
            if (databaseAccessor != null) {
                databaseAccessor.closeDB();
                databaseAccessor = null;
            }
            if (sharedPreferences != null) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                sharedPreferences = null;
            }
            if (sTts != null) {
                sTts.shutdown();
                sTts = null;
            }
            tabContents.clear();
            // Every existing tab manager gets onDestroy before the map is cleared.
            for (int i = 0; i < tabRootManagers.size(); i++) {
                tabRootManagers.valueAt(i).onDestroy();
            }
            tabRootManagers.clear();
            if (keepScreenOn) {
                keepScreenOn(false);
            }
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    public static boolean isDictinaryActivityRunning() {
        return isDictinaryActivityRunning;
    }

    /**
     * Chooses how to open the dictionary database from the version of the file already on disk.
     * Version 230 opens directly. Other versions of 17 or more ask whether to import user data,
     * and No deletes the old file first. Anything lower is deleted without asking. For example,
     * version 20 shows the dialog, and version 5 is deleted and rebuilt.
     */
    public void initilizeDatabase() {
        try {
            ((DictionaryApp) getApplication()).managePreviousDatabaseFile();
            final int existingDatabaseFileVersion = DatabaseHelper.getExistingDatabaseFileVersion(this);
            if (existingDatabaseFileVersion == DatabaseHelper.DB_VERSION) {
                initilizeDatabase(existingDatabaseFileVersion, false);
            } else if (existingDatabaseFileVersion >= DatabaseHelper.CURRENT_DATABASE_STRUCTURE_FIRST_VERSION) {
                Utils.showAlertMessage(this, getString(R.string.do_you_want_to_import_user_data_new),
                        getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                initilizeDatabase(existingDatabaseFileVersion, true);
                            }
                        },
                        getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DatabaseHelper.deleteDatabaseFile(DictionaryActivity.this, existingDatabaseFileVersion);
                                initilizeDatabase(existingDatabaseFileVersion, false);
                            }
                        }
                );
            } else {
// Older database versions are deleted and recreated.
                DatabaseHelper.deleteDatabaseFile(DictionaryActivity.this, existingDatabaseFileVersion);
                initilizeDatabase(existingDatabaseFileVersion, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps database work off the main thread. onPreExecute shows the progress message unless the
     * version is 230, doInBackground prepares the database and fills the type mappings, and
     * onPostExecute finishes startup on the UI thread.
     */
    public void initilizeDatabase(final int existingDatabaseFileVersion, final boolean importUserData) {
        new AsyncTask<String, String, String>() {
            @Override
            public void onPreExecute() {
                try {
                    if (existingDatabaseFileVersion == DatabaseHelper.DB_VERSION) {
                        progressMessageView.setVisibility(View.GONE);
                    } else {
                        progressMessageView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
            }

            @Override
            public String doInBackground(String... params) {
                // When importing, backupInFile runs before manageDatabase, which deletes the old
                // file. After the tables exist, the saved data is read back by loadWordFromFile
                // and by restoreFile from backup.txt, both from the folder the old file was in.
                try {
                    if (importUserData) {
                        DatabaseHelper.backupInFile(DictionaryActivity.this, existingDatabaseFileVersion);
                    }
                    final File addedFile = getDatabasePath("added.txt"), backupFile = getDatabasePath("backup.txt");
                    ((DictionaryApp) getApplication()).setOnSdCard(false);
                    DatabaseHelper.manageDatabase(DictionaryActivity.this, false);
                    // databaseAccessor is assigned on the background thread, so
                    // getDatabaseAccessor is only reliable after onPostExecute.
                    databaseAccessor = new DatabaseAccessor(DictionaryActivity.this);
                    databaseAccessor.createTablesAndPorcess();
                    databaseAccessor.initTypeMapping(IDSToPS, PSToIDS, PS_VALUES, PS_IDS);
                    if (importUserData) {
                        databaseAccessor.loadWordFromFile(DictionaryActivity.this, addedFile);
                        databaseAccessor.restoreFile(DictionaryActivity.this, backupFile);
                    }
                } catch (Exception e) {
                    // Any failure is logged and execution still reaches onPostExecute, where an
                    // empty IDSToPS triggers resetDatabase.
                    LogUtils.log(DictionaryActivity.this, e);
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                try {
                    // Switches from the loading child to the content, then builds the tab pages.
                    mainViewAnimator.setDisplayedChild(1);
                    addTabs(TITLE_IDS);
                    // Any stored popup id other than 5 is overwritten with 4, and the initial
                    // message is shown. That dialog's button writes 5, after which this block is
                    // skipped and showOverlayPermissionPopupIfRequired starts acting.
                    if (sharedPreferences.getInt("KEY_LAST_SHOWN_POPUP_MESSAGE_ID", 0) != 5) {
                        sharedPreferences.edit().putInt("KEY_LAST_SHOWN_POPUP_MESSAGE_ID", 4).commit();
                        showInitialMessage(false);
                    }
                    // The launch intent is handled after the tabs exist, because it may switch to
                    // tab 0 and broadcast a search to the managers.
                    showSharedText(getIntent());

                    Utils.createShortCut(DictionaryActivity.this, DictionaryActivity.class);
                    ScheduledReceiver.setAlarm(DictionaryActivity.this);

                    // This runs twice in this block, here and after the TTS check starts; each
                    // call returns false unless the popup id is 5.
                    showOverlayPermissionPopupIfRequired();
                    if (getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true)) {
                        Utils.showNotification(DictionaryActivity.this);
                    } else {
                        Utils.cancelNotification(DictionaryActivity.this);
                    }
                    // Starts or stops CopyScannerService to match COPY_SCANNER_ON_OFF, which
                    // defaults to off here. The running check prevents a second start or a
                    // needless stop.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        if (getSharedPreferences().getBoolean("COPY_SCANNER_ON_OFF", false)) {
                            if (!Utils.isServiceRunning(DictionaryActivity.this, CopyScannerService.class)) {
                                startService(new Intent(DictionaryActivity.this, CopyScannerService.class));
                            }
                        } else {
                            if (Utils.isServiceRunning(DictionaryActivity.this, CopyScannerService.class)) {
                                stopService(new Intent(DictionaryActivity.this, CopyScannerService.class));
                            }
                        }
                    }
                    try {
                        // Setting isTTSRequested to false marks this as the automatic check, so a
                        // failed result will not open the installer. The inner catch prints any
                        // failure, including a device with no check activity.
                        isTTSRequested = false;
                        Intent checkIntent = new Intent();
                        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                        startActivityForResult(checkIntent, CHECK_TTS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    showOverlayPermissionPopupIfRequired();
                } catch (Exception e) {
                    if (!(e instanceof ActivityNotFoundException)) {
                        LogUtils.log(DictionaryActivity.this, e);
                    }
                }
                // Set after all steps, even if one threw, so back navigation works once startup
                // ends. An empty mapping then forces a full database reset.
                isExitingOk = true;
                if (IDSToPS.size() == 0) {
                    resetDatabase();
                }
            }

        }.execute();
    }

    /**
     * Cancels the word-of-the-day notification whose id came in the extra, where -1 means none.
     * For ACTION_SEND with EXTRA_TEXT, it switches to tab 0 and broadcasts the text as
     * BROADCAST_SEARCH_KEY. For any other action, it posts SYNC_KEYBOARD to the managers after the
     * current frame.
     */
    public void showSharedText(Intent intent) {
        try {
            Bundle bundle = intent.getExtras();
            String action = intent.getAction();
            int notification_word_of_the_day = intent.getIntExtra("KEY_WORD_OF_THE_DAY_NOTIFICATION_ID", -1);
            if (notification_word_of_the_day != -1) {
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notification_word_of_the_day);
            }
            if (!Intent.ACTION_SEND.equals(action)) {
                mainView.post(new Runnable() {
                    public void run() {
                        sendBroadcastMessage("SYNC_KEYBOARD", null);
                    }
                });
            } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                String search_key = bundle.getString(Intent.EXTRA_TEXT);
                if (getCurrentTab() != 0) {
                    setCurrentTab(0);
                }
                sendBroadcastMessage("BROADCAST_SEARCH_KEY", search_key);
            }
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String key) {
        // Whatever key changed, this rereads the floating-icon flag and the font sizes, which the
        // screens' font handlers read back. It then passes the key that changed to every tab
        // manager on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    isFloatingIconEnabled = sharedPreferences.getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS);
                    initEngFontSize();
                    initOtherFontSize();
                    for (int i = 0; i < tabRootManagers.size(); i++) {
                        tabRootManagers.valueAt(i).onSharedPreferenceChanged(sharedPreferences, key);
                    }
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
            }
        });
    }

    /**
     * Delivers the tag and key to every existing manager in index order, so tabs never shown miss
     * the message. The loop sits inside one try, so a manager that throws stops delivery to the
     * ones after it.
     */
    public void sendBroadcastMessage(String tag, String key) {
        try {
            for (int i = 0; i < tabRootManagers.size(); i++) {
                AbstractTabRootManager tabRootManager = tabRootManagers.valueAt(i);
                tabRootManager.broadcastMessageReceived(tag, key);
            }
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The activity is reused for new intents, so shared text is handled here as well as at
        // startup.
        super.onNewIntent(intent);
        showSharedText(intent);
    }

    /**
     * Opens the system TTS settings by action string in a new task; a missing screen is logged.
     */
    public void openTTSSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    /**
     * The OK button starts checkTTSEngine, which counts as a check the user asked for.
     */
    public void showCheckTTSEngineAlert() {
        Utils.showAlertMessage(DictionaryActivity.this, getString(R.string.message_install_tts_engine),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkTTSEngine();
                    }
                }
        );
    }

    /**
     * Unlike the startup check, this sets isTTSRequested, so a failing result leads to the
     * installer or the offline alert. If no activity handles the check, a not-supported message is
     * shown.
     */
    public void checkTTSEngine() {
        try {
            isTTSRequested = true;
            Intent checkIntent = new Intent();
            checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            startActivityForResult(checkIntent, CHECK_TTS);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                Utils.showAlertMessage(DictionaryActivity.this, null, getString(R.string.pronounce_not_supported));
            } else {
                LogUtils.log(DictionaryActivity.this, e);
            }
        }
    }

    /**
     * Picks fromLocale for English text and toLocale otherwise, and shows the install alert when
     * the engine or that locale is null. For an available language it sets the language, raises
     * the music volume if needed and speaks, flushing anything queued. Missing data shows the
     * alert; other results do nothing.
     */
    public void speak(String text, boolean isEnglish) {
        try {
            TextToSpeech tts = getTextToSpeech();
            Locale locale = isEnglish ? fromLocale : toLocale;
            if (tts == null || locale == null) {
                showCheckTTSEngineAlert();
                return;
            }
            int availability = tts.isLanguageAvailable(locale);
            if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE || availability == TextToSpeech.LANG_AVAILABLE
                    || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                tts.setLanguage(locale);
                // Raise the music volume to at least half before speaking
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // For example, with a maximum of 15 and a current volume of 5, integer division
                // gives 15 / 2 = 7, so the volume is set to 7; a current volume of 9 is left
                // alone.
                if (volume < (maxVol / 2)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol / 2, 0);
                }

                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            } else if (availability == TextToSpeech.LANG_MISSING_DATA) {
                showCheckTTSEngineAlert();
            }
        } catch (Exception e) {
            LogUtils.log(DictionaryActivity.this, e);
        }
    }

    public TextToSpeech getTextToSpeech() {
        return sTts;
    }

    @Override
    public void onInit(int status) {
        // Scans every installed locale. Among those whose language matches the package language,
        // each one the engine supports overwrites toLocale; English locales do the same for
        // fromLocale.
        if (status == TextToSpeech.SUCCESS) {
            try {

                Locale deflt = Locale.getDefault();

                Locale[] availableLocales = Locale.getAvailableLocales();

                int availability;

                boolean isFromLanguageDataMissing = false;

                boolean isToLanguageDataMissing = false;

                // keepSearchingToLocale and keepSearchingFromLocale stop further matching for the
                // target language and English once a locale supported down to its variant equals
                // the device default, so that locale is kept.
                boolean keepSearchingToLocale = true;

                boolean keepSearchingFromLocale = true;

                // Nepali falls back to Hindi voices
                String languageCode2 = languageCode;
                if ("ne".equals(languageCode)) {
                    languageCode2 = "hi";
                }
                for (int i = 0; i < availableLocales.length; i++) {

                    if (languageCode2.equalsIgnoreCase(availableLocales[i].getLanguage())) {

                        if (keepSearchingToLocale) {

                            availability = sTts.isLanguageAvailable(availableLocales[i]);

                            if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                                    || availability == TextToSpeech.LANG_AVAILABLE
                                    || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                // Each supported match overwrites the previous one, so without the
                                // default-locale stop the last supported locale in the array wins.
                                toLocale = availableLocales[i];
                                if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                                    if (deflt.equals(availableLocales[i])) {
                                        keepSearchingToLocale = false;
                                    }
                                }
                            } else if (availability == TextToSpeech.LANG_MISSING_DATA) {
                                isToLanguageDataMissing = true;
                            }
                        }
                    }

                    if ("en".equalsIgnoreCase(availableLocales[i].getLanguage())) {

                        if (keepSearchingFromLocale) {
                            try {
                                availability = sTts.isLanguageAvailable(availableLocales[i]);
                                if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                                        || availability == TextToSpeech.LANG_AVAILABLE
                                        || availability == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                    fromLocale = availableLocales[i];
                                    if (availability == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                                        if (deflt.equals(availableLocales[i])) {
                                            keepSearchingFromLocale = false;
                                        }
                                    }
                                } else if (availability == TextToSpeech.LANG_MISSING_DATA) {
                                    isFromLanguageDataMissing = true;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Missing data for either language calls installTTSData, which acts only on a
                // user-requested check.
                if (isFromLanguageDataMissing || isToLanguageDataMissing) {
                    installTTSData();
                }
                // A language counts as available when a locale was chosen or when its data is only
                // missing. For example, a language whose only locale reports missing data still
                // gives true.
                isToLanguageTTSAvailable = isToLanguageDataMissing || (toLocale != null);
                isFromLanguageTTSAvailable = isFromLanguageDataMissing || (fromLocale != null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The engine failed to start, so this takes the same installer path.
            installTTSData();
        }
    }

    /**
     * Does nothing unless the user asked for the check. Online, it opens the engine's install-data
     * screen; offline, it shows the alert that offers the wireless settings.
     */
    public void installTTSData() {
        try {
            if (!isTTSRequested) {
                return;
            }
            if (Utils.isDeviceOnline(this)) {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } else {
                showOfflineAlert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int request_code, AbstractViewController activity_view_controller) {
        // Records which controller asked, keyed by request code, then starts the activity with the
        // plain overload. The result comes back through the last branch of onActivityResult.
        avcs.put(request_code, activity_view_controller);
        super.startActivityForResult(intent, request_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For CHECK_TTS, a pass creates the engine with this activity as its init listener, and
        // any other result goes to installTTSData. The restore code is accepted and ignored. The
        // overlay code is rechecked after a delay. Any other code goes to its registered
        // controller or to super.
        if (requestCode == CHECK_TTS) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                try {
                    sTts = new TextToSpeech(this, this);
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
            } else {
                installTTSData();
            }
        } else if (requestCode == REQUEST_CODE_RESOLUTION_RESTORE) {

        } else if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION) {
            // After the user returns from the overlay settings, the permission is checked again
            // after 500 ms. If it is still missing, an alert offers OK, which reopens the
            // settings, or a second button that shows the initial message again. If it is granted,
            // the copy-to-search popup appears only on devices whose Build.MANUFACTURER matches
            // the string checked.
            mainView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Utils.shouldStartOverlayPermissionActivity(DictionaryActivity.this)) {
                            Utils.showAlertMessage(
                                    DictionaryActivity.this,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getString(R.string.request_draw_on_other_app_oreo) : getString(R.string.request_draw_on_other_app),
                                    getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            showOverlayPermissionPopupIfRequired();
                                        }
                                    },
                                    getString(R.string.settings),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            showInitialMessage(true);
                                        }
                                    });
                        } else {
                            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                                showPopupCopyToSearchAndFloatingIcon();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);

        } else {
            AbstractViewController activity_view_controller = avcs.get(requestCode);
            if (activity_view_controller != null) {
                activity_view_controller.onActivityResult(requestCode, resultCode, data);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void saveInitaiSettings(boolean isNotificationFloatingIconOnOff, boolean isFloatingIconOnOtherAppsOnOff, boolean fromSettings) {
        // Saves both icon choices with commit, applies them through
        // manageClipboardAndNotificationbar, then requests the overlay permission if needed. The
        // copy-to-search popup appears only when no settings screen opened, the API level is 28 or
        // lower, the copy scanner is on (default off, as Settings shows) and the manufacturer
        // matches.
        try {
            this.getSharedPreferences().edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", isNotificationFloatingIconOnOff).putBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", isFloatingIconOnOtherAppsOnOff).commit();
            Utils.manageClipboardAndNotificationbar(this);
            boolean isRequested = showOverlayPermissionPopupIfRequired();
            if (!isRequested && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if (getSharedPreferences().getBoolean("COPY_SCANNER_ON_OFF", false)) {
                    if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                        showPopupCopyToSearchAndFloatingIcon();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the overlay permission settings if necessary.
     *
     * @return true if the settings screen is opened otherwise false
     */
    public boolean showOverlayPermissionPopupIfRequired() {
        // Returns false until the initial message has been confirmed (popup id 5). After that, if
        // the floating icon is enabled and overlay permission is still needed, it opens the system
        // overlay screen for this package with CODE_DRAW_OVER_OTHER_APP_PERMISSION and returns
        // true.
        try {
            if (sharedPreferences.getInt("KEY_LAST_SHOWN_POPUP_MESSAGE_ID", 0) != 5) {
                return false;
            }
            if (Utils.isFloatingIconEnabled(getSharedPreferences())
                    && Utils.shouldStartOverlayPermissionActivity(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /**
     * Only stores the flag; keepScreenOn(boolean) is what changes the window.
     */
    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the window; only the add path catches exceptions.
     */
    public void keepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Shows a transparent dialog built from layout_popup_settings. The positive button closes it
     * and opens this app's details settings, and the negative button only closes it.
     */
    public void showPopupCopyToSearchAndFloatingIcon() {
        try {
            View popupSettingsView = Utils.getView(this, R.layout.layout_popup_settings);
            final Dialog dialogPopup = Utils.getTransparentDialog(this, popupSettingsView);
            Button button_positive = (Button) popupSettingsView.findViewById(R.id.button_positive);
            Button button_negative = (Button) popupSettingsView.findViewById(R.id.button_negative);

            button_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialogPopup.dismiss();
                        openAppDetailsSettings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            button_negative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialogPopup.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialogPopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openAppDetailsSettings() {
        try {
            Intent i = new Intent();
            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Typeface getToTypeface() {
        return toTypeface;
    }

    public Typeface getCondensedTypeface() {
        return condensedTypeface;
    }

    public float getEnglishFontSize() {
        return engFontSize;
    }

    public float getOtherFontSize() {
        return otherFontSize;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Passes the key through the string handler for display, or returns it unchanged when no
     * handler is set.
     */
    public String getFormattedString(String key) {
        if (stringHandler != null) {
            return stringHandler.formatToDisplay(key);
        }
        return key;
    }

    /**
     * Normalizes typed search input through the string handler, or returns it unchanged when no
     * handler is set.
     */
    public String formatInput(String term) {
        if (stringHandler != null) {
            return stringHandler.formatInput(term);
        }
        return term;
    }

    /**
     * Starts from text_size_2 and uses other dimensions for some suffixes: text_size_4 for .bn and
     * .ur, text_size_3 for .hi, .ar and .ps. The result is then multiplied by
     * KEY_FONT_FACTOR_BENGALI (default 1.0) for every language, so a 40 px base with a factor of
     * 1.25 gives 50 px.
     */
    public void initOtherFontSize() {
        try {
            otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_2);
            if (packageName.endsWith(".bn")) {
                otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_4);
            } else if (packageName.endsWith(".ur")) {
                otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_4);
            } else if (packageName.endsWith(".hi")) {
                otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_3);
            } else if (packageName.endsWith(".ar")) {
                otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_3);
            } else if (packageName.endsWith(".ps")) {
                otherFontSize = getResources().getDimensionPixelSize(R.dimen.text_size_3);
            }
            otherFontSize = getSharedPreferences().getFloat("KEY_FONT_FACTOR_BENGALI", 1.0f) * otherFontSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * text_size_2 multiplied by the stored English factor; the default of 1.0 keeps the dimension
     * unchanged.
     */
    public void initEngFontSize() {
        try {
            engFontSize = getSharedPreferences().getFloat("KEY_FONT_FACTOR_ENGLISH", 1.0f)
                    * getResources().getDimensionPixelSize(R.dimen.text_size_2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public DatabaseAccessor getDatabaseAccessor() {
        return databaseAccessor;
    }

    /**
     * Shows the first-run dialog with checkboxes for the notification-bar icon and, when the
     * constant default allows, the icon on other apps, both preset from preferences. Confirming
     * stores popup id 5, which unlocks showOverlayPermissionPopupIfRequired, and then saves the
     * choices, possibly after a warning.
     */
    public void showInitialMessage(final boolean fromSettings) {
        try {
            View infoMessageView = Utils.getView(this, R.layout.layout_info_message);
            final Dialog dialogPopup = Utils.getTransparentDialog(this, infoMessageView);
            Button button_positive = (Button) infoMessageView.findViewById(R.id.button_positive);
            final CheckBox check_box_show_icon_on_notification_bar = (CheckBox) infoMessageView.findViewById(R.id.check_box_show_icon_on_notification_bar);
            final CheckBox check_box_show_icon_on_other_apps = (CheckBox) infoMessageView.findViewById(R.id.check_box_show_icon_on_other_apps);
            TextView text_view_show_icon_on_other_apps = (TextView) infoMessageView.findViewById(R.id.text_view_show_icon_on_other_apps);
            check_box_show_icon_on_other_apps.setVisibility(Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS ? View.VISIBLE : View.GONE);
            text_view_show_icon_on_other_apps.setVisibility(Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS ? View.VISIBLE : View.GONE);
            check_box_show_icon_on_notification_bar.setVisibility(View.VISIBLE);
            check_box_show_icon_on_notification_bar.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));
            check_box_show_icon_on_other_apps.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS));

            button_positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        dialogPopup.dismiss();
                        sharedPreferences.edit().putInt("KEY_LAST_SHOWN_POPUP_MESSAGE_ID", 5).commit();
                        final boolean isFloatingIconOnNotificationBarOnOff = check_box_show_icon_on_notification_bar.isChecked();
                        final boolean isFloatingIconOnOtherAppOnOff = check_box_show_icon_on_other_apps.isChecked();
                        // Above API 28, with the other-apps icon unchecked and not opened from
                        // settings, a warning asks first. Yes turns the copy scanner off and keeps
                        // the choice, and No saves with the other-apps icon forced on.
                        if (!isFloatingIconOnOtherAppOnOff && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && !fromSettings) {
                            Utils.showAlertMessage(DictionaryActivity.this,
                                    getString(R.string.copy_to_search_will_not_work_10),
                                    getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.dismiss();
                                                getSharedPreferences().edit().putBoolean("COPY_SCANNER_ON_OFF", false).commit();
                                                saveInitaiSettings(isFloatingIconOnNotificationBarOnOff, isFloatingIconOnOtherAppOnOff, fromSettings);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {

                                                dialog.dismiss();
                                                saveInitaiSettings(isFloatingIconOnNotificationBarOnOff, true, fromSettings);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        } else if (!isFloatingIconOnNotificationBarOnOff && !isFloatingIconOnOtherAppOnOff && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && !fromSettings) {
                            Utils.showAlertMessage(DictionaryActivity.this, getString(R.string.copy_to_search_will_not_work),
                                    getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.dismiss();
                                                getSharedPreferences().edit().putBoolean("COPY_SCANNER_ON_OFF", false).commit();
                                                saveInitaiSettings(isFloatingIconOnNotificationBarOnOff, isFloatingIconOnOtherAppOnOff, fromSettings);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    },
                                    getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                dialog.dismiss();
                                                saveInitaiSettings(true, isFloatingIconOnOtherAppOnOff, fromSettings);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                            );
                        } else {
                            // No warning is needed, so the choices are saved as they are.
                            saveInitaiSettings(isFloatingIconOnNotificationBarOnOff, isFloatingIconOnOtherAppOnOff, fromSettings);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialogPopup.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMessage(String title, String message) {
        Utils.showAlertMessage(this, title, message);
    }

    public List<Integer> getAllPS_IDS() {
        return PS_IDS;
    }

    public List<String> getAllPS_VALUES() {
        return PS_VALUES;
    }

    /**
     * Returns null when the id is not in the mapping.
     */
    public String getForwordMappingValue(int key) {
        return IDSToPS.get(key);
    }

    /**
     * Callers must pass keys taken from PS_VALUES, since an unknown key returns null from PSToIDS
     * and unboxing that null to int throws NullPointerException.
     */
    public int getReverseMappingValue(String key) {
        return PSToIDS.get(key);
    }

    public boolean isHistoryChanged() {
        return isHistoryChanged;
    }

    public void setHistoryChanged(boolean isHistoryChanged) {
        this.isHistoryChanged = isHistoryChanged;
    }

    public boolean isEnableLinks() {
        return enableLinks;
    }

    public void setEnableLinks(boolean enableLinks) {
        this.enableLinks = enableLinks;
    }

    /**
     * Releases resources and finishes first, then starts the package's launch intent with
     * CLEAR_TOP. If the launch intent is null, the exception is only printed and the activity
     * stays finished.
     */
    public void restartApp() {
        try {
            forceFinish();
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(packageName);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows child 0 with the progress message hidden, then in the background closes and deletes
     * the database file, recreates it and its tables, and marks history as changed. Finally it
     * returns to child 1, broadcasts KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME to the managers and
     * re-enables exit.
     */
    public void resetDatabase() {
        new AsyncTask<String, String, String>() {
            @Override
            public void onPreExecute() {
                try {
                    mainViewAnimator.setDisplayedChild(0);
                    progressMessageView.setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
            }

            @Override
            public String doInBackground(String... params) {
                try {
                    if (databaseAccessor != null) {
                        databaseAccessor.closeDB();
                        databaseAccessor = null;
                    }
                    DatabaseHelper.deleteDatabaseFile(DictionaryActivity.this);

                    DatabaseHelper.manageDatabase(DictionaryActivity.this, false);
                    databaseAccessor = new DatabaseAccessor(DictionaryActivity.this);
                    databaseAccessor.createTablesAndPorcess();
                    setHistoryChanged(true);
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                try {
                    mainViewAnimator.setDisplayedChild(1);
                    sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                    isExitingOk = true;
                } catch (Exception e) {
                    LogUtils.log(DictionaryActivity.this, e);
                }
            }

        }.execute();
    }

    public boolean isBuiltInKeyboardAvailble() {
        return isBuiltInKeyboardAvailble;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            super.onCreateOptionsMenu(menu);
            getMenuInflater().inflate(R.menu.menu_main, menu);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toolbar menu items mirror the drawer. Tab items switch through onTabTapped directly,
        // without the interstitial the drawer shows, and check the matching drawer entry. The
        // other items open share, the store page, privacy or more apps. The method always returns
        // false.
        switch (item.getItemId()) {

            case R.id.mi_home:
                onTabTapped(0);
                navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);

                break;
            case R.id.mi_favorites:
                onTabTapped(1);
                navigationView.getMenu().findItem(R.id.nav_favorite).setChecked(true);
                break;
            case R.id.mi_history:
                onTabTapped(2);
                navigationView.getMenu().findItem(R.id.nav_history).setChecked(true);

                break;
            case R.id.mi_settings:
                onTabTapped(3);
                navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
                break;
            // Shares an invitation text ending with this package's store address through a
            // chooser.
            case R.id.mi_share:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/*");
                String shareMessage = "Perfect your english using DIctionary Application   . So Download now  https://play.google.com/store/apps/details?id="
                        + getPackageName();
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(intent, "Share App"));
                break;

            case R.id.mi_rate:
                // Opens this package's store page only when the device is online; offline it shows
                // a toast instead.
                if (Utils.isDeviceOnline(this)) {
                    try {
                        Uri markedUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, markedUri));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        Uri markedUri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                        startActivity(new Intent(Intent.ACTION_VIEW, markedUri));
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No Internet Available", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.mi_privacy:
                // Offline only triggers a warning toast; the privacy screen opens either way.
                if (!Utils.isDeviceOnline(this)) {
                    Toast.makeText(this,"No Internet Connection..",Toast.LENGTH_SHORT).show();
                }
                Intent myIntent = new Intent(getApplicationContext(),PrivacyPolicyActivity.class);
                startActivity(myIntent);
                break;

            // Offline only triggers a warning toast, then the store listing opens by URI. A toast
            // reports when no app can handle it.
            case R.id.mi_more:
                if(!Utils.isDeviceOnline(this)){
                    Toast.makeText(this, "No Internet Connection..", Toast.LENGTH_SHORT).show();
                }
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")));
                }
                catch (android.content.ActivityNotFoundException anfe) {Toast.makeText(this, "You don't have Google Play installed", Toast.LENGTH_LONG).show();}
                break;
        }
        return false;
    }

    public void shareText(String message) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(share, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current time under LAST_COPY_TIME with commit, then puts the message on the
     * clipboard as plain text with an empty label.
     */
    public void copyText(String message) throws Exception {
        getSharedPreferences().edit().putLong("LAST_COPY_TIME", System.currentTimeMillis()).commit();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", message);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * The adapter's rows map by position: 0 shares both as english:other, 1 shares the other
     * language, 2 shares English, and 3 to 5 copy in the same order. For example, row 3 copies the
     * word and its translation joined by a colon.
     */
    public void showShareOrCopyOption(final String english, final String otherLanguage) {


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setAdapter(new ShareCopyAdapter(this, english, otherLanguage),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                try {
                                    shareText(english + ":" + otherLanguage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 1:
                                try {
                                    shareText(otherLanguage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 2:
                                try {
                                    shareText(english);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 3:
                                try {
                                    copyText(english + ":" + otherLanguage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 4:
                                try {
                                    copyText(otherLanguage);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 5:
                                try {
                                    copyText(english);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;

                        }
                    }
                }).create();

        // CHOICE_MODE_NONE keeps the list from holding a selected row after a tap.
        alertDialog.getListView().setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        alertDialog.show();
    }

    public String getLanguageCode() {
        return languageCode;
    }

    // Show no network alert
    public void showOfflineAlert() {
        // Yes opens the wireless settings and No only closes the alert.
        Utils.showAlertMessage(DictionaryActivity.this, getString(R.string.go_online_request),
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                            DictionaryActivity.this.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
    }

    public int getAppStartCount() {
        return appStartCount;
    }

    public boolean isOnlineTTSEnabled() {
        return isOnlineTTSEnabled;
    }

    public boolean isShowAntonyms() {
        return showAntonyms;
    }

    public void setShowAntonyms(boolean showAntonyms) {
        this.showAntonyms = showAntonyms;
    }

    public boolean isShowExample() {
        return showExample;
    }

    public void setShowExample(boolean showExample) {
        this.showExample = showExample;
    }

    public boolean isShowDef() {
        return false;
    }

    public void setShowDef(boolean showDef) {
        this.showDef = showDef;
    }

    public boolean isWordAdded() {
        return isWordAdded;
    }

    /**
     * Persists the flag, then rereads the suggestion flag using the new value as its default, so
     * that flag follows wordAdded unless the user stored an explicit choice.
     */
    public void setWordAdded(boolean wordAdded) {
        try {
            isWordAdded = wordAdded;
            sharedPreferences.edit().putBoolean("KEY_IS_WORD_ADDED", isWordAdded).commit();
            showAddedWordInWordSuggestion = sharedPreferences.getBoolean("KEY_SHOW_ADDED_WORDS_IN_SUGGESTION", isWordAdded);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShowAddedWordInWordSuggestion() {
        return showAddedWordInWordSuggestion;
    }

    public void setShowAddedWordInWordSuggestion(boolean showAddedWordInWordSuggestion) {
        this.showAddedWordInWordSuggestion = showAddedWordInWordSuggestion;
    }

    public boolean isShowPhoneticsSymbol() {
        return showPhoneticsSymbol;
    }

    public boolean isShowBuiltinKeyboardPopup() {
        return showBuiltinKeyboardPopup;
    }

    public void setShowBuiltinKeyboardPopup(boolean showBuiltinKeyboardPopup) {
        try {
            // Updates the field and writes it synchronously with commit.
            this.showBuiltinKeyboardPopup = showBuiltinKeyboardPopup;
            sharedPreferences.edit().putBoolean("KEY_SHOW_BUILTIN_KEYBOARD", this.showBuiltinKeyboardPopup).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getSelectedKeyboardIndex() {
        return selectedKeyboardIndex;
    }

    public void setSelectedKeyboardIndex(int selectedKeyboardIndex) {
        try {
            // Updates the field and writes it synchronously with commit; onCreate reads the same
            // key with a default of 2.
            this.selectedKeyboardIndex = selectedKeyboardIndex;
            sharedPreferences.edit().putInt("KEY_SELECTED_KEYBOARD_INDEX", this.selectedKeyboardIndex).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
         // Returns true at once so the item shows as selected, while the tab switch and the drawer
         // close wait until the interstitial ends or is skipped.
         showInterstitial(new OnShowAdCompleteListener(){
             @Override
             public void onShowAdComplete(boolean success){
                 int id = item.getItemId();

                 if (id == R.id.nav_home) {
                     onTabTapped(0);
                 } else if (id == R.id.nav_favorite) {
                     onTabTapped(1);
                 } else if (id == R.id.nav_history) {
                     onTabTapped(2);
                 } else if (id == R.id.nav_settings) {
                     onTabTapped(3);
                 }
                 drawer.closeDrawer(GravityCompat.START);

             }
         });
        return true;
    }

    @Override
    public void onPause() {
        // When the activity goes to the background with the floating icon enabled and overlay
        // permission granted, this starts FloatingViewAndClipboardService unless it is already
        // running. onResume stops it, so the service runs only while the activity is not in front.
        try {
            if (isFloatingIconEnabled) {
                if (!Utils.shouldStartOverlayPermissionActivity(this) && !Utils.isServiceRunning(this, FloatingViewAndClipboardService.class)) {
                    startService(new Intent(this, FloatingViewAndClipboardService.class));
                }
            }
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            if (isFloatingIconEnabled) {
                if (!Utils.shouldStartOverlayPermissionActivity(this) && Utils.isServiceRunning(this, FloatingViewAndClipboardService.class)) {
                    stopService(new Intent(this, FloatingViewAndClipboardService.class));
                }
            }
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showHome() {
        try {
            // Sets isDontPopupKeyboardRequestPending before switching to tab 0, and the flag stays
            // set until celarDontPopupKeyboardRequest clears it.
            isDontPopupKeyboardRequestPending = true;
            onTabTapped(0);
            navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDontPopupKeyboardRequestPending() {
        return isDontPopupKeyboardRequestPending;
    }

    public void celarDontPopupKeyboardRequest() {
        isDontPopupKeyboardRequestPending = false;
    }

    /**
     * Maps a background index to a style number: 0 gives 1, 3 and 6 give 7, 4 gives 8, 5 gives 0,
     * and any other index gives 4, so an index of 2 gives 4.
     */
    public static int getThemeStyle(int backgroundIndex) {
        switch (backgroundIndex) {
            case 0:
                return 1;
            case 3:
            case 6:
                return 7;
            case 4:
                return 8;
            case 5:
                return 0;
        }
        return 4;
    }
}
