/*
 * Builds the settings screen of the dictionary. The constructor finds each widget in the inflated
 * settings layout and sets it from SharedPreferences or from the owning DictionaryActivity. Only
 * then does it attach a listener that writes the new value back and, for most options, passes it
 * to the activity. On newer API levels the copy scanner, the notification bar icon and the icon
 * over other apps are checked against each other, and a refused change brings up an alert instead
 * of being stored. Sections whose feature is unavailable are hidden and their widgets get no
 * listener, and the two dialog helpers confirm an app restart or a database reset.
 */
package com.evtevio.spiraapps.viewcontroller;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;
import com.evtevio.spiraapps.tab.AbstractViewController;
import com.evtevio.spiraapps.ui.NumberPicker;
import com.evtevio.spiraapps.utils.Constants;
import com.evtevio.spiraapps.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SettingsViewController extends AbstractViewController {
	private static final int GET_IMAGE_FROM_GALLERY = 2122;
    private static final int GET_IMAGE_FROM_CAMERA = 2123;
    private Uri imageUri;
    /**
     * Java runs field initializers after the superclass constructor returns and before the rest of
     * this constructor's body. So getActivity() and getView() here see whatever
     * super(abstactTabRootManager, R.layout.settings) has set up, and every findViewById below
     * relies on that layout already being inflated.
     */
    public DictionaryActivity dictionaryActivity = (DictionaryActivity) getActivity();

    /**
     * Shared by all the lookups in the constructor. The two container fields below are also
     * initializers that depend on this one, so it must stay declared above them.
     */
    private final View view = getView();
    private final View containerKeyboardOptions = view.findViewById(R.id.container_keyboard_options);
    private final View containerDetectLanguageOptions = view.findViewById(R.id.container_detect_language_options);
    private final CheckBox checkBoxAutoSearchOnOff;
    /**
     * Not final, because it is assigned only when the built-in keyboard is available. Otherwise it
     * stays null and its listener is never registered.
     */
    private CheckBox checkBoxBuiltinKeyboardOnOff;
    /**
     * Assigned only when the language charset is not similar to English, and left null otherwise,
     * so any new code that reads it must check for null first.
     */
    private CheckBox checkBoxAutoDetectLanguageOnOff;
    private final CheckBox checkBoxIconOnNotificationBarOnOff;
    /**
     * Public and read by the notification-bar and copy-scanner listeners. Those listeners check
     * that at least one icon stays on while the copy scanner is enabled.
     */
    public CheckBox checkBoxIconOnOtherApps;
    private final CheckBox checkBoxEnableOCR;
    private final CheckBox checkBoxKeepScreenOn ;
    private final CheckBox checkBoxCopyScannerOnOff ;
    public CheckBox checkBoxShowCopiedTextMeaningInPopup ;
    /**
     * Visible only while the copy scanner is on. Its checked button is stored as the boolean
     * COPY_SCAN_ONLY_ON_WORD rather than as a view id.
     */
    public RadioGroup radioGroupCopyScanner;
    private final RadioButton radioButtonrOnlyWord;
    private final RadioButton radioButtonrAnyText;



    private final View containerExampleOptions;
    private final CheckBox checkBoxShowExample;
    private final CheckBox checkBoxShowAntonyms;
    private final CheckBox checkBoxShowAddedWordsInSuggestion;
    private final CheckBox checkBoxEnableLinks;
    /**
     * Assigned only for the language codes listed in the constructor, and null for every other
     * language.
     */
    private CheckBox checkBoxUseDefaultFontForOtherLanguage;
    private final TextView resetDatabase;
    private final Spinner spinnerMaxNumHistory;
    private final Spinner spinnerMaxNumberOfWordsInSuggestion;
    private TextView english_font_label;
    private TextView other_font_label;
    private NumberPicker englishFontSizePicker;
    private NumberPicker otherFontSizePicker;
    public static final SimpleDateFormat SDF = new  SimpleDateFormat("hh:mm aa", Locale.US);


    public SettingsViewController(AbstractTabRootManager abstactTabRootManager) {
        super(abstactTabRootManager, R.layout.settings);

        containerKeyboardOptions.setVisibility(dictionaryActivity.isBuiltInKeyboardAvailble()?View.VISIBLE:View.GONE);
        containerDetectLanguageOptions.setVisibility(dictionaryActivity.isCharsetSimilarToEnglish()?View.GONE:View.VISIBLE);

        checkBoxAutoSearchOnOff = (CheckBox) view.findViewById(R.id.check_box_auto_suggestion);
        // Every checkbox is set from its stored value before its listener is attached. Setting a
        // CompoundButton with a listener already attached would fire it and write the value
        // straight back.
        checkBoxAutoSearchOnOff.setChecked(getSharedPreferences().getBoolean("KEY_AUTO_SEARCH_ON_OFF", true));

        checkBoxAutoSearchOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                getSharedPreferences().edit().putBoolean("KEY_AUTO_SEARCH_ON_OFF", isChecked)
                        .apply();
            }
        });

        if(dictionaryActivity.isBuiltInKeyboardAvailble()) {
            checkBoxBuiltinKeyboardOnOff = (CheckBox) view.findViewById(R.id.check_box_builtin_keyboard);
            checkBoxBuiltinKeyboardOnOff.setChecked(getSharedPreferences().getBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", true));

            checkBoxBuiltinKeyboardOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSharedPreferences().edit().putBoolean("KEY_BUILT_IN_KEYBOARD_ON_OFF", isChecked)
                            .apply();
                }
            });
        }

            // Inverted test. The auto-detect option is shown and wired only when the charset is
            // NOT similar to English.
            if(!dictionaryActivity.isCharsetSimilarToEnglish()) {
                checkBoxAutoDetectLanguageOnOff = (CheckBox) view.findViewById(R.id.check_box_detect_language);
                checkBoxAutoDetectLanguageOnOff.setChecked(getSharedPreferences().getBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", true));

                checkBoxAutoDetectLanguageOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        getSharedPreferences().edit().putBoolean("KEY_AUTO_DETECT_LANGUAGE_ON_OFF", isChecked)
                                .apply();

                    }
                });


        }




        checkBoxIconOnNotificationBarOnOff = (CheckBox) view.findViewById(R.id.check_box_show_on_notification_bar);
        checkBoxIconOnNotificationBarOnOff.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", true));

        checkBoxIconOnOtherApps = (CheckBox) view.findViewById(R.id.check_box_show_icon_on_other_apps);
        // Unlike the other checkboxes, the fallback here comes from Constants rather than a
        // literal true or false.
        checkBoxIconOnOtherApps.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", Constants.DEFAULT_SHOW_ICON_ON_OTHER_APPS));

        checkBoxIconOnNotificationBarOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Refuses only in one case: turning this off while the other-apps icon is off and
                // the copy scanner is on, on API 26 or higher. Then the preference is not written
                // and the alert's OK checks the box again. checkBoxCopyScannerOnOff is
                // assigned later in the constructor, but this code runs only on user interaction,
                // after the field is set.
                if(!isChecked && checkBoxIconOnOtherApps.isChecked() == false &&checkBoxCopyScannerOnOff.isChecked() && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                    Utils.showAlertMessage(getActivity(),getString(R.string.notification_bar_dependency), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            checkBoxIconOnNotificationBarOnOff.setChecked(true);
                        }
                    });

                }else {
                    getSharedPreferences().edit().putBoolean("KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF", isChecked)
                            .apply();
                    // Called after the write, so that the helper sees the new value when it
                    // re-reads the preferences.
                    Utils.manageClipboardAndNotificationbar(getActivity());
                }



            }
        });
        checkBoxIconOnOtherApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Keeps at least one icon on while the copy scanner is enabled on API 26 or
                // higher. Example: the notification-bar box is off, the scanner is on, and the
                // user unchecks this box. The alert's OK re-checks it, which fires this listener
                // again with isChecked true. The else branch then stores true and may ask for the
                // overlay permission.
                if(isChecked==false && checkBoxIconOnNotificationBarOnOff.isChecked()==false &&checkBoxCopyScannerOnOff.isChecked() && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                    Utils.showAlertMessage(getActivity(),getString(R.string.notification_bar_dependency), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkBoxIconOnOtherApps.setChecked(true);
                        }
                    });



                }else {
                    getSharedPreferences().edit().putBoolean("KEY_SHOW_ICON_ON_OTHER_APPS", isChecked)
                            .apply();
                    // Runs on both check and uncheck. Whether a permission popup actually appears
                    // is decided inside the activity.
                    dictionaryActivity.showOverlayPermissionPopupIfRequired();

                }
            }
        });

        checkBoxEnableOCR = (CheckBox) view.findViewById(R.id.check_box_enable_ocr);
        // If text recognition is not operational, the OCR section is hidden and checkBoxEnableOCR
        // is found but left unset and without a listener.
        if(Utils.isTextRecognizerOperational(dictionaryActivity)) {
            view.findViewById(R.id.container_ocr_options).setVisibility(View.VISIBLE);
            checkBoxEnableOCR.setChecked(dictionaryActivity.isOCREnabled());
            checkBoxEnableOCR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    getSharedPreferences().edit().putBoolean("KEY_ENABLE_OCR", isChecked)
                            .apply();
                    dictionaryActivity.setOCREnabled(isChecked);
                }
            });
        }else{
            view.findViewById(R.id.container_ocr_options).setVisibility(View.GONE);
        }

        checkBoxKeepScreenOn = (CheckBox) view.findViewById(R.id.check_box_keep_screen_on);
        // Starts from the activity's current flag, not from SharedPreferences directly, and the
        // listener keeps the preference and the activity in step.
        checkBoxKeepScreenOn.setChecked(dictionaryActivity.isKeepScreenOn());
        checkBoxKeepScreenOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                getSharedPreferences().edit().putBoolean("KEY_KEEP_SCREEN_ON", isChecked)
                        .apply();
                // Two separate calls: the first records the flag on the activity and the second
                // applies it to the screen.
                dictionaryActivity.setKeepScreenOn(isChecked);
                dictionaryActivity.keepScreenOn(isChecked);
            }
        });

        checkBoxCopyScannerOnOff = (CheckBox) view.findViewById(R.id.check_box_copy_scanner);
        checkBoxShowCopiedTextMeaningInPopup = (CheckBox) view.findViewById(R.id.check_box_show_copied_as_popup);
        radioGroupCopyScanner = (RadioGroup) view.findViewById(R.id.radio_group_copy_scanner);
        radioButtonrOnlyWord = (RadioButton) view.findViewById(R.id.rb_only_word);
        radioButtonrAnyText = (RadioButton) view.findViewById(R.id.rb_any_text);
        // The copy scanner defaults to off, while the popup option under it defaults to on.
        checkBoxCopyScannerOnOff.setChecked(getSharedPreferences().getBoolean("COPY_SCANNER_ON_OFF", false));
        checkBoxShowCopiedTextMeaningInPopup.setChecked(getSharedPreferences().getBoolean("SHOW_MEANING_AS_POPUP_ON_COPY", true));
        // The radio group and the popup checkbox are shown only while the scanner is on. They are
        // set here before any listener exists, so nothing is written at startup.
        radioGroupCopyScanner.setVisibility(checkBoxCopyScannerOnOff.isChecked()? View.VISIBLE: View.GONE);
        checkBoxShowCopiedTextMeaningInPopup.setVisibility(checkBoxCopyScannerOnOff.isChecked()? View.VISIBLE: View.GONE);
        // A missing key falls back to false, which selects rb_any_text.
        radioGroupCopyScanner.check(getSharedPreferences().getBoolean("COPY_SCAN_ONLY_ON_WORD",false)?R.id.rb_only_word : R.id.rb_any_text);
        checkBoxCopyScannerOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // From API 29 up, the scanner needs the draw-over-other-apps permission. Turning
                // it on while Utils says that permission screen should be started also brings up
                // a two-button alert; the value is stored either way.
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                    if(Utils.shouldStartOverlayPermissionActivity(dictionaryActivity) && isChecked) {
                        Utils.showAlertMessage(dictionaryActivity, getString(R.string.request_draw_on_other_app_copy_to_search), getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the other-apps icon is already on, its permission popup is
                                // asked for directly. Otherwise checking that box fires its own
                                // listener, which stores the icon preference and asks for the same
                                // popup.
                                if(checkBoxIconOnOtherApps.isChecked()){
                                    dictionaryActivity.showOverlayPermissionPopupIfRequired();
                                }else{
                                    checkBoxIconOnOtherApps.setChecked(true);
                                }
                            }
                        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Unchecking fires this listener again with isChecked false, which
                                // passes the permission test and stores false.
                                checkBoxCopyScannerOnOff.setChecked(false);
                            }
                        });
                    }
                    getSharedPreferences().edit().putBoolean("COPY_SCANNER_ON_OFF", isChecked)
                            .apply();
                    Utils.manageClipboardAndNotificationbar(getActivity());
                    radioGroupCopyScanner.setVisibility(isChecked? View.VISIBLE: View.GONE);
                    checkBoxShowCopiedTextMeaningInPopup.setVisibility(checkBoxCopyScannerOnOff.isChecked()? View.VISIBLE: View.GONE);

                }else if(isChecked && checkBoxIconOnNotificationBarOnOff.isChecked() == false && checkBoxIconOnOtherApps.isChecked() == false && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
                    Utils.showAlertMessage(getActivity(),getString(R.string.copy_scanner_dependency), getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            checkBoxCopyScannerOnOff.setChecked(false);
                        }
                    });

                }
                else {
                    getSharedPreferences().edit().putBoolean("COPY_SCANNER_ON_OFF", isChecked)
                            .apply();
                    Utils.manageClipboardAndNotificationbar(getActivity());
                    // Uses isChecked, which equals the box state here, to show or hide the radio
                    // group along with the popup option.
                    radioGroupCopyScanner.setVisibility(isChecked? View.VISIBLE: View.GONE);
                    checkBoxShowCopiedTextMeaningInPopup.setVisibility(checkBoxCopyScannerOnOff.isChecked()? View.VISIBLE: View.GONE);

                    // Compares Build.MANUFACTURER with the literal case-insensitively, and shows
                    // the extra popup only when the scanner is being turned on.
                    if(isChecked && "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)){
                        dictionaryActivity.showPopupCopyToSearchAndFloatingIcon();
                    }
                }

            }
        });
        checkBoxShowCopiedTextMeaningInPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSharedPreferences().edit().putBoolean("SHOW_MEANING_AS_POPUP_ON_COPY", isChecked)
                            .apply();
                }
            });

            RadioGroup.OnCheckedChangeListener copyScannerListener = new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Stores true only for rb_only_word, so any other id in the group counts as
                    // any text.
                    getSharedPreferences().edit().putBoolean("COPY_SCAN_ONLY_ON_WORD", checkedId ==R.id.rb_only_word)
                            .apply();
                }
            };
            radioGroupCopyScanner.setOnCheckedChangeListener(copyScannerListener);



        containerExampleOptions = view.findViewById(R.id.container_example_elements);
        containerExampleOptions.setVisibility(View.VISIBLE);

        checkBoxShowExample = (CheckBox) view.findViewById(R.id.check_box_show_example);
        checkBoxShowExample.setChecked(getSharedPreferences().getBoolean("KEY_EXAMPLE_ON_OFF", true));

        checkBoxShowExample.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                getSharedPreferences().edit().putBoolean("KEY_EXAMPLE_ON_OFF", isChecked)
                        .apply();

                // Like most options below, the value is both stored and passed to the activity, so
                // the change takes effect without a restart.
                dictionaryActivity.setShowExample(isChecked);

            }
        });
        checkBoxShowAntonyms = (CheckBox) view.findViewById(R.id.check_box_show_antonyms);
        checkBoxShowAntonyms.setChecked(getSharedPreferences().getBoolean("KEY_ANTONYM_ON_OFF", true));

        checkBoxShowAntonyms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences().edit().putBoolean("KEY_ANTONYM_ON_OFF", isChecked)
                        .apply();
                dictionaryActivity.setShowAntonyms(isChecked);
            }
        });

        checkBoxShowAddedWordsInSuggestion = (CheckBox) view.findViewById(R.id.check_box_show_added_word_in_word_suggestion);
        // The fallback for a missing key is taken from the activity's isWordAdded() rather than a
        // fixed value.
        checkBoxShowAddedWordsInSuggestion.setChecked(getSharedPreferences().getBoolean("KEY_SHOW_ADDED_WORDS_IN_SUGGESTION", dictionaryActivity.isWordAdded()));
        checkBoxShowAddedWordsInSuggestion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences().edit().putBoolean("KEY_SHOW_ADDED_WORDS_IN_SUGGESTION", isChecked)
                        .apply();
                dictionaryActivity.setShowAddedWordInWordSuggestion(isChecked);
            }
        });

        checkBoxEnableLinks = (CheckBox) view.findViewById(R.id.check_box_enable_link);
        checkBoxEnableLinks.setChecked(getSharedPreferences().getBoolean("KEY_ENABLE_LINKS", true));

        checkBoxEnableLinks.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences().edit().putBoolean("KEY_ENABLE_LINKS", isChecked)
                        .apply();
                dictionaryActivity.setEnableLinks(isChecked);
            }
        });

        String languageCode = dictionaryActivity.getLanguageCode();

        // Shows the default-font option for exactly these twenty-one language codes. Any other
        // code hides the container and leaves checkBoxUseDefaultFontForOtherLanguage null.
        if(languageCode.equals("ar") || languageCode.equals("ps") || languageCode.equals("fa") ||
                languageCode.equals("he") || languageCode.equals("hy") || languageCode.equals("bn") ||
                languageCode.equals("ta") || languageCode.equals("te") || languageCode.equals("kn") ||
                languageCode.equals("ur") || languageCode.equals("ka") || languageCode.equals("th") ||
                languageCode.equals("ne") || languageCode.equals("pa") || languageCode.equals("km") ||
                languageCode.equals("lo") || languageCode.equals("mr") || languageCode.equals("hi") ||
                languageCode.equals("gu") || languageCode.equals("my") || languageCode.equals("ml")
                ){


            view.findViewById(R.id.container_use_default_font_for_other).setVisibility(View.VISIBLE);

            checkBoxUseDefaultFontForOtherLanguage = (CheckBox) view.findViewById(R.id.check_box_use_default_font_for_other);
            // The box starts from the activity's value, but the listener writes only the
            // preference. It does not tell the activity; instead it offers a restart.
            checkBoxUseDefaultFontForOtherLanguage.setChecked(dictionaryActivity.isUseDefaultFontForOtherLanguage());

            checkBoxUseDefaultFontForOtherLanguage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    getSharedPreferences().edit().putBoolean("KEY_USE_DEFAULT_FONT_FOR_OTHER_LANGUAGE", isChecked)
                            .apply();
                    showFontChangeRestartMessage();
                }
            });
        }else{
            view.findViewById(R.id.container_use_default_font_for_other).setVisibility(View.GONE);
        }


        resetDatabase = (TextView) view.findViewById(R.id.button_reset_database);
        resetDatabase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetDatabaseMessage();
            }
        });

        Button restoreToDefault = (Button) view.findViewById(R.id.button_restore_default);
        restoreToDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear() removes every key in this preferences file. After the restart, every
                // getBoolean, getInt and getFloat above falls back to its default.
                getSharedPreferences().edit().clear().apply();
                dictionaryActivity.restartApp();
            }
        });


        spinnerMaxNumHistory = (Spinner) view.findViewById(R.id.spinner_max_number_of_entry_in_history);
        spinnerMaxNumberOfWordsInSuggestion = (Spinner) view.findViewById(R.id.spinner_max_number_of_words_in_suggestion);
        // The stored limit must equal one of the MAX_NUMBER_OF_HISTORY_ENTRIES strings for the
        // setup inside the loop to run.
        int maxHistoryEntries = dictionaryActivity.getMaximimNumberOfHistoryEntries();

        // Everything from the history adapter down to the font pickers runs inside the matching
        // iteration. If no entry matches the current limit, none of those widgets get an adapter,
        // a selection, labels or listeners. Example: a limit of 200 matches at i = 2, so the
        // spinner opens on its third item.
        for (int i = 0; i < MAX_NUMBER_OF_HISTORY_ENTRIES.length; i++) {

           if(  Integer.parseInt(MAX_NUMBER_OF_HISTORY_ENTRIES[i]) == maxHistoryEntries){
               ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>
                       (getActivity(), android.R.layout.simple_spinner_item,
                               MAX_NUMBER_OF_HISTORY_ENTRIES);
               arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
               spinnerMaxNumHistory.setAdapter(arrayAdapter);
               // The selection is set before the listener is attached. The listener maps a
               // position back through the same array, so position 4 becomes 1000.
               spinnerMaxNumHistory.setSelection(i);
               spinnerMaxNumHistory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                   @Override
                   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       dictionaryActivity.setMaximimNumberOfHistoryEntries(Integer.parseInt(MAX_NUMBER_OF_HISTORY_ENTRIES[position]));
                   }

                   @Override
                   public void onNothingSelected(AdapterView<?> parent) {

                   }
               });

               spinnerMaxNumberOfWordsInSuggestion.setSelection(Utils.maximumNumberOfSuggestioValueToIndexConverter(getSharedPreferences()
                       .getInt("KEY_MAX_NUM_WORDS_IN_SUGGESTION", 5)));

               spinnerMaxNumberOfWordsInSuggestion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                       @Override
                       public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                       int maximumNumberOfSuggestio = Utils.maximumNumberOfSuggestioIndexToValueConverter(position);
                       getSharedPreferences().edit().putInt("KEY_MAX_NUM_WORDS_IN_SUGGESTION", maximumNumberOfSuggestio)
                               .apply();
                       // Both the preference and the activity are updated, so the new suggestion
                       // count is used at once.
                       dictionaryActivity.setNumberOfWordsInSuggestion(maximumNumberOfSuggestio);

                   }

                   @Override
                   public void onNothingSelected(AdapterView<?> parent) {

                   }
               });


               english_font_label = (TextView) view.findViewById(R.id.english_font_label);
               english_font_label.setText(String.format(getString(R.string.message_font_size), "English"));
               other_font_label = (TextView) view.findViewById(R.id.other_font_label);
               other_font_label.setText(String.format(getString(R.string.message_font_size), getString(R.string.language_name)));

               String [] values = new String [] {
                       "50",
                       "60",
                       "70",
                       "80",
                       "90",
                       "100",
                       "110",
                       "120",
                       "130",
                       "140",
                       "150",
                       "160",
                       "170",
                       "180",
                       "190",
                       "200"

               };

               englishFontSizePicker = (NumberPicker) view.findViewById(R.id.english_font_size);
               otherFontSizePicker = (NumberPicker) view.findViewById(R.id.other_font_size);
               englishFontSizePicker.setRange(5,20,values);
               otherFontSizePicker.setRange(5,20,values);
               // The stored font factor is multiplied by 10 and cast to int, which truncates. A
               // factor of 1.0 becomes 10 (label "100"), and a stored 1.25 would become 12.
               englishFontSizePicker.setCurrent((int)(getSharedPreferences().getFloat("KEY_FONT_FACTOR_ENGLISH",1.0f)*10));
               otherFontSizePicker.setCurrent((int)(getSharedPreferences().getFloat("KEY_FONT_FACTOR_BENGALI",1.0f)*10));

               englishFontSizePicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
                   @Override
                   public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                       // The inverse of the load step: a picker value of 13 is stored as the float
                       // 1.3.
                       getSharedPreferences().edit().putFloat("KEY_FONT_FACTOR_ENGLISH", (newVal/10f))
                               .apply();

                   }
               });
               otherFontSizePicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
                   @Override
                   public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                       getSharedPreferences().edit().putFloat("KEY_FONT_FACTOR_BENGALI", (newVal/10f))
                               .apply();

                   }
               });

               // Stops at the first matching entry, so only one set of adapters and listeners is
               // ever attached.
               break;
           }
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Asks for a restart after a font preference has already been written. "Yes" restarts the app,
     * and "No" closes the dialog with the new value still stored.
     */
    public void showFontChangeRestartMessage(){
        Utils.showAlertMessage(dictionaryActivity, getString(R.string.message_font_effect), getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dictionaryActivity.restartApp();

            }
        }, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * The database is reset only when the user confirms with "Yes". "No" does nothing.
     */
    public void showResetDatabaseMessage(){
        Utils.showAlertMessage(dictionaryActivity, getString(R.string.message_reset_database), getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dictionaryActivity.resetDatabase();

            }
        }, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any soft keyboard left open by another tab each time this screen comes back into
        // view.
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Always goes to the home screen and returns true, which reports the back press as
        // handled.
        dictionaryActivity.showHome();
        return true;
    }

    /**
     * Static, so it exists before any instance is built, even though it is declared after the
     * constructor that reads it. Each entry serves as a spinner label and is also parsed as an
     * int, so every entry must be a valid integer string.
     */
    public static final String [] MAX_NUMBER_OF_HISTORY_ENTRIES = new String [] {
        "50",
                "100",
                "200",
                "500",
                "1000",
                "2000",
                "10000"
    };

}
