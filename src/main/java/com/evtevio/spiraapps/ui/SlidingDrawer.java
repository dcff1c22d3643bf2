package com.evtevio.spiraapps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

/**
 * Two-state direction switch: child 0 is English input ("E>G", closed), child 1 the other
 * language ("G>E", opened). A tap by the user flips it and tells the listeners; setDisplayedChild
 * called from code flips it silently, so a word set right after it is not cleared.
 */
public class SlidingDrawer extends ViewAnimator {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return getDisplayedChild() == 1;
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
        this.onDrawerOpenListener = onDrawerOpenListener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
        this.onDrawerCloseListener = onDrawerCloseListener;
    }

    @Override
    public boolean performClick() {
        setDisplayedChild(isOpened() ? 0 : 1);
        if (isOpened()) {
            if (onDrawerOpenListener != null)
                onDrawerOpenListener.onDrawerOpened();
        } else if (onDrawerCloseListener != null) {
            onDrawerCloseListener.onDrawerClosed();
        }
        return super.performClick();
    }
}
