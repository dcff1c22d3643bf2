// Stand-in for a recognised text block (com.google.android.gms.vision.text.TextBlock): its value
// is its lines joined with "\n", its components are the lines, whose components are the words.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public class TextBlock extends Text {

    TextBlock(String value, Rect boundingBox, List<Text> lines) {
        super(value, boundingBox, lines);
    }
}
