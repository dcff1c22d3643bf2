package com.evtevio.spiraapps.custom.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * A Keyboard built from a keyboard XML resource.
 */
public class HindiKeyboard extends Keyboard {

    public HindiKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
