/*
 * Prepares Devanagari words for display: the text is returned unchanged if the runtime lists a
 * Marathi or Hindi locale, otherwise each U+093F vowel sign is moved before the character
 * preceding it; input hooks return their argument as is.
 */
package com.evtevio.spiraapps.languagehandlers;

import java.util.Locale;

public class MarathiHandler implements StringHandler {

    private boolean isMarathiSupported = false;

    /**
     * Either language code ends the scan with the flag set for the object's lifetime.
     */
    public MarathiHandler() {
        Locale[] locales = Locale.getAvailableLocales();
        for (int i  = 0; i < locales.length; i++) {
            if (locales[i].getLanguage().equalsIgnoreCase("MR")) {
                isMarathiSupported = true;
                break;
            } else if (locales[i].getLanguage().equalsIgnoreCase("HI")) {
                isMarathiSupported = true;
                break;
            }
        }
    }

    public String formatToDisplay(String wordString) {
        if (isMarathiSupported) return wordString;

        String output = "";
        try {
            StringBuffer sb = new StringBuffer();

            // Move the vowel sign in front of the preceding character
            for (int i = 0; i < wordString.length(); i++) {
                char ch = wordString.charAt(i);
                if (ch == '\u093F' && i > 0) {
                    // Since the builder holds i chars at this point, inserting at i-1 puts the
                    // sign before the last output char: X, U+093F gives U+093F, X.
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
