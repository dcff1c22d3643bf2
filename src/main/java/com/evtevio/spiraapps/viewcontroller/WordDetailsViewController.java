/*
 * Runs the dictionary's word-details screen. The user enters a word in an autocomplete field, and
 * the controller looks it up in English or in the other language, then fills the meaning views,
 * the expandable detail list and the study-plan button. The lookup direction is held in
 * isEnglishMode. It comes either from the sliding drawer's position or, when auto-detect is on,
 * from whether the text contains a Latin letter. Search, suggestion clicks, speech, links,
 * broadcasts and undo/redo all end in process, which queries on an AsyncTask and renders on the UI
 * thread. The one-shot hideAutoCompletePopUp flag and syncKeyboard keep suggestions and keyboards
 * in step with programmatic text changes.
 */
package com.evtevio.spiraapps.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.adapters.AutoCompleteAdapter;
import com.evtevio.spiraapps.adapters.WordDetailsExpandableListAdapter;
import com.evtevio.spiraapps.custom.keyboard.CustomKeyboard;
import com.evtevio.spiraapps.custom.keyboard.LatinKeyboardView;
import com.evtevio.spiraapps.items.ListItemBean;
import com.evtevio.spiraapps.items.UndoRedoManager;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;
import com.evtevio.spiraapps.tab.AbstractViewController;
import com.evtevio.spiraapps.tts.TTSUtils;
import com.evtevio.spiraapps.ui.ClearableAutoCompleteTextView;
import com.evtevio.spiraapps.ui.SlidingDrawer;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.LogUtils;
import com.evtevio.spiraapps.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class WordDetailsViewController extends AbstractViewController {
    /**
     * find() succeeds if any single A–Z or a–z letter appears anywhere in the text. For example,
     * "apple" and "x1" count as English, while text with no ASCII letter counts as the other
     * language. This is the whole auto-detect rule used before each lookup, and onActivityResult
     * also uses it to decide whether to initial-cap speech input.
     */
    public static final Pattern pEng = Pattern.compile("[A-Za-z]");
    /**
     * Broadcast key whose value is the word to show; broadcastMessageReceived passes it to
     * translateAndShow with addToUndo true.
     */
    public static final String BROADCAST_SEARCH_KEY = "BROADCAST_SEARCH_KEY";
    /**
     * Broadcast key that makes broadcastMessageReceived call syncKeyboard; the value is ignored.
     */
    public static final String SYNC_KEYBOARD = "SYNC_KEYBOARD";
    /**
     * One-shot guard that code sets to true just before calling setText on inputField. The
     * resulting onTextChanged reaches handleTextChange, which then skips building suggestions and
     * resets the flag to false. The reset only happens through handleTextChange, which runs only
     * while auto search is on. Setting text without raising the flag rebuilds suggestions for that
     * text.
     */
    public boolean hideAutoCompletePopUp;
    /**
     * Only the English-mode rendering in process assigns inputText, outputText and phoneticsText.
     * The share button reads inputText and outputText, and the speak-other button reads
     * outputText.
     */
    public String inputText;
    public String outputText;
    public String phoneticsText;
    /**
     * Holds the sequence of looked-up words for the previous/next buttons. process inserts into it
     * when addToUndo is true, and addRemoveFromStudyPlan inserts into it whenever the text is
     * non-empty.
     */
    public UndoRedoManager undoRedoManager;
    /**
     * Lookup direction: true means the input is treated as English. It is read at call time by
     * process and addRemoveFromStudyPlan to pick a branch, so each user-triggered handler
     * recomputes it from the text or the drawer before calling them.
     */
    public boolean isEnglishMode;
    /**
     * Both labels are loaded from string resources in init and assigned inside the study-plan
     * tasks.
     */
    public String addToStudyPlan;
    public String removeFromStudyPlan;
    public ImageView addToStudyPlanButton;
    public ImageView pronunceButton;
    public View shareButton;
    public View speakOtherButton;
    /**
     * The drawer's displayed child is the manual language switch: child 0 means English input and
     * child 1 the other language. Its open and close listeners, set in
     * handleLanguageButtonVisibility, also switch the built-in keyboard on and off.
     */
    public SlidingDrawer switchViewAnimator;
    /**
     * process switches between these two containers: English results go in the first, and
     * other-language and multi-word results go in the second.
     */
    public View meaningContainerEng;
    public View meaningContainerOther;
    /**
     * Tells whether the custom keyboard is registered on inputField. It starts false, and becomes
     * true when the drawer opens or the user picks the built-in keyboard in the popup.
     * syncKeyboard shows the custom keyboard only when this and isBuiltinKeyboardButtonVisible are
     * both true.
     */
    public boolean isBuiltInKeyboardEnabled;
    /**
     * Mirrors the KEY_BUILT_IN_KEYBOARD_ON_OFF preference (default true) and is refreshed by
     * handleLanguageButtonVisibility.
     */
    public boolean isBuiltinKeyboardButtonVisible;
    private View rootView;
    private ViewAnimator mainViewAnimator;
    public TextView tvSwitch1;
    private TextView tvSwitch2;
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult.
     */
    private static final int START_SPEECH_TO_TEXT = 2124;
    private View speetToTextButton;
    private View ocrButton;
    /**
     * Mirrors KEY_AUTO_SEARCH_ON_OFF (default true). While it is false, typing builds no
     * suggestions and only disables the study-plan button.
     */
    public boolean isAutoSearchEnable;
    private ExpandableListView elv = null;
    public DictionaryActivity dictionaryActivity;
    public WordDetailsExpandableListAdapter mAdapter;
    /**
     * Both font sizes are in pixels and are always applied with COMPLEX_UNIT_PX. They are set in
     * the constructor and refreshed by handleFontSizeChanged.
     */
    private float englishTextSize = 0;
    public ClearableAutoCompleteTextView inputField = null;
    /**
     * Backing list handed to mAdapter in the constructor, so it is changed in place and then
     * followed by notifyDataSetChanged. Assigning a new list would leave the adapter showing the
     * old one. Every change to it here happens in onPreExecute or onProgressUpdate, which both run
     * on the UI thread.
     */
    public final List<ListItemBean> listItemBeans = new ArrayList<ListItemBean>();
    private Typeface toTypeface;
    private int otherLanguageGravity = Gravity.LEFT;
    private float otherTextSize = 0;
    public TextView outputField = null;
    public TextView phoneticsField = null;
    public TextView topTextView;
    public TextView bottomTextView;
    private LinearLayout loutSearch;
    private LinearLayout loutPronounce;
    private LinearLayout loutFav;
    private LinearLayout loutNext;
    private LinearLayout loutPreview;
    /**
     * Text after the last dot of the package name, set in init. For example, "a.b.c" gives "c".
     */
    private String packageNameSuffix;
    /**
     * Scratch list for English suggestions. handleTextChange clears it on every edit and passes it
     * to searchEnglishWords, and the common tail of handleTextChange builds its adapter from this
     * list.
     */
    private List<String> words = new ArrayList<String>();

    /**
     * process and addRemoveFromStudyPlan push each non-empty looked-up word here.
     */
    public Stack<String> wordStack;
    /**
     * Forced to false when the activity reports a charset similar to English, since the
     * Latin-letter test could not separate the two languages. Otherwise it follows
     * KEY_AUTO_DETECT_LANGUAGE_ON_OFF (default true).
     */
    public boolean isAutoDetectLanguage;

    /**
     * Created only when the activity reports a built-in keyboard, so it stays null otherwise. Most
     * uses check for null first.
     */
    public CustomKeyboard customKeyboard;

    /**
     * Registered late in init. It fires for every edit, including setText calls made by this
     * class, which is why hideAutoCompletePopUp exists.
     */
    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // With auto search off, any edit greys out and disables the study-plan button. It
                // stays that way until a later lookup or study-plan toggle enables it again.
                if (isAutoSearchEnable) {
                    handleTextChange();
                } else {
                    addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                    addToStudyPlanButton.setEnabled(false);
                }
            } catch (Exception e) {
                LogUtils.log(dictionaryActivity, e);
            }
        }
    };
    /**
     * Maps a displayed other-language suggestion to the stored database word it stands for.
     * handleTextChange fills it, and onItemClick reads it to put the stored form back into the
     * field. The study-plan, pronounce, editor-action and item-click handlers clear it so entries
     * from old suggestion lists do not linger.
     */
    public Map<String, String> wordMapping = new HashMap<String, String>();

    /**
     * Copies typeface, gravity and font sizes from the activity once; later font changes arrive
     * through handleFontSizeChanged. init must run last because it reads these fields. Any
     * exception is logged and swallowed, which can leave the controller only partly set up.
     */
    public WordDetailsViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.word_details);
        try {
            dictionaryActivity = (DictionaryActivity) getActivity();
            rootView = getView();
            mAdapter = new WordDetailsExpandableListAdapter(dictionaryActivity, listItemBeans, this);
            undoRedoManager = new UndoRedoManager();
            wordStack = new Stack<String>();
            toTypeface = dictionaryActivity.getToTypeface();
            otherLanguageGravity = dictionaryActivity.getGravity();
            englishTextSize = dictionaryActivity.getEnglishFontSize();
            otherTextSize = dictionaryActivity.getOtherFontSize();
            if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
                // The keyboard view lives in the activity's layout, not in this controller's
                // rootView.
                customKeyboard = new CustomKeyboard(dictionaryActivity, (LatinKeyboardView) dictionaryActivity.findViewById(R.id.keyboardview));
            }
            // Because this is false when init runs, init never registers the custom keyboard
            // during construction.
            isBuiltInKeyboardEnabled = false;
            init();
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    @Override
    public void broadcastMessageReceived(String key, String value) {
        try {
            if (BROADCAST_SEARCH_KEY.equals(key)) {
                // The broadcast value is the word itself, and it is recorded for undo.
                translateAndShow(value, true);
            } else if (SYNC_KEYBOARD.equals(key)) {
                syncKeyboard();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Shows and looks up word, typically from a broadcast or history. The database decides the
     * mode, and the current mode is kept when the word is found in neither language.
     * hideAutoCompletePopUp is set first so that the setText below does not open suggestions.
     */
    public void translateAndShow(String word, boolean addToUndo) throws Exception {
        if (inputField != null) {
            hideAutoCompletePopUp = true;
            // Trimmed before the database checks so that surrounding spaces do not change the
            // language decision.
            word = word.trim();
            if (dictionaryActivity.getDatabaseAccessor().isEnglishWord(word)) {
                switchViewAnimator.setDisplayedChild(0);
                isEnglishMode = true;
            } else if (dictionaryActivity.getDatabaseAccessor().isOtherWord(word)) {
                switchViewAnimator.setDisplayedChild(1);
                isEnglishMode = false;
            }
            // Re-applies the drawer position from isEnglishMode, so drawer and mode agree
            // whichever branch above ran.
            switchViewAnimator.setDisplayedChild(isEnglishMode ? 0 : 1);
            if (isEnglishMode) {
                // English words are shown initial-capped; other-language words are shown exactly
                // as given.
                inputField.setText(Utils.initCap(word));
            } else {
                inputField.setText(word);
            }
            inputField.setSelection(inputField.length());
            // selectFirstWord is false, so a miss here produces no "no word found" toast.
            process(word, false, addToUndo);
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // A pending "don't pop up keyboard" request is used up once: this resume leaves the
            // keyboards alone, and later resumes sync again.
            if (dictionaryActivity.isDontPopupKeyboardRequestPending()) {
                dictionaryActivity.celarDontPopupKeyboardRequest();
            } else {
                syncKeyboard();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Keyboard decision table. Non-empty text hides both keyboards and shows OCR. Empty text shows
     * the custom keyboard, hides the system one and hides OCR, but only when both built-in flags
     * are true. Otherwise it shows the system keyboard, hides the custom one and shows OCR. OCR
     * visibility changes only when customKeyboard exists. Focus is requested first so the keyboard
     * attaches to inputField.
     */
    public void syncKeyboard() {
        try {
            inputField.requestFocus();
            if (inputField.getText().length() > 0) {
                Utils.hideKeyboard(getActivity());
                if (customKeyboard != null) {
                    customKeyboard.hideCustomKeyboard();
                    dictionaryActivity.showOCR();
                }
            } else {
                if (isBuiltInKeyboardEnabled && isBuiltinKeyboardButtonVisible) {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.showCustomKeyboard(inputField);
                        dictionaryActivity.hideOCR();
                    }
                } else {
                    Utils.showKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                        dictionaryActivity.showOCR();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes a visible custom keyboard and consumes the event; only a second press
        // reaches the parent handler.
        if (customKeyboard != null && customKeyboard.isCustomKeyboardVisible()) {
            customKeyboard.hideCustomKeyboard();
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Rebuilds the autocomplete suggestions for the current text. Empty text clears every result
     * view. Programmatic text (hideAutoCompletePopUp true) skips the search. Otherwise the
     * language is chosen from auto-detect or the drawer, and English or other-language suggestions
     * are loaded. Errors are logged, not thrown.
     */
    public void handleTextChange() {
        try {
            // The words field is reset first, so the common tail at the end never shows
            // suggestions from an earlier edit.
            words.clear();
            String text = inputField.getText().toString();
            // Clearing the field wipes the translation, phonetics, top and bottom texts and the
            // detail list, hides share and speak, and disables the study-plan button. It then
            // falls through to the common tail, which installs an adapter over the just-cleared
            // words list.
            if (text.length() == 0) {
                outputField.setText("");
                phoneticsField.setText("");
                topTextView.setText("");
                bottomTextView.setText("");
                shareButton.setVisibility(View.INVISIBLE);
                speakOtherButton.setVisibility(View.INVISIBLE);
                listItemBeans.clear();
                addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                addToStudyPlanButton.setEnabled(false);
                mAdapter.notifyDataSetChanged();
            } else if (!hideAutoCompletePopUp) {
                boolean isEngInputField = false;
                if (isAutoDetectLanguage) {
                    // Auto-detect example: "tree" contains a Latin letter and searches English,
                    // while text with no A–Z letters searches the other language. isEnglishMode is
                    // updated as a side effect.
                    isEngInputField = pEng.matcher(text).find();
                    isEnglishMode = isEngInputField;
                } else {
                    isEngInputField = (switchViewAnimator.getDisplayedChild() == 0);
                    isEnglishMode = isEngInputField;
                }
                if (isEngInputField) {
                    // The suggestion count and the include-added-words option both come from
                    // activity settings.
                    List<String> searchList = dictionaryActivity.getDatabaseAccessor().searchEnglishWords(text, dictionaryActivity.getNumberOfWordsInSuggestion(), words, dictionaryActivity.isShowAddedWordInWordSuggestion());
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(dictionaryActivity, android.R.layout.simple_dropdown_item_1line, searchList);
                    inputField.setAdapter(adapter);
                    AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, searchList, true);
                    inputField.setAdapter(adapter1);
                } else {
                    // formatInput may turn the typed text into a different stored spelling. When
                    // it leaves the text unchanged, one search form is used; otherwise both the
                    // typed and the formatted forms are passed to the search.
                    String formattedString = dictionaryActivity.formatInput(text);
                    List<String> searchList;
                    if (text.equals(formattedString)) {
                        searchList = dictionaryActivity.getDatabaseAccessor().searchOtherWords(text, dictionaryActivity.getNumberOfWordsInSuggestion(), dictionaryActivity.isShowAddedWordInWordSuggestion());

                        List<String> words = new ArrayList<String>();
                        List<String> forWordsMapping = new ArrayList<String>();
                        int length = searchList.size();

                        for (int i = 0; i < length; i++) {
                            String string = searchList.get(i);
                            forWordsMapping.add(string);
                            // A result that does not start with the typed text is shown as the
                            // typed prefix plus the result's remainder after the formatted prefix.
                            // For example, with text "ab", formattedString "aB" and result "aBcd",
                            // subStr is "cd", the display is "abcd", and "abcd" maps to "aBcd".
                            if (!string.startsWith(text)) {
                                String subStr = string.substring(formattedString.length());
                                String match = text + subStr;
                                words.add(match);
                                wordMapping.put(match, string);
                            }
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dictionaryActivity, android.R.layout.simple_dropdown_item_1line, searchList);
                        inputField.setAdapter(adapter);
                        AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, forWordsMapping, false);
                        inputField.setAdapter(adapter1);
                        hideAutoCompletePopUp = false;
                    } else {
                        // The two-argument search receives both the raw text and its formatted
                        // form.
                        searchList = dictionaryActivity.getDatabaseAccessor().searchOtherWords(text, formattedString, dictionaryActivity.getNumberOfWordsInSuggestion(), dictionaryActivity.isShowAddedWordInWordSuggestion());

                        List<String> words = new ArrayList<String>();
                        List<String> forWordsMapping = new ArrayList<String>();
                        int length = searchList.size();

                        for (int i = 0; i < length; i++) {
                            String string = searchList.get(i);
                            forWordsMapping.add(string);
                            if (!string.startsWith(text)) {
                                String subStr = string.substring(formattedString.length());
                                String match = text + subStr;
                                words.add(match);
                                wordMapping.put(match, string);
                            }
                            Log.e("sxdfsdfsdf", "handleTextChange: " + searchList);
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(dictionaryActivity, android.R.layout.simple_dropdown_item_1line, searchList);
                        inputField.setAdapter(adapter);
                        AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, forWordsMapping, false);
                        inputField.setAdapter(adapter1);
                        hideAutoCompletePopUp = false;
                    }

                    // Final other-language list, set after the adapters above so it is the one
                    // left in place. Every result is included: ones starting with the typed text
                    // are shown as they are, and others are rewritten as above. Every shown form
                    // is mapped in wordMapping, so onItemClick can always find the stored word.
                    List<String> words = new ArrayList<String>();
                    List<String> forWordsMapping = new ArrayList<String>();
                    int length = searchList.size();

                    for (int i = 0; i < length; i++) {
                        String string = searchList.get(i);
                        forWordsMapping.add(string);
                        String match = string;
                        if (!string.startsWith(text)) {
                            // substring assumes each result is at least as long as
                            // formattedString; a shorter result throws and ends the method through
                            // the catch below.
                            String subStr = string.substring(formattedString.length());
                            match = text + subStr;
                        }
                        words.add(match);
                        wordMapping.put(match, string);
                    }
                    AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, forWordsMapping, false);
                    inputField.setAdapter(adapter1);
                    hideAutoCompletePopUp = false;
                    // Returning here skips the common tail, so the other-language adapter built
                    // just above stays in place.
                    return;
                }
            }
            // Reached after the empty-text case, the English case and the skipped (programmatic)
            // case. It clears the one-shot flag and installs an adapter built from the words
            // field.
            hideAutoCompletePopUp = false;
            AutoCompleteAdapter adapter = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, true);
            inputField.setAdapter(adapter);
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Finds all views, applies fonts and sizes, sets the initial button states, and attaches every
     * listener. The text watcher is added only after the views it touches have been found, because
     * any later edit calls into them.
     */
    private void init() throws Exception {
        hideAutoCompletePopUp = false;
        isEnglishMode = true;
        addToStudyPlan = getString(R.string.add_to_study_plan);
        removeFromStudyPlan = getString(R.string.remove_from_study_plan);
        mainViewAnimator = (ViewAnimator) rootView.findViewById(R.id.main_view_flipper);
        elv = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view);
        meaningContainerEng = rootView.findViewById(R.id.meaning_container_english);
        meaningContainerOther = rootView.findViewById(R.id.meaning_container_other);
        switchViewAnimator = ((SlidingDrawer) rootView.findViewById(R.id.sliding_drawer));
        tvSwitch1 = (TextView) rootView.findViewById(R.id.tv_switch_1);
        tvSwitch2 = (TextView) rootView.findViewById(R.id.tv_switch_2);
        shareButton = rootView.findViewById(R.id.button_share);
        speakOtherButton = rootView.findViewById(R.id.button_speak_other);
        topTextView = (TextView) rootView.findViewById(R.id.top_view);
        bottomTextView = (TextView) rootView.findViewById(R.id.bottom_view);

        // Default true, matching the refresh in onSharedPreferenceChanged.
        isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);

        inputField = (ClearableAutoCompleteTextView) rootView.findViewById(R.id.input_text_view);
        inputField.setHint(String.format(getString(R.string.enter_word_here), String.format("'EN'/'GR'", dictionaryActivity.getLanguageCode().toUpperCase(Locale.ENGLISH))));

        // setting font to text view
        if (!Arrays.asList(Constants.TO_FONT_IN_SEARCH_FIELD).contains(dictionaryActivity.getLanguageCode())) {
            inputField.setTypeface(Typeface.DEFAULT);
        } else {
            if (dictionaryActivity.isUseDefaultFontForOtherLanguage() || "bn".equals(dictionaryActivity.getLanguageCode())) {
                inputField.setTypeface(Typeface.DEFAULT);
            } else {
                inputField.setTypeface(dictionaryActivity.getToTypeface());
            }
        }

        // The input always uses the English size, whichever language is typed.
        inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
        // A threshold of 1 opens suggestions after the first character; the field stays
        // single-line.
        inputField.setThreshold(1);
        inputField.setMaxLines(1);

        if (isBuiltInKeyboardEnabled) {
            customKeyboard.registerEditText(inputField);
        }

        topTextView.setTypeface(toTypeface);
        topTextView.setGravity(otherLanguageGravity);
        topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
        // Extra line spacing for packages ending in .bn is 0.4 of the paint's text size; for
        // example, 40 px text gets 16 px extra spacing. Packages ending in .my get top and bottom
        // padding of 0.48 of the text size, cast to int; for example, 45 px gives 21.6, which
        // truncates to 21.
        if (dictionaryActivity.getPackageName().endsWith(".bn")) {
            topTextView.setLineSpacing(topTextView.getPaint().getTextSize() * 0.4f, 1f);
        } else if (dictionaryActivity.getPackageName().endsWith(".my")) {
            int paddingVal = (int) (topTextView.getTextSize() * 0.48f);
            topTextView.setPadding(0, paddingVal, 0, paddingVal);
        }

        bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);

        speetToTextButton = rootView.findViewById(R.id.button_speech_to_text);
        ocrButton = rootView.findViewById(R.id.button_ocr);
        // The OCR button is handed to the activity so that its showOCR and hideOCR calls (used by
        // syncKeyboard) can toggle it.
        dictionaryActivity.setOcrButton(ocrButton);
        loutPreview = (LinearLayout) rootView.findViewById(R.id.loutPreview);
        addToStudyPlanButton = (ImageView) rootView.findViewById(R.id.button_add_to_studyplan);
        loutFav = (LinearLayout) rootView.findViewById(R.id.loutFav);
        loutPronounce = (LinearLayout) rootView.findViewById(R.id.loutPronounce);
        pronunceButton = (ImageView) rootView.findViewById(R.id.button_pronunce);
        loutSearch = (LinearLayout) rootView.findViewById(R.id.loutSearch);
        loutNext = (LinearLayout) rootView.findViewById(R.id.loutNext);

        outputField = (TextView) rootView.findViewById(R.id.output_view);
        outputField.setTypeface(toTypeface);
        outputField.setGravity(otherLanguageGravity);
        outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);

        phoneticsField = (TextView) rootView.findViewById(R.id.phonetics_view);
        phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);

        String packageName = getActivity().getPackageName();
        int i = packageName.lastIndexOf('.');
        // lastIndexOf returns -1 when there is no dot, so the suffix is then the whole package
        // name.
        packageNameSuffix = packageName.substring(i + 1);
        if (packageName.endsWith(".bn")) {
            outputField.setLineSpacing(outputField.getPaint().getTextSize() * 0.4f, 1f);
        } else if (packageName.endsWith(".my")) {
            int paddingVal = (int) (outputField.getTextSize() * 0.48f);
            outputField.setPadding(0, paddingVal, 0, paddingVal);
        }

        // The study-plan button starts disabled and greyed; only a successful lookup or toggle
        // enables it.
        addToStudyPlanButton.setEnabled(false);
        addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));

        mainViewAnimator.setDisplayedChild(1);
        // Reads the keyboard and auto-detect preferences and installs the drawer listeners before
        // any user input can arrive.
        handleLanguageButtonVisibility();

        // Speaks the translation (outputText), not the typed word. Local target-language speech is
        // tried first. Otherwise, if TTSUtils reports online support for the language, the user is
        // asked to enable online TTS when it is off, or playback starts when online and an offline
        // alert shows when not. With neither available, the click does nothing.
        speakOtherButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Nothing is spoken before an English-mode lookup has filled outputText.
                if (outputText != null && outputText.length() > 0) {
                    if (dictionaryActivity.isToLanguageTTSAvailable()) {
                        dictionaryActivity.speak(outputText, false);
                    } else {
                        if (TTSUtils.isGoogleTTSAvailabe(dictionaryActivity.getLanguageCode())) {
                            if (!dictionaryActivity.isOnlineTTSEnabled()) {
                                Utils.showAlertMessage(dictionaryActivity, getString(R.string.enable_online_tts), getString(R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {
                                                try {
                                                    // Agreeing to the online-TTS prompt enables online
                                                    // TTS, and this click plays immediately if the
                                                    // device is online.
                                                    getSharedPreferences().edit().putBoolean("KEY_ENABLE_ONLINE_TTS", true).commit();
                                                    if (Utils.isDeviceOnline(dictionaryActivity)) {
                                                        TTSUtils.playBack(dictionaryActivity.getLanguageCode(), outputText, dictionaryActivity, speakOtherButton);
                                                    } else {
                                                        dictionaryActivity.showOfflineAlert();
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                        }, getString(R.string.no),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                // Declining stores false, so online playback stays
                                                // off.
                                                getSharedPreferences().edit().putBoolean("KEY_ENABLE_ONLINE_TTS", false).commit();
                                            }
                                        }
                                );
                            } else {
                                if (Utils.isDeviceOnline(dictionaryActivity)) {
                                    TTSUtils.playBack(dictionaryActivity.getLanguageCode(), outputText, dictionaryActivity, speakOtherButton);
                                } else {
                                    dictionaryActivity.showOfflineAlert();
                                }
                            }
                        }
                    }
                }
            }
        });

        // Toggles the typed word in the study plan. The mode is recomputed from the current text
        // first because addRemoveFromStudyPlan picks the English or other table from
        // isEnglishMode. Both keyboards are hidden first.
        loutFav.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                    }
                    String text = inputField.getText().toString();
                    if (text.length() > 0) {
                        if (isAutoDetectLanguage) {
                            isEnglishMode = pEng.matcher(text).find();
                        } else {
                            isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                        }
                        // Passing true means a word that is not in the dictionary disables the
                        // button and shows a "no word found" toast.
                        addRemoveFromStudyPlan(text, true);
                    } else {
                        addToStudyPlanButton.setEnabled(false);
                        addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                        Toast.makeText(getActivity(), getString(R.string.message_no_text_to_add_to_study_plan), Toast.LENGTH_SHORT).show();
                    }
                    wordMapping.clear();
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        // Pronounces the typed word. English uses local from-language speech, then online "en"
        // playback when online TTS is enabled and the device is online, and otherwise still calls
        // speak. The other language follows the same local, prompt, online and offline order as
        // the speak-other button, but adds a toast when no engine exists.
        loutPronounce.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                    }

                    String text = inputField.getText().toString();
                    if (text.length() > 0) {
                        if (isAutoDetectLanguage) {
                            isEnglishMode = pEng.matcher(text).find();
                        } else {
                            isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                        }

                        if (isEnglishMode) {
                            if (dictionaryActivity.isFromLanguageTTSAvailable()) {
                                dictionaryActivity.speak(text, isEnglishMode);
                            } else {
                                if (dictionaryActivity.isOnlineTTSEnabled() && Utils.isDeviceOnline(dictionaryActivity)) {
                                    TTSUtils.playBack("en", text, dictionaryActivity, pronunceButton);
                                } else {
                                    dictionaryActivity.speak(text, isEnglishMode);
                                }
                            }
                        } else {
                            if (dictionaryActivity.isToLanguageTTSAvailable()) {
                                dictionaryActivity.speak(text, isEnglishMode);
                            } else {
                                if (TTSUtils.isGoogleTTSAvailabe(dictionaryActivity.getLanguageCode())) {
                                    if (!dictionaryActivity.isOnlineTTSEnabled()) {
                                        // Copied into a final local so the anonymous dialog
                                        // listener can capture it.
                                        final String word = text;
                                        Utils.showAlertMessage(dictionaryActivity, getString(R.string.enable_online_tts), getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0,
                                                                        int arg1) {
                                                        try {
                                                            getSharedPreferences().edit().putBoolean("KEY_ENABLE_ONLINE_TTS", true).commit();
                                                            if (Utils.isDeviceOnline(dictionaryActivity)) {
                                                                TTSUtils.playBack(dictionaryActivity.getLanguageCode(), word, dictionaryActivity, pronunceButton);
                                                            } else {
                                                                dictionaryActivity.showOfflineAlert();
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }, getString(R.string.no),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        getSharedPreferences().edit().putBoolean("KEY_ENABLE_ONLINE_TTS", false).commit();
                                                    }
                                                }
                                        );
                                    } else {
                                        if (Utils.isDeviceOnline(dictionaryActivity)) {
                                            TTSUtils.playBack(dictionaryActivity.getLanguageCode(), text, dictionaryActivity, pronunceButton);
                                        } else {
                                            dictionaryActivity.showOfflineAlert();
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), String.format(getString(R.string.text_to_speech_engine_for_this_language_not_found_on_your_device), getString(R.string.language_name)), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.message_no_text_to_pronounce), Toast.LENGTH_SHORT).show();
                    }
                    wordMapping.clear();
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        // Next: takes a redo entry. If that entry equals the current text, ignoring case, it
        // redoes once more so the click actually moves. The word is shown with addToUndo false, so
        // moving through history does not record new entries. A null result shows the not-found
        // toast.
        loutNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    String key = undoRedoManager.redo();
                    // equalsIgnoreCase(null) is false, so a null key goes straight to the toast
                    // branch.
                    if (inputField.getText().toString().equalsIgnoreCase(key)) {
                        key = undoRedoManager.redo();
                    }
                    if (key != null) {
                        translateAndShow(key, false);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        // Previous: takes an undo entry. If that entry is the word already shown, peek supplies
        // the entry to show instead, and it is displayed without recording.
        loutPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String key = undoRedoManager.undo();
                    if (inputField.getText().toString().equalsIgnoreCase(key)) {
                        key = undoRedoManager.peek();
                    }
                    if (key != null) {
                        translateAndShow(key, false);
                    } else {
                        Utils.showToast(getActivity(), getString(R.string.not_found), Toast.LENGTH_SHORT);
                    }
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        // Explicit search: recomputes the mode and calls process with selectFirstWord true, so a
        // miss shows the "no word found" toast.
        loutSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                    }
                    String text = inputField.getText().toString();
                    if (text.length() > 0) {
                        if (isAutoDetectLanguage) {
                            isEnglishMode = pEng.matcher(text).find();
                        } else {
                            isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                        }
                        process(text, true, true);
                    } else {
                        addToStudyPlanButton.setEnabled(false);
                        addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                        Toast.makeText(getActivity(), getString(R.string.message_no_text_to_translate), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        inputField.addTextChangedListener(textWatcher);
        // When a suggestion is clicked, the field already holds its displayed text. In
        // other-language mode that text is turned back into the stored word through wordMapping,
        // and the flag is raised before setText so the replacement does not reopen suggestions.
        // For example, a displayed "abcd" mapped to "aBcd" is replaced by and looked up as "aBcd".
        inputField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                try {
                    Utils.hideKeyboard(getActivity());
                    if (customKeyboard != null) {
                        customKeyboard.hideCustomKeyboard();
                    }
                    String text = inputField.getText().toString();
                    if (isAutoDetectLanguage) {
                        isEnglishMode = pEng.matcher(text).find();
                    } else {
                        isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                    }
                    if (!isEnglishMode) {
                        String key = wordMapping.get(text);
                        // Cleared right after the lookup so entries from this suggestion list
                        // cannot match a later click.
                        wordMapping.clear();
                        if (key != null && !text.equals(key)) {
                            hideAutoCompletePopUp = true;
                            inputField.setText(key);
                            inputField.setSelection(inputField.length());
                            text = key;
                        }
                    }
                    process(text, false, true);
                } catch (Exception e) {
                    LogUtils.log(dictionaryActivity, e);
                }
            }
        });

        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME search action or a hardware Enter key-down starts a lookup and
                // consumes the event; the Enter key-up and other actions return false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                event.getAction() == KeyEvent.ACTION_DOWN)) {
                    try {
                        // The dropdown is closed first so it does not stay over the results.
                        inputField.dismissDropDown();
                        Utils.hideKeyboard(getActivity());
                        if (customKeyboard != null) {
                            customKeyboard.hideCustomKeyboard();
                        }
                        String text = inputField.getText().toString();
                        if (isAutoDetectLanguage) {
                            isEnglishMode = pEng.matcher(text).find();
                        } else {
                            isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                        }
                        process(text, false, true);
                        wordMapping.clear();
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }

                    return true;
                }
                return false;
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Shares the input and translation from the last English-mode lookup.
                dictionaryActivity.showShareOrCopyOption(inputText, outputText);
            }
        });

        // The speech button is shown only if some installed activity handles
        // ACTION_RECOGNIZE_SPEECH; otherwise it is removed from the layout.
        if (getActivity().getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0) {
            speetToTextButton.setVisibility(View.VISIBLE);
            speetToTextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSpeechToTextActivity();
                }
            });
        } else {
            speetToTextButton.setVisibility(View.GONE);
        }

        // Set even while OCR is off, because turning it on in Settings shows the button later.
        ocrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dictionaryActivity.checkAndRequestCameraPermission();
            }
        });
        // OCR is shown only when it is enabled and the text recognizer reports it is operational.
        // When enabled but not operational, registerReceiver with a null receiver returns the
        // sticky low-storage intent if one exists. A non-null result therefore means storage is
        // low, and a toast explains why OCR is missing.
        if (!dictionaryActivity.isOCREnabled()) {
            ocrButton.setVisibility(View.GONE);
        } else {
            if (Utils.isTextRecognizerOperational(dictionaryActivity)) {
                ocrButton.setVisibility(View.VISIBLE);
            } else {
                ocrButton.setVisibility(View.GONE);
                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                boolean hasLowStorage = dictionaryActivity.registerReceiver(null, lowstorageFilter) != null;

                if (hasLowStorage) {
                    Toast.makeText(dictionaryActivity, R.string.low_storage_error, Toast.LENGTH_SHORT).show();
                    Log.i("DREG", getString(R.string.low_storage_error));
                }
            }
        }

        // Removing the group indicator leaves the adapter's rows to draw the expand state; the
        // adapter is attached last, after every other view is set up.
        elv.setGroupIndicator(null);
        elv.setAdapter(mAdapter);
    }

    /**
     * Re-reads the built-in keyboard and auto-detect preferences and resets the drawer labels. It
     * also replaces the drawer's open and close listeners. It runs from init and again on
     * preference changes. The left margin is captured at call time, and closing the drawer
     * restores that captured value.
     */
    private void handleLanguageButtonVisibility() throws Exception {
        Log.e("opopop", "handleLanguageButtonVisibility: sdfsdf");
        isBuiltinKeyboardButtonVisible = getSharedPreferences().getBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true);
        if (dictionaryActivity.isCharsetSimilarToEnglish()) {
            isAutoDetectLanguage = false;
        } else {
            isAutoDetectLanguage = getSharedPreferences().getBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", true);
        }

        View drawerContainer = rootView.findViewById(R.id.sliding_drawer_container);
        tvSwitch1.setText("E>G");
        tvSwitch2.setText("G>E");
        drawerContainer.setVisibility(View.VISIBLE);

        // The same LayoutParams object is changed by both listeners: opening sets the left margin
        // to 0 and closing restores initialLeftMargin.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvSwitch1.getLayoutParams();
        final int initialLeftMargin = layoutParams.leftMargin;

        // Closing the drawer clears the field, and with the keyboard button visible it turns the
        // custom keyboard off and resyncs so the system keyboard returns.
        switchViewAnimator.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                try {
                    if (inputField.getText().length() > 0) {
                        // Clearing only non-empty text avoids a needless text-change callback.
                        inputField.setText("");
                    }
                    if (dictionaryActivity.isBuiltInKeyboardAvailble() && isBuiltinKeyboardButtonVisible) {
                        isBuiltInKeyboardEnabled = false;
                        customKeyboard.unregisterEditText(inputField);
                        syncKeyboard();
                    }
                    layoutParams.leftMargin = initialLeftMargin;
                    tvSwitch1.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Opening the drawer clears the field. If the activity has a built-in keyboard, it either
        // shows the chooser popup or, when the popup is turned off, enables and registers the
        // custom keyboard at once.
        switchViewAnimator.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                try {
                    if (inputField.getText().length() > 0) {
                        inputField.setText("");
                    }

                    Log.e("pomkaq", "onDrawerOpened: sdsad");
                    if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
                        if (dictionaryActivity.isShowBuiltinKeyboardPopup()) {
                            showBuiltinKeyboardPopup();
                        } else {
                            isBuiltInKeyboardEnabled = true;
                            customKeyboard.registerEditText(inputField);
                            syncKeyboard();
                        }
                    }
                    layoutParams.leftMargin = 0;
                    tvSwitch1.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for one web-search-model result. The three-argument startActivityForResult routes the
     * reply back to this controller's onActivityResult with START_SPEECH_TO_TEXT.
     */
    public void startSpeechToTextActivity() {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak what you want to translate");
            // The max-results extra is an int.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            dictionaryActivity.startActivityForResult(intent, START_SPEECH_TO_TEXT, this);
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each recognizer error code gets its own alert. RESULT_OK looks up the recognized text,
        // and other codes such as a cancel do nothing. An OK reply without data throws inside the
        // try and is only logged.
        switch (requestCode) {
            case START_SPEECH_TO_TEXT:
                if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                    Utils.showAlertMessage(getActivity(), null, "Please check audio settings");
                } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                    Utils.showAlertMessage(getActivity(), null, "Client Error");
                } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR) {
                    Utils.showAlertMessage(getActivity(), null, "Please check network status");
                } else if (resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                    Utils.showAlertMessage(getActivity(), null, "Google Server Error! Please check network status!");
                } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                    Utils.showAlertMessage(getActivity(), null, "No result match");
                } else if (resultCode == Activity.RESULT_OK) {
                    try {
                        ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        // Only the first result is used, because concat's return value is
                        // discarded. English text is initial-capped, and the text is then looked up
                        // without opening suggestions.
                        if (results.size() > 0) {
                            String text = "";
                            for (int i = 0; i < results.size(); i++) {
                                if (i == 0) {
                                    text = results.get(i);
                                } else {
                                    text.concat(" " + results.get(i));
                                }
                            }
                            hideAutoCompletePopUp = true;
                            if (pEng.matcher(text).find()) {
                                text = Utils.initCap(text);
                            }
                            inputField.setText(text);
                            inputField.setSelection(inputField.length());
                            // The mode is decided after the possible initial-cap, using the same
                            // auto-detect or drawer rule as the other handlers.
                            if (isAutoDetectLanguage) {
                                isEnglishMode = pEng.matcher(text).find();
                            } else {
                                isEnglishMode = switchViewAnimator.getDisplayedChild() == 0;
                            }
                            process(inputField.getText().toString(), false, true);
                        } else {
                            Utils.showAlertMessage(getActivity(), null, "No result match");
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                }
                break;
        }
    }

    /**
     * Builds a transparent dialog for choosing the phone or built-in keyboard, preselected from
     * the activity's keyboard index (0 phone, 1 built-in). The positive button applies the choice
     * only. The negative button applies it, turns off future popups and stores the matching
     * preference. With neither radio checked, an alert asks for a choice and the dialog stays
     * open.
     */
    public void showBuiltinKeyboardPopup() {
        try {
            View messageView = Utils.getView(dictionaryActivity, R.layout.builtin_keyboard_message_layout);
            final Dialog alertDialog = Utils.getTransparentDialog(dictionaryActivity, messageView);
            final RadioGroup radioGroup = (RadioGroup) messageView.findViewById(R.id.rg_keyboard);
            final Button positiveBtn = (Button) messageView.findViewById(R.id.button_positive);
            final Button negativeBtn = (Button) messageView.findViewById(R.id.button_negative);

            // The preference is read once, when the popup is built, and the negative button
            // compares against this value before writing.
            final boolean isBuiltinKeyboardChecked = getSharedPreferences().getBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true);

            if (dictionaryActivity.getSelectedKeyboardIndex() == 0) {
                radioGroup.check(R.id.rb_phone_kb);
            } else if (dictionaryActivity.getSelectedKeyboardIndex() == 1) {
                radioGroup.check(R.id.rb_bulitin_kb);
            }

            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int selectedRadioId = radioGroup.getCheckedRadioButtonId();
                        if (selectedRadioId == R.id.rb_phone_kb || selectedRadioId == R.id.rb_bulitin_kb) {
                            if (selectedRadioId == R.id.rb_bulitin_kb) {
                                isBuiltInKeyboardEnabled = true;
                                // Registering before syncKeyboard lets syncKeyboard attach the
                                // custom keyboard to inputField.
                                customKeyboard.registerEditText(inputField);
                                syncKeyboard();
                                if (dictionaryActivity.getSelectedKeyboardIndex() != 1) {
                                    dictionaryActivity.setSelectedKeyboardIndex(1);
                                }
                            }
                            if (selectedRadioId == R.id.rb_phone_kb) {
                                isBuiltInKeyboardEnabled = false;
                                syncKeyboard();
                                if (dictionaryActivity.getSelectedKeyboardIndex() != 0) {
                                    dictionaryActivity.setSelectedKeyboardIndex(0);
                                }
                            }
                            alertDialog.dismiss();
                        } else {
                            Utils.showAlertMessage(dictionaryActivity, getString(R.string.please_choose_a_keyboard));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int selectedRadioId = radioGroup.getCheckedRadioButtonId();
                        if (selectedRadioId == R.id.rb_phone_kb || selectedRadioId == R.id.rb_bulitin_kb) {
                            // Turning the popup off makes later drawer openings enable the custom
                            // keyboard directly.
                            dictionaryActivity.setShowBuiltinKeyboardPopup(false);
                            if (selectedRadioId == R.id.rb_bulitin_kb) {
                                isBuiltInKeyboardEnabled = true;
                                customKeyboard.registerEditText(inputField);
                                syncKeyboard();
                                if (!isBuiltinKeyboardChecked) {
                                    getSharedPreferences().edit().putBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true).commit();
                                }
                                if (dictionaryActivity.getSelectedKeyboardIndex() != 1) {
                                    dictionaryActivity.setSelectedKeyboardIndex(1);
                                }
                            }
                            if (selectedRadioId == R.id.rb_phone_kb) {
                                isBuiltInKeyboardEnabled = false;
                                syncKeyboard();
                                if (isBuiltinKeyboardChecked) {
                                    getSharedPreferences().edit().putBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", false).commit();
                                }
                                if (dictionaryActivity.getSelectedKeyboardIndex() != 0) {
                                    dictionaryActivity.setSelectedKeyboardIndex(0);
                                }
                            }
                            alertDialog.dismiss();
                        } else {
                            Utils.showAlertMessage(dictionaryActivity, getString(R.string.please_choose_a_keyboard));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the word, then looks it up on a background AsyncTask chosen by isEnglishMode at call
     * time. For example, " cat " becomes "cat", is inserted for undo when addToUndo is true, and
     * is pushed onto wordStack. A blank string such as "   " counts as non-empty, so the empty
     * trimmed text still goes to undo, but it is not pushed. selectFirstWord only controls the "no
     * word found" toast.
     */
    public void process(String text, boolean selectFirstWord, boolean addToUndo) throws Exception {
        boolean isNotEmpty = false;
        boolean hasProcessableText = false;

        if (text != null && text.length() > 0) {
            isNotEmpty = true;
        }
        if (isNotEmpty) {
            text = text.trim();
        }

        if (text != null && text.length() > 0) {
            hasProcessableText = true;
        }

        if (isNotEmpty) {
            if (addToUndo) {
                undoRedoManager.insertWord(text);
            }
        }
        if (hasProcessableText) {
            text = text.trim();
        }
        if (hasProcessableText) {
            wordStack.push(text);
        }

        // Final copy of the trimmed text for the anonymous tasks to capture.
        final String newText = text;

        // The tasks write detailsInfo and multipleWords in doInBackground and read them in
        // onProgressUpdate. publishProgress is called only after both are set, so rendering sees
        // the finished query, and the history insert follows rendering.
        if (isEnglishMode) {
            new AsyncTask<String, String, String>() {

                private String[] detailsInfo;
                private List<List<String>> multipleWords;

                @Override
                protected void onPreExecute() {
                    try {
                        // Shows the English meaning container before the query; if the result
                        // turns out to be a multi-word result, onProgressUpdate swaps to the other
                        // container.
                        meaningContainerEng.setVisibility(View.VISIBLE);
                        meaningContainerOther.setVisibility(View.GONE);
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    try {
                        // Three outcomes are rendered. A multi-word result, from splitting an
                        // unknown phrase, goes to topTextView. A null detailsInfo clears
                        // everything. A full record fills the detail list, translation, phonetics
                        // and buttons.
                        if (multipleWords != null && multipleWords.size() > 0) {
                            if (dictionaryActivity.isEnableLinks()) {
                                Map<String, String> linkMap = new HashMap<String, String>();

                                int listSize = multipleWords.size();
                                String finalSpan = null;
                                // Builds the HTML line. For entries
                                // [["a","x","y"],["b","z"],["c"]] it produces
                                // "<u>a'</u>(<u>x'</u>, <u>y'</u>) ,<u>b'</u>(<u>z'</u>)", where
                                // a' is the formatted form. The single-item entry "c" is skipped.
                                // linkMap maps each formatted text back to its raw value.
                                for (int i = 0; i < listSize; i++) {
                                    List<String> strList = multipleWords.get(i);
                                    int strSize = strList.size();
                                    if (strSize > 1) {
                                        String textSpan = null;
                                        for (int j = 1; j < strSize; j++) {
                                            String val = strList.get(j);
                                            String formatedVal = dictionaryActivity.getFormattedString(val);
                                            linkMap.put(formatedVal, val);
                                            if (j == 1) {
                                                if (j == strSize - 1) {
                                                    textSpan = "(<u>" + formatedVal + "</u>)";
                                                } else {
                                                    textSpan = "(<u>" + formatedVal + "</u>, ";
                                                }
                                            } else {
                                                if (j == strSize - 1) {
                                                    textSpan += "<u>" + formatedVal + "</u>)";
                                                } else {
                                                    textSpan += "<u>" + formatedVal + "</u>, ";
                                                }
                                            }
                                        }
                                        String val = strList.get(0);
                                        String formatedVal = dictionaryActivity.getFormattedString(val);
                                        linkMap.put(formatedVal, val);
                                        if (finalSpan == null) {
                                            finalSpan = "<u>" + formatedVal + "</u>" + textSpan;
                                        } else {
                                            finalSpan += " ,<u>" + formatedVal + "</u>" + textSpan;
                                        }
                                    }
                                }
                                Spanned newSpan = Utils.fromHtml(finalSpan);
                                SpannableStringBuilder builder = new SpannableStringBuilder(newSpan);
                                // Each underline produced from a <u> tag gets a ClickableSpan over
                                // the same range. The span's visible text is looked up in linkMap
                                // to recover the raw word, so two raw words with the same
                                // formatted text resolve to the one added last.
                                UnderlineSpan[] spans = builder.getSpans(0, newSpan.length(), UnderlineSpan.class);
                                for (final UnderlineSpan cs : spans) {
                                    int spanStart = builder.getSpanStart(cs);
                                    int spanEnd = builder.getSpanEnd(cs);
                                    final String str = linkMap.get(builder.subSequence(spanStart, spanEnd).toString());
                                    int flag = builder.getSpanFlags(cs);
                                    builder.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            try {
                                                // A clicked link always switches to English mode and
                                                // drawer child 0, shows the word initial-capped and
                                                // records it for undo.
                                                hideAutoCompletePopUp = true;
                                                switchViewAnimator.setDisplayedChild(0);
                                                isEnglishMode = true;

                                                inputField.setText(Utils.initCap(str));
                                                inputField.setSelection(inputField.length());
                                                process(str, false, true);
                                            } catch (Exception e) {
                                                LogUtils.log(dictionaryActivity, e);
                                            }
                                        }
                                    }, spanStart, spanEnd, flag);
                                }

                                // LinkMovementMethod makes the ClickableSpans respond to taps.
                                topTextView.setMovementMethod(LinkMovementMethod.getInstance());
                                topTextView.setText(builder);
                            } else {
                                // Plain-text version of the same layout without links; for the
                                // example above it gives "a'(x', y') ,b'(z')".
                                int listSize = multipleWords.size();
                                String finalSpan = null;
                                for (int i = 0; i < listSize; i++) {
                                    List<String> strList = multipleWords.get(i);
                                    int strSize = strList.size();
                                    if (strSize > 1) {
                                        String textSpan = null;
                                        for (int j = 1; j < strSize; j++) {
                                            String val = dictionaryActivity.getFormattedString(strList.get(j));
                                            if (j == 1) {
                                                if (j == strSize - 1) {
                                                    textSpan = "(" + val + ")";
                                                } else {
                                                    textSpan = "(" + val + ", ";
                                                }
                                            } else {
                                                if (j == strSize - 1) {
                                                    textSpan += val + ")";
                                                } else {
                                                    textSpan += val + ", ";
                                                }
                                            }
                                        }
                                        String val = dictionaryActivity.getFormattedString(strList.get(0));
                                        if (finalSpan == null) {
                                            finalSpan = val + textSpan;
                                        } else {
                                            finalSpan += " ," + val + textSpan;
                                        }
                                    }
                                }
                                topTextView.setText(finalSpan);
                            }
                            // The multi-word result replaces any earlier detail list and
                            // translation, and it is shown in the other container's top text.
                            listItemBeans.clear();
                            mAdapter.notifyDataSetChanged();
                            outputField.setText("");
                            phoneticsField.setText("");
                            shareButton.setVisibility(View.INVISIBLE);
                            speakOtherButton.setVisibility(View.INVISIBLE);
                            topTextView.setVisibility(View.VISIBLE);
                            bottomTextView.setVisibility(View.GONE);

                            meaningContainerEng.setVisibility(View.GONE);
                            meaningContainerOther.setVisibility(View.VISIBLE);
                        } else if (detailsInfo == null) {
                            addToStudyPlanButton.setEnabled(false);
                            addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));

                            // Only an explicit search (selectFirstWord true) shows the toast;
                            // typing-driven lookups fail silently.
                            if (selectFirstWord) {
                                Toast.makeText(getActivity(), getString(R.string.message_no_word_found), Toast.LENGTH_SHORT).show();
                            }
                            listItemBeans.clear();
                            mAdapter.notifyDataSetChanged();
                            outputField.setText("");
                            phoneticsField.setText("");
                            shareButton.setVisibility(View.INVISIBLE);
                            speakOtherButton.setVisibility(View.INVISIBLE);
                        } else {
                            // Detail beans are added in a fixed order: antonyms [4], example [5],
                            // definition [6], then one bean per group from [3]. detailsInfo[1] is
                            // the translation, [2] the phonetics, and [0] the key used for history
                            // and the study plan.
                            listItemBeans.clear();
                            outputField.setText("");
                            phoneticsField.setText("");
                            shareButton.setVisibility(View.INVISIBLE);
                            speakOtherButton.setVisibility(View.INVISIBLE);

                            if (detailsInfo[4] != null && detailsInfo[4].length() > 0) {
                                List<List<String>> vals = new ArrayList<List<String>>();
                                JSONArray arrJson = new JSONArray(detailsInfo[4]);
                                List<String> value = new ArrayList<String>();
                                if (arrJson.length() > 0) {
                                    // The leading null fills the slot where meaning groups carry
                                    // their first element, so every bean's value list has the same
                                    // shape. An empty JSON array leaves the list empty, but the
                                    // bean is still added.
                                    value.add(null);
                                    for (int i = 0; i < arrJson.length(); i++) {
                                        value.add(arrJson.getString(i));
                                    }
                                }
                                vals.add(value);
                                ListItemBean bean = new ListItemBean();
                                bean.setKey("ANTONYMS");
                                bean.setFirstTime(true);
                                bean.setVals(vals);
                                listItemBeans.add(bean);
                            }

                            if (detailsInfo[5] != null && detailsInfo[5].length() > 0) {
                                List<List<String>> vals = new ArrayList<List<String>>();
                                List<String> value = new ArrayList<String>();
                                value.add(null);
                                value.add(detailsInfo[5]);
                                vals.add(value);
                                ListItemBean bean = new ListItemBean();
                                bean.setKey("EXAMPLE");
                                bean.setFirstTime(true);
                                bean.setVals(vals);
                                listItemBeans.add(bean);
                            }

                            if (detailsInfo[6] != null && detailsInfo[6].length() > 0) {
                                List<List<String>> vals = new ArrayList<List<String>>();
                                List<String> value = new ArrayList<String>();

                                JSONArray arrJson = new JSONArray(detailsInfo[6]);
                                if (arrJson.length() > 0) {
                                    value.add(null);
                                    for (int i = 0; i < arrJson.length(); i++) {
                                        value.add(arrJson.getString(i));
                                    }
                                }
                                vals.add(value);
                                ListItemBean bean = new ListItemBean();
                                bean.setKey("DEFINITION");
                                bean.setFirstTime(true);
                                bean.setVals(vals);
                                listItemBeans.add(bean);
                            }

                            // detailsInfo[3] is an array of groups shaped [intKey, [first, r1,
                            // r2...], ...]. The key is mapped through getForwordMappingValue, and
                            // an empty r is replaced by the looked-up word. For example, [2, ["x",
                            // "", "y"]] gives a bean keyed by mapping 2 with values [["x",
                            // newText, "y"]].
                            if (detailsInfo[3] != null) {
                                JSONArray arr = new JSONArray(detailsInfo[3]);
                                for (int index = 0; index < arr.length(); index++) {
                                    ListItemBean bean = new ListItemBean();
                                    JSONArray tempArr = arr.getJSONArray(index);
                                    List<List<String>> vals = new ArrayList<List<String>>();
                                    for (int index1 = 1; index1 < tempArr.length(); index1++) {
                                        JSONArray arrTemp = tempArr.getJSONArray(index1);
                                        List<String> value = new ArrayList<String>();
                                        if (arrTemp.length() > 0) {
                                            value.add(arrTemp.getString(0));
                                            for (int index2 = 1; index2 < arrTemp.length(); index2++) {
                                                String r = arrTemp.getString(index2);
                                                if ("".equals(r)) {
                                                    value.add(newText);
                                                } else {
                                                    value.add(r);
                                                }
                                            }
                                        }

                                        vals.add(value);
                                    }
                                    bean.setKey(dictionaryActivity.getForwordMappingValue(tempArr.getInt(0)));
                                    bean.setFirstTime(true);
                                    bean.setVals(vals);
                                    listItemBeans.add(bean);
                                }
                            }
                            inputText = newText;
                            outputText = detailsInfo[1];
                            phoneticsText = detailsInfo[2];
                            // The translation is passed through getFormattedString before display,
                            // but outputText keeps the raw value for speech and sharing.
                            outputField.setText(dictionaryActivity.getFormattedString(outputText));
                            if (phoneticsText != null) {
                                phoneticsField.setText(phoneticsText);
                                phoneticsField.setVisibility(View.VISIBLE);
                            } else {
                                phoneticsField.setText("");
                                phoneticsField.setVisibility(View.GONE);
                            }
                            shareButton.setVisibility(View.VISIBLE);

                            // Speak-other is shown when either local target-language speech or the
                            // online TTS check supports the language.
                            speakOtherButton.setVisibility((dictionaryActivity.isToLanguageTTSAvailable() ||
                                    TTSUtils.isGoogleTTSAvailabe(dictionaryActivity.getLanguageCode())) ? View.VISIBLE : View.GONE);
                            mAdapter.notifyDataSetChanged();
                            // The study-plan check runs here on the UI thread and picks the remove
                            // or add icon to match the current state.
                            if (dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newText)) {
                                addToStudyPlanButton.setImageResource(R.drawable.ic_remove_fav);
                            } else {
                                addToStudyPlanButton.setImageResource(R.drawable.ic_add_fav);
                            }
                            addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
                            addToStudyPlanButton.setEnabled(true);
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                }

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        if (newText != null && newText.length() > 0) {
                            detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newText, dictionaryActivity.isShowPhoneticsSymbol(), dictionaryActivity.isShowAntonyms(), dictionaryActivity.isShowExample(), dictionaryActivity.isShowDef());
                            if (detailsInfo == null) {
                                // If the word is not found, the text is split into words. Quotes
                                // are doubled as in SQL string literals and the text is
                                // upper-cased, then split on runs of the characters in the class
                                // (space, comma, period, colon, slash, !, ?, + and the bracket
                                // symbols). For example, "don't stop, now" becomes ["DON''T",
                                // "STOP", "NOW"]. A single word is not looked up again.
                                String wordList[] = newText.replace("'", "''").toUpperCase(Locale.ENGLISH).split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
                                if (wordList.length > 1) {
                                    multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(wordList, true);
                                }
                            }
                        }
                        // Published even when nothing was found, so onProgressUpdate can render
                        // the not-found state.
                        publishProgress();

                        if (detailsInfo != null) {
                            // Only found words reach history, and the history-changed flag tells
                            // the activity to refresh its list.
                            dictionaryActivity.getDatabaseAccessor().addToHistory(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                            ((DictionaryActivity) getActivity()).setHistoryChanged(true);
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                    return null;
                }
            }.execute();
        } else {
            new AsyncTask<String, String, String>() {

                private String[] detailsInfo;
                private List<List<String>> multipleWords;
                private List<String> engWordList;

                @Override
                protected void onPreExecute() {
                    try {
                        // Unlike the English task, this one clears all result views before the
                        // query, so a slow lookup shows an empty screen rather than the old
                        // result.
                        meaningContainerEng.setVisibility(View.GONE);
                        meaningContainerOther.setVisibility(View.VISIBLE);
                        listItemBeans.clear();
                        mAdapter.notifyDataSetChanged();
                        outputField.setText("");
                        phoneticsField.setText("");
                        shareButton.setVisibility(View.INVISIBLE);
                        speakOtherButton.setVisibility(View.INVISIBLE);
                        topTextView.setText("");
                        bottomTextView.setText("");
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                }

                @Override
                protected void onProgressUpdate(String... values) {
                    try {
                        // Outcomes are a multi-word result, a list of English equivalents (which
                        // also renders details when the word itself was found), or nothing.
                        // Details are rendered only inside the equivalents branch.
                        if (multipleWords != null && multipleWords.size() > 0) {
                            if (dictionaryActivity.isEnableLinks()) {
                                Map<String, String> linkMap = new HashMap<String, String>();

                                int listSize = multipleWords.size();
                                String finalSpan = null;
                                for (int i = 0; i < listSize; i++) {
                                    List<String> strList = multipleWords.get(i);
                                    int strSize = strList.size();
                                    if (strSize > 1) {
                                        String textSpan = null;
                                        for (int j = 1; j < strSize; j++) {
                                            String val = strList.get(j);
                                            String formatedVal = dictionaryActivity.getFormattedString(val);
                                            linkMap.put(formatedVal, val);
                                            if (j == 1) {
                                                if (j == strSize - 1) {
                                                    textSpan = "(<u>" + formatedVal + "</u>)";
                                                } else {
                                                    textSpan = "(<u>" + formatedVal + "</u>, ";
                                                }
                                            } else {
                                                if (j == strSize - 1) {
                                                    textSpan += "<u>" + formatedVal + "</u>)";
                                                } else {
                                                    textSpan += "<u>" + formatedVal + "</u>, ";
                                                }
                                            }
                                        }
                                        String val = strList.get(0);
                                        String formatedVal = dictionaryActivity.getFormattedString(val);
                                        linkMap.put(formatedVal, val);
                                        if (finalSpan == null) {
                                            finalSpan = "<u>" + formatedVal + "</u>" + textSpan;
                                        } else {
                                            finalSpan += " ,<u>" + formatedVal + "</u>" + textSpan;
                                        }
                                    }
                                }
                                Spanned newSpan = Utils.fromHtml(finalSpan);
                                SpannableStringBuilder builder = new SpannableStringBuilder(newSpan);
                                UnderlineSpan[] spans = builder.getSpans(0, newSpan.length(), UnderlineSpan.class);
                                for (final UnderlineSpan cs : spans) {
                                    int spanStart = builder.getSpanStart(cs);
                                    int spanEnd = builder.getSpanEnd(cs);
                                    final String str = linkMap.get(builder.subSequence(spanStart, spanEnd).toString());
                                    int flag = builder.getSpanFlags(cs);
                                    builder.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            try {
                                                hideAutoCompletePopUp = true;
                                                switchViewAnimator.setDisplayedChild(0);
                                                isEnglishMode = true;

                                                inputField.setText(Utils.initCap(str));
                                                inputField.setSelection(inputField.length());

                                                process(str, false, true);
                                            } catch (Exception e) {
                                                LogUtils.log(dictionaryActivity, e);
                                            }
                                        }
                                    }, spanStart, spanEnd, flag);
                                }

                                topTextView.setText(builder);
                                topTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                int listSize = multipleWords.size();
                                String finalSpan = null;
                                for (int i = 0; i < listSize; i++) {
                                    List<String> strList = multipleWords.get(i);
                                    int strSize = strList.size();
                                    if (strSize > 1) {
                                        String textSpan = null;
                                        for (int j = 1; j < strSize; j++) {
                                            String val = dictionaryActivity.getFormattedString(strList.get(j));
                                            if (j == 1) {
                                                if (j == strSize - 1) {
                                                    textSpan = "(" + val + ")";
                                                } else {
                                                    textSpan = "(" + val + ", ";
                                                }
                                            } else {
                                                if (j == strSize - 1) {
                                                    textSpan += val + ")";
                                                } else {
                                                    textSpan += val + ", ";
                                                }
                                            }
                                        }
                                        String val = dictionaryActivity.getFormattedString(strList.get(0));
                                        if (finalSpan == null) {
                                            finalSpan = val + textSpan;
                                        } else {
                                            finalSpan += " ," + val + textSpan;
                                        }
                                    }
                                }
                                topTextView.setText(finalSpan);
                            }
                            topTextView.setVisibility(View.VISIBLE);
                            bottomTextView.setVisibility(View.GONE);
                        } else if (engWordList.size() > 0) {
                            if (dictionaryActivity.isEnableLinks()) {
                                int listSize = engWordList.size();
                                String finalSpan = null;
                                for (int i = 0; i < listSize; i++) {
                                    if (finalSpan == null) {
                                        finalSpan = "<u>" + Utils.initCap(engWordList.get(i)) + "</u>";
                                    } else {
                                        finalSpan += ", <u>" + Utils.initCap(engWordList.get(i)) + "</u>";
                                    }
                                }
                                Spanned newSpan = Utils.fromHtml(finalSpan);
                                SpannableStringBuilder builder = new SpannableStringBuilder(newSpan);
                                UnderlineSpan[] spans = builder.getSpans(0, newSpan.length(), UnderlineSpan.class);
                                for (final UnderlineSpan cs : spans) {
                                    final int spanStart = builder.getSpanStart(cs);
                                    final int spanEnd = builder.getSpanEnd(cs);
                                    int flag = builder.getSpanFlags(cs);
                                    builder.setSpan(new ClickableSpan() {
                                        @Override
                                        public void onClick(View widget) {
                                            try {
                                                hideAutoCompletePopUp = true;
                                                // Each link reads its own text from the builder, so
                                                // the word passed to process is already
                                                // initial-capped.
                                                String wordStr = builder.subSequence(spanStart, spanEnd).toString();
                                                switchViewAnimator.setDisplayedChild(0);
                                                isEnglishMode = true;
                                                inputField.setText(Utils.initCap(wordStr));
                                                inputField.setSelection(inputField.length());
                                                process(wordStr, false, true);
                                            } catch (Exception e) {
                                                LogUtils.log(dictionaryActivity, e);
                                            }
                                        }
                                    }, spanStart, spanEnd, flag);
                                }
                                bottomTextView.setText(builder);
                                bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
                            } else {
                                int listSize = engWordList.size();
                                String finalSpan = null;
                                for (int i = 0; i < listSize; i++) {
                                    if (finalSpan == null) {
                                        finalSpan = Utils.initCap(engWordList.get(i));
                                    } else {
                                        finalSpan += ", " + Utils.initCap(engWordList.get(i));
                                    }
                                }
                                bottomTextView.setText(finalSpan);
                            }
                            topTextView.setText(dictionaryActivity.getFormattedString(newText));
                            bottomTextView.setVisibility(View.VISIBLE);
                            // This branch adds antonyms and meaning groups only; example and
                            // definition beans are not built in other-language mode.
                            if (detailsInfo != null) {  // show result
                                if (detailsInfo[4] != null && detailsInfo[4].length() > 0) {
                                    List<List<String>> vals = new ArrayList<List<String>>();
                                    JSONArray arrJson = new JSONArray(detailsInfo[4]);
                                    List<String> value = new ArrayList<String>();
                                    if (arrJson.length() > 0) {
                                        value.add(null);
                                        for (int i = 0; i < arrJson.length(); i++) {
                                            value.add(arrJson.getString(i));
                                        }
                                    }
                                    vals.add(value);
                                    ListItemBean bean = new ListItemBean();
                                    bean.setKey("ANTONYMS");
                                    bean.setFirstTime(true);
                                    bean.setVals(vals);
                                    listItemBeans.add(bean);
                                }

                                if (detailsInfo[3] != null) {
                                    JSONArray arr = new JSONArray(detailsInfo[3]);
                                    for (int index = 0; index < arr.length(); index++) {
                                        ListItemBean bean = new ListItemBean();
                                        JSONArray tempArr = arr.getJSONArray(index);
                                        List<List<String>> vals = new ArrayList<List<String>>();
                                        for (int index1 = 1; index1 < tempArr.length(); index1++) {
                                            JSONArray arrTemp = tempArr.getJSONArray(index1);
                                            List<String> value = new ArrayList<String>();
                                            if (arrTemp.length() > 0) {
                                                value.add(arrTemp.getString(0));
                                                for (int index2 = 1; index2 < arrTemp.length(); index2++) {
                                                    String r = arrTemp.getString(index2);
                                                    if ("".equals(r)) {
                                                        value.add(newText);
                                                    } else {
                                                        value.add(r);
                                                    }
                                                }
                                            }

                                            vals.add(value);
                                        }
                                        bean.setKey(dictionaryActivity.getForwordMappingValue(tempArr.getInt(0)));
                                        bean.setFirstTime(true);
                                        bean.setVals(vals);
                                        listItemBeans.add(bean);
                                    }
                                }
                                mAdapter.notifyDataSetChanged();
                                // Study-plan membership is checked in the other-language table.
                                if (dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newText)) {
                                    addToStudyPlanButton.setImageResource(R.drawable.ic_remove_fav);
                                } else {
                                    addToStudyPlanButton.setImageResource(R.drawable.ic_add_fav);
                                }
                                addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
                                addToStudyPlanButton.setEnabled(true);
                            }
                        } else {
                            bottomTextView.setText("");
                            topTextView.setText("");
                            bottomTextView.setVisibility(View.GONE);
                            if (selectFirstWord) {
                                Toast.makeText(dictionaryActivity, getString(R.string.message_no_word_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                }

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // Phonetics are never requested for other-language lookups, and antonyms
                        // follow the activity setting.
                        detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newText, false, dictionaryActivity.isShowAntonyms());
                        engWordList = dictionaryActivity.getDatabaseAccessor().searchEnglishFromOtherWords(newText);

                        if (detailsInfo != null) {
                            // Moves the English word matching this record's key to the front. For
                            // example, [b, a, c] with key word "a" becomes [a, b, c]. remove is a
                            // no-op when the word is absent, in which case add still puts it at
                            // position 0.
                            if (engWordList.size() > 1) {
                                String word = dictionaryActivity.getDatabaseAccessor().getEnglisWordFromSerial(detailsInfo[0]);
                                engWordList.remove(word);
                                engWordList.add(0, word);
                            }
                        } else {
                            // The phrase is split into words only when the text has neither a
                            // record nor English equivalents. It is split with the same character
                            // class as the English branch, but without upper-casing.
                            if (engWordList.size() == 0) {
                                String wordList[] = newText.replace("'", "''").split("[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+");
                                if (wordList.length > 1) {
                                    multipleWords = dictionaryActivity.getDatabaseAccessor().getDataFromWords(wordList, false);
                                }
                            }
                        }
                        publishProgress();
                        if (detailsInfo != null) {
                            dictionaryActivity.getDatabaseAccessor().addToHistoryOther(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                            ((DictionaryActivity) getActivity()).setHistoryChanged(true);
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Toggles a word in or out of the study plan for the current mode, records it in history, and
     * updates the button icon. An empty or null text skips the push and undo steps. Undo receives
     * the text exactly as passed, before trimming. selectFirstWord controls whether a miss
     * disables the button and shows a toast.
     */
    public void addRemoveFromStudyPlan(String text, boolean selectFirstWord) throws Exception {
        final String newText;

        boolean isNotEmpty = false;

        if (text != null && text.length() > 0) {
            isNotEmpty = true;
        }

        if (isNotEmpty) {
            newText = text.trim();
        } else {
            newText = text;
        }

        if (isNotEmpty) {
            wordStack.push(newText);
        }

        if (isNotEmpty) {
            undoRedoManager.insertWord(text);
        }
        if (isEnglishMode) {
            new AsyncTask<String, String, String>() {

                private String[] detailsInfo;
                private String buttonText = "";
                private int img;

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        if (newText != null && newText.length() > 0) {
                            // All detail flags are false because only the record key
                            // detailsInfo[0] is needed for the study-plan and history calls.
                            detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromWord(newText, false, false, false, false);
                        }
                        if (detailsInfo != null) {
                            // Membership decides the direction: a word already in the plan is
                            // removed and the icon changes to add; otherwise it is added,
                            // timestamped, and the icon changes to remove. Either way a study-plan
                            // update broadcast is sent so other tabs can refresh.
                            if (dictionaryActivity.getDatabaseAccessor().isInStudyPlan(newText)) {
                                dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(detailsInfo[0]);
                                getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                                buttonText = addToStudyPlan;
                                img = R.drawable.ic_add_fav;
                            } else {
                                dictionaryActivity.getDatabaseAccessor().addToStudyPlan(detailsInfo[0], newText, System.currentTimeMillis());
                                getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                                buttonText = removeFromStudyPlan;
                                img = R.drawable.ic_remove_fav;
                            }
                            dictionaryActivity.getDatabaseAccessor().addToHistory(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                            ((DictionaryActivity) getActivity()).setHistoryChanged(true);
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    try {
                        if (detailsInfo != null) {
                            // onPostExecute runs on the UI thread, so the icon chosen in the
                            // background is applied here.
                            addToStudyPlanButton.setImageResource(img);
                            addToStudyPlanButton.setEnabled(true);
                            addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
                        } else {
                            if (selectFirstWord) {
                                addToStudyPlanButton.setEnabled(false);
                                addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                                Toast.makeText(dictionaryActivity, getString(R.string.message_no_word_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        } else {
            new AsyncTask<String, String, String>() {
                private String[] detailsInfo;
                private String buttonText = "";
                private int img;

                @Override
                protected String doInBackground(String... strings) {
                    try {
                        // The other-language record is fetched without phonetics or antonyms; only
                        // its key is used.
                        detailsInfo = dictionaryActivity.getDatabaseAccessor().getDataFromOtherWord(newText, false, false);
                        if ((detailsInfo != null)) {
                            if (dictionaryActivity.getDatabaseAccessor().isInStudyPlanOther(newText)) {
                                dictionaryActivity.getDatabaseAccessor().removeFromStudyPlanOther(detailsInfo[0]);
                                getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                                buttonText = addToStudyPlan;
                                img = R.drawable.ic_add_fav;
                            } else {
                                dictionaryActivity.getDatabaseAccessor().addToStudyPlanOther(detailsInfo[0], newText, System.currentTimeMillis());
                                getTabRootManager().sendBroadcastMessage("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME", null);
                                buttonText = removeFromStudyPlan;
                                img = R.drawable.ic_remove_fav;
                            }
                            dictionaryActivity.getDatabaseAccessor().addToHistoryOther(detailsInfo[0], newText, System.currentTimeMillis(), dictionaryActivity.getMaximimNumberOfHistoryEntries());
                            ((DictionaryActivity) getActivity()).setHistoryChanged(true);
                        }
                    } catch (Exception e) {
                        LogUtils.log(dictionaryActivity, e);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String s) {
                    try {
                        if (detailsInfo != null) {
                            addToStudyPlanButton.setImageResource(img);
                            addToStudyPlanButton.setEnabled(true);
                            addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.colorPrimary));
                        } else {
                            if (selectFirstWord) {
                                addToStudyPlanButton.setEnabled(false);
                                addToStudyPlanButton.setColorFilter(getActivity().getResources().getColor(R.color.enble_color));
                                Toast.makeText(dictionaryActivity, getString(R.string.message_no_word_found), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            if ("KEY_AUTO_SEARCH_ON_OFF".equals(key)) {
                isAutoSearchEnable = getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true);
                words.clear();
                // Installing an adapter over the just-cleared words list removes any suggestions
                // left from before the change.
                AutoCompleteAdapter adapter1 = new AutoCompleteAdapter(dictionaryActivity, inputField, android.R.layout.simple_list_item_1, words, false);
                inputField.setAdapter(adapter1);
            } else if ("KEY_BUILT_IN_KEYBOARD_ON_OFF".equals(key)) {
                handleLanguageButtonVisibility();
                // The custom keyboard is turned on only if the button is now visible and the
                // drawer is open; every other combination turns it off.
                if (isBuiltinKeyboardButtonVisible && switchViewAnimator.isOpened()) {
                    if (inputField.getText().length() > 0) {
                        inputField.setText("");
                    }
                    if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
                        isBuiltInKeyboardEnabled = true;
                        customKeyboard.registerEditText(inputField);
                        syncKeyboard();
                    }
                } else {
                    if (inputField.getText().length() > 0) {
                        inputField.setText("");
                    }
                    if (dictionaryActivity.isBuiltInKeyboardAvailble()) {
                        isBuiltInKeyboardEnabled = false;
                        customKeyboard.unregisterEditText(inputField);
                        syncKeyboard();
                    }
                }
            } else if ("KEY_AUTO_DETECT_LANGUAGE_ON_OFF".equals(key)) {
                handleLanguageButtonVisibility();
                syncKeyboard();
            } else if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
                handleFontSizeChanged();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Re-applies the same sizes init set: English size for input, bottom text and phonetics, and
     * the other size for output and top text. notifyDataSetChanged makes the detail list rebind
     * its rows.
     */
    private void handleFontSizeChanged() {
        try {
            englishTextSize = dictionaryActivity.getEnglishFontSize();
            otherTextSize = dictionaryActivity.getOtherFontSize();
            inputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);

            outputField.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);
            topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, otherTextSize);

            bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
            phoneticsField.setTextSize(TypedValue.COMPLEX_UNIT_PX, englishTextSize);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }

    /**
     * Shows and looks up a word whose language the caller states, instead of asking the database
     * as translateAndShow does. Drawer and mode follow english, English words are initial-capped,
     * and the lookup is always recorded for undo.
     */
    public void textLinkClicked(String str, boolean english) {
        try {
            hideAutoCompletePopUp = true;
            isEnglishMode = english;
            if (isEnglishMode) {
                switchViewAnimator.setDisplayedChild(0);
                inputField.setText(Utils.initCap(str));
            } else {
                switchViewAnimator.setDisplayedChild(1);
                inputField.setText(str);
            }
            inputField.setSelection(inputField.length());
            process(str, false, true);
        } catch (Exception e) {
            LogUtils.log(dictionaryActivity, e);
        }
    }
}
