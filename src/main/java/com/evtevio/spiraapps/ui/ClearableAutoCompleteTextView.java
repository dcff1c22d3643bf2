package com.evtevio.spiraapps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An AutoCompleteTextView with the clear (x) icon of ClearableEditText. When another touch
 * listener replaces the default one (the built-in keyboard), that listener calls onCustomTouch.
 */
public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ClearableEditText.init(this);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ClearableEditText.init(this);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        ClearableEditText.updateClearIcon(this);
    }

    /**
     * Empties the field when the touch is released on the clear icon; returns whether it did.
     */
    public boolean onCustomTouch(MotionEvent event) {
        return ClearableEditText.clearIfIconTouched(this, event);
    }
}
