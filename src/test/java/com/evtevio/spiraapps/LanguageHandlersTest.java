package com.evtevio.spiraapps;

import static org.junit.Assert.assertEquals;

import com.evtevio.spiraapps.languagehandlers.ArabicHandler;
import com.evtevio.spiraapps.languagehandlers.HebrewHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The right-to-left handlers' display forms: Arabic letters shaped by their neighbours, Hebrew punctuation marked. */
@RunWith(RobolectricTestRunner.class)
public class LanguageHandlersTest {

    @Test
    public void arabicLettersTakeOneFormEachByTheirNeighboursAndLamAlefLigates() {
        ArabicHandler arabic = new ArabicHandler();
        // beh initial, yeh medial, teh final
        assertEquals("\ufe91\ufef4\ufe96", arabic.formatToDisplay("\u0628\u064a\u062a"));
        // seen initial, lam-alef final, meem alone after alef, which joins nothing after it
        assertEquals("\ufeb3\ufefc\u0645", arabic.formatToDisplay("\u0633\u0644\u0627\u0645"));
        // lam-alef at the start, and lam with alef with hamza below
        assertEquals("\ufefb", arabic.formatToDisplay("\u0644\u0627"));
        assertEquals("\ufef9", arabic.formatToDisplay("\u0644\u0625"));
    }

    @Test
    public void hebrewPunctuationInARowIsMarkedOnceEach() {
        assertEquals("\u05e9\u05dc\u05d5\u05dd.\u200f?\u200f", new HebrewHandler().formatToDisplay("\u05e9\u05dc\u05d5\u05dd.?"));
    }
}
