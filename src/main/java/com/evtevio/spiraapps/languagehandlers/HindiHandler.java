/*
 * Prepares Devanagari words for display: with a Hindi locale available the text is returned
 * unchanged, otherwise each U+093F vowel sign is moved before the character preceding it; input
 * hooks return their argument as is.
 */
package com.evtevio.spiraapps.languagehandlers;

import java.util.Locale;

public class HindiHandler implements StringHandler {

    private boolean isHindiSupported = false;


    public HindiHandler() {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            if (locale.getLanguage().equalsIgnoreCase("HI")) {
                isHindiSupported = true;
                return;
            }
        }

    }

    public String formatToDisplay(String wordString) {
        if (isHindiSupported) return wordString;

        String output = "";
        try {
            StringBuffer sb = new StringBuffer();

            // Move the vowel sign in front of the preceding character
            for (int i = 0; i < wordString.length(); i++) {
                char ch = wordString.charAt(i);
                // The builder holds exactly i chars here, so inserting at i-1 puts the sign before
                // the last output char: X, U+093F becomes U+093F, X, while a sign at index 0 is
                // simply appended.
                if (ch == '\u093F' && i > 0) {
                    sb.insert(i - 1, ch);

                } else {
                    sb.append(ch);
                }
            }

            output = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }

    public String formatInput(String wordString) {
        return wordString;
    }

    public String reversreInput(String wordString) {
        return wordString;
    }

}
