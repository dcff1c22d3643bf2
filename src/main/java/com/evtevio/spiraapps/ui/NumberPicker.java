/*
 * Builds a horizontal row in code, made of a minus button, a value label and a plus button. The
 * buttons call step, which clamps the value through setCurrent and notifies the listener only when
 * the value actually moved. setRange clamps the existing value into the new bounds and refreshes
 * the label.
 */
package com.evtevio.spiraapps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A "-" value "+" picker over start..end that shows displayed[value - start]. Only the buttons
 * report changes; setCurrent does not.
 */
public class NumberPicker extends LinearLayout {

    public interface OnChangedListener {
        void onChanged(NumberPicker picker, int oldVal, int newVal);
    }

    private final TextView valueView;
    private int start;
    private int end;
    /**
     * Optional labels indexed by value minus start; when null, the number itself is shown.
     */
    private String[] displayed;
    private int current;
    private OnChangedListener onChangedListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(-1);
            }
        });

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER);
        valueView.setMinEms(3);

        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(1);
            }
        });

        addView(decrement);
        addView(valueView);
        addView(increment);
    }

    public void setRange(int start, int end, String[] displayed) {
        this.start = start;
        this.end = end;
        this.displayed = displayed;
        // Re-applies the current value so it is clamped into the new range, for example 7 becomes
        // 5 for the range 1..5.
        setCurrent(current);
    }

    public void setCurrent(int current) {
        // With start 1 and end 5, 0 becomes 1 and 9 becomes 5.
        this.current = Math.max(start, Math.min(end, current));
        valueView.setText(displayed != null ? displayed[this.current - start] : String.valueOf(this.current));
    }

    public void setOnChangeListener(OnChangedListener onChangedListener) {
        this.onChangedListener = onChangedListener;
    }

    private void step(int delta) {
        final int oldVal = current;
        setCurrent(current + delta);
        // At either end the clamp leaves the value unchanged, so pressing + at end fires no
        // callback.
        if (current != oldVal && onChangedListener != null) {
            onChangedListener.onChanged(this, oldVal, current);
        }
    }
}
