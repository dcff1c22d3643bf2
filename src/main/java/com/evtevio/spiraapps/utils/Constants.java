/*
 * Holds the app's shared constants as implicitly public static final fields: preference key
 * strings, file names, language-code tables, a word-splitting pattern and fixed IDs for
 * notifications and alarms. Services and the boot receiver read and write settings through these
 * keys, so it is a key's string value, not the field name, that ties stored data to code.
 */
package com.evtevio.spiraapps.utils;

import android.os.Build;

public interface Constants {

    String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

    String acc_link = "https://developer.example/apps";
    String privacy_link = "https://policy.example/home";
    /**
     * A character class repeated one or more times, matching a run of separators such as space,
     * comma, period, colon, slash, !, ? and +; splitting "hi, there!" on it yields "hi" and
     * "there".
     */
    String OTHER_SPLITTING_REG_EXP = "[[ ]*|[,]*|[\\.]*|[:]*|[/]*|[!]*|[?]*|[+]*]+";

    String ADDED_WORD_FILE_NAME = "added.txt";

    String BACKUP_FILE_NAME = "backup.txt";

    String KEY_AUTO_SEARCH_ON_OFF = "KEY_AUTO_SEARCH_ON_OFF";
    String KEY_BUILT_IN_KEYBOARD_ON_OFF = "KEY_BUILT_IN_KEYBOARD_ON_OFF";
    String KEY_SELECTED_KEYBOARD_INDEX = "KEY_SELECTED_KEYBOARD_INDEX";
    String KEY_PHONETICS_SYMBOL_ON_OFF = "KEY_PHONETICS_SYMBOL_ON_OFF";
    String KEY_USE_DEFAULT_FONT_FOR_OTHER_LANGUAGE = "KEY_USE_DEFAULT_FONT_FOR_OTHER_LANGUAGE";
    String KEY_AUTO_DETECT_LANGUAGE_ON_OFF = "KEY_AUTO_DETECT_LANGUAGE_ON_OFF";
    String KEY_IS_WORD_ADDED = "KEY_IS_WORD_ADDED";
    String COPY_SCAN_ONLY_ON_WORD = "COPY_SCAN_ONLY_ON_WORD";
    String LAST_COPIED_WORD = "LAST_COPIED_WORD";
    String LAST_COPY_TIME = "LAST_COPY_TIME";
    String LAST_COPY_SCANNER_START_TIME = "LAST_COPY_SCANNER_START_TIME";
    /**
     * This is a language code rather than a preference key, even though it sits among the keys.
     */
    String FROM_LANGUAGE_CODE = "en";
    String KEY_DEF_ON_OFF = "KEY_DEF_ON_OFF";
    String KEY_EXAMPLE_ON_OFF = "KEY_EXAMPLE_ON_OFF";
    String KEY_KEEP_SCREEN_ON = "KEY_KEEP_SCREEN_ON";
    String KEY_ANTONYM_ON_OFF = "KEY_ANTONYM_ON_OFF";
    String KEY_SHOW_ADDED_WORDS_IN_SUGGESTION = "KEY_SHOW_ADDED_WORDS_IN_SUGGESTION";
    /**
     * The stored key string differs from the field name, as it also does for KEY_FONT_FACTOR_OTHER
     * below; changing either value would orphan settings already saved under the old string.
     */
    String KEY_SHOW_BUILTIN_KEYBOARD_POPUP = "KEY_SHOW_BUILTIN_KEYBOARD";
    String KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF = "KEY_SHOW_ICON_ON_NOTIFICATION_BAR_ON_OFF";
    String SHOW_MEANING_AS_POPUP_ON_COPY = "SHOW_MEANING_AS_POPUP_ON_COPY";
    String KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME = "KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME";

    String KEY_FONT_FACTOR_OTHER = "KEY_FONT_FACTOR_BENGALI";

    /**
     * Codes here carry a leading dot, unlike TO_FONT_IN_SEARCH_FIELD, so lookups must use the same
     * form.
     */
    String[] BUILT_IN_KEYBOARD = new String[]{".ar", ".bn", ".gu", ".ur", ".mr", ".ne", ".hi", ".my", ".pa", ".km", ".ta", ".te", ".th", ".kn"};
    String KEY_FONT_FACTOR_ENGLISH = "KEY_FONT_FACTOR_ENGLISH";

    String KEY_APP_FONT = "KEY_APP_FONT";
    String KEY_MAX_NUMBER_OF_HISTORY_ENTRY = "KEY_MAX_NUMBER_OF_HISTORY_ENTRY";
    String KEY_MAX_NUM_WORDS_IN_SUGGESTION = "KEY_MAX_NUM_WORDS_IN_SUGGESTION";
    String KEY_SHOW_ICON_ON_OTHER_APPS = "KEY_SHOW_ICON_ON_OTHER_APPS";
    String KEY_SHOW_WORD_OF_THE_DAY = "KEY_SHOW_WORD_OF_THE_DAY";
    String KEY_WORD_OF_THE_DAY_NOTIFICATION_ID = "KEY_WORD_OF_THE_DAY_NOTIFICATION_ID";
    /**
     * True only on API levels above P, so the default differs by the device's OS version.
     */
    boolean DEFAULT_SHOW_ICON_ON_OTHER_APPS = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
    int WORD_OF_THE_DAY_ALARM_ID_5 = 115;
    int WORD_OF_THE_DAY_ALARM_ID_6 = 116;

    String KEY_ENABLE_LINKS = "KEY_ENABLE_LINKS";
    String KEY_ENABLE_ONLINE_TTS = "KEY_ENABLE_ONLINE_TTS";
    String KEY_ENABLE_OCR = "KEY_ENABLE_OCR";


    String KEY_LAST_SHOWN_POPUP_MESSAGE_ID = "KEY_LAST_SHOWN_POPUP_MESSAGE_ID";

    String KEY_ORC_MESSAGE_SHOWN = "KEY_ORC_MESSAGE_SHOWN";

    /**
     * Read by BootReceiver and by both clipboard services, each of which defaults to false when
     * the key is unset.
     */
    String COPY_SCANNER_ON_OFF = "COPY_SCANNER_ON_OFF";

    String[] ENGLISH_LIKE_CHAR_SET = new String[]{".af",
            ".az",
            ".be",
            ".fr",
            ".ca",
            ".de",
            ".eo",
            ".el",
            ".hmn",
            ".it",
            ".is",
            ".vi",
            ".tl",
            ".id",
            ".ig",
            ".ka",
            ".mi",
            ".mk",
            ".ms",
            ".mt",
            ".pt",
            ".ru",
            ".mn",
            ".nl",
            ".tr",
            ".es",
            ".id",
            ".no",
            ".ha",
            ".ht",
            ".hy",
            ".bs",
            ".ceb",
            ".jw",
            ".yo",
            ".sl",
            ".sk",
            ".sr",
            ".sw",
            ".sq",
            ".so",
            ".zu"};

    /**
     * Nested interfaces group the IDs; their fields are also implicitly public static final.
     */
    interface NOTIFICATION_ID {
        int DEFAULT_FOREGROUND_SERVICE = 131;
    }

    interface ACTION {
        String MAIN_ACTION = "com.evtevio.spiraapps.action.main";
    }

    String[] TO_FONT_IN_SEARCH_FIELD = new String[]{"lo", "gu", "ta", "mr", "ne", "pa", "th", "hi", "te", "ka", "kn", "km"};
}
