/*
 * Prepares Tamil words for display: with a Tamil locale available the text is returned unchanged,
 * otherwise each of the vowel signs U+0BC6, U+0BC7 and U+0BC8 is moved before the character
 * preceding it; input hooks return their argument as is.
 */
package com.evtevio.spiraapps.languagehandlers;

import java.util.Locale;

public class TamilHandler implements StringHandler {

    private boolean isTamilSupported = false;


    public TamilHandler() {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales) {
            if (locale.getLanguage().equalsIgnoreCase("ta")) {
                isTamilSupported = true;
                return;
            }
        }

    }

    public String formatToDisplay(String wordString) {
        if (isTamilSupported) return wordString;

        // A null word throws inside the try, so the trace is printed and the empty string is
        // returned; with Tamil found, null is returned as given.
        String output = "";
        try {
            StringBuffer sb = new StringBuffer();

            // Move the vowel sign in front of the preceding character
            for (int i = 0; i < wordString.length(); i++) {
                char ch = wordString.charAt(i);
                if ((ch == '\u0BC6' || ch == '\u0BC7' || ch == '\u0BC8') && i > 0) {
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
