/*
 * Per-language string hooks: one for display and two for input.
 */
package com.evtevio.spiraapps.languagehandlers;

public interface StringHandler {

    public String formatToDisplay(String wordString);
    public String formatInput(String wordString);
    public String reversreInput(String wordString);

}
