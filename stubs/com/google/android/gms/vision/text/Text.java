// Stand-in for recognised text (com.google.android.gms.vision.text.Text): a block, line or word
// with its text, its box in frame pixels and its parts (a block's lines, a line's words).
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

public class Text {

    private final String value;
    private final Rect boundingBox;
    private final List<Text> components;

    Text(String value, Rect boundingBox, List<Text> components) {
        this.value = value;
        this.boundingBox = boundingBox;
        this.components = components;
    }

    public String getValue() {
        return value;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public List<? extends Text> getComponents() {
        return components;
    }
}
