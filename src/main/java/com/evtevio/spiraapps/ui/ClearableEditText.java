package com.evtevio.spiraapps.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * An EditText that shows a clear (x) icon at its end while it holds text; touching the icon
 * empties it. The static helpers are shared with ClearableAutoCompleteTextView.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(this);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(this);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon(this);
    }

    static void init(final TextView view) {
        updateClearIcon(view);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clearIfIconTouched(view, event);
                return false;
            }
        });
    }

    /**
     * Shows the icon, sized to one text line, while there is text and hides it otherwise; the
     * other compound drawables are kept.
     */
    static void updateClearIcon(final TextView view) {
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        Drawable clearIcon = null;
        if (view.length() > 0) {
            clearIcon = drawables[2] != null ? drawables[2] : ContextCompat.getDrawable(view.getContext(), android.R.drawable.ic_menu_close_clear_cancel);
            clearIcon.setBounds(0, 0, view.getLineHeight(), view.getLineHeight());
        }
        if (clearIcon != drawables[2]) {
            view.setCompoundDrawablesRelative(drawables[0], drawables[1], clearIcon, drawables[3]);
        }
    }

    /**
     * Empties the field when a touch is released on the icon. Returns whether it did.
     */
    static boolean clearIfIconTouched(final TextView view, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && view.getCompoundDrawablesRelative()[2] != null) {
            boolean onIcon = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                    ? event.getX() <= view.getTotalPaddingLeft()
                    : event.getX() >= view.getWidth() - view.getTotalPaddingRight();
            if (onIcon) {
                view.setText("");
                return true;
            }
        }
        return false;
    }
}
