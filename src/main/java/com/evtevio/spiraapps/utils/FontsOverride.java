package com.evtevio.spiraapps.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {

    /**
     * Replaces a static Typeface field (e.g. "MONOSPACE") by reflection, so views that use that
     * typeface and are created afterwards show the given face.
     */
    public static void setDefaultFont(final Context context, final String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
