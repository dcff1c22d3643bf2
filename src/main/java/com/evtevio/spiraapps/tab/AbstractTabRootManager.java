/*
 * Keeps a tab's screens as a stack of view controllers mirrored by the children of one
 * ViewAnimator, so the controller on top owns the displayed view. Push adds the controller's view
 * and shows it; pop shows the view below, resumes the new top, then removes and destroys the old
 * one. Back presses, lifecycle calls, broadcasts and preference changes are routed to the top
 * controller or to all of them. Most methods print and swallow exceptions rather than pass them
 * on.
 */
package com.evtevio.spiraapps.tab;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import java.util.Stack;

/**
 * Utility for making a tab an independent stack view of Views.
 */
public class AbstractTabRootManager {

    private ViewAnimator viewAnimator;
    private AbstractTabActivity activity;
    /**
     * Index 0 is the first controller pushed and the top is the last; while pushes and pops go
     * through this class, each entry's view is the animator child at the same position.
     */
    private Stack<AbstractViewController> viewControllerInterfaces;
    private LayoutInflater layoutInflater;

    /**
     * Construction of a root in a tab. Also pass in a root view, where each new view is added as a
     * child to an animator.
     * @param activity activity that is passed to the ViewController to identify what activity it is a part of.
     * @param layoutInflater inflater creating the views.
     * @param viewAnimator view to set children inside of.
     */
    public AbstractTabRootManager(AbstractTabActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator) {
        try {
            this.activity = activity;
            this.layoutInflater = layoutInflater;
            this.viewAnimator = viewAnimator;
            this.viewControllerInterfaces = new Stack<>();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResume() {
        try {
            if (this.viewControllerInterfaces.size() > 0) {
                this.viewControllerInterfaces.peek().onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pushViewController(AbstractViewController viewController) {
        try {
            this.viewControllerInterfaces.push(viewController);
            this.viewAnimator.addView(viewController.getView());
            // The new view is the last child, so index count-1 displays it; the pushed controller
            // gets no onResume call here.
            this.viewAnimator.setDisplayedChild(this.viewAnimator.getChildCount() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every controller on the stack gets onDestroy before the new one is pushed.
     */
    public void pushViewControllerClearingAll(AbstractViewController viewController) {
        try {
            // Views go first, then controllers are destroyed top to bottom, so the new controller
            // starts alone at animator index 0.
            this.viewAnimator.removeAllViews();
            while (this.viewControllerInterfaces.size() > 0) {
                (this.viewControllerInterfaces.pop()).onDestroy();
            }
            this.viewControllerInterfaces.clear();
            this.pushViewController(viewController);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void popViewController() {
        try {
            if (this.viewControllerInterfaces.size() > 0) {
                AbstractViewController controller = this.viewControllerInterfaces.pop();
                if (this.viewControllerInterfaces.size() > 0) {
                    // The popped view is still the last child, so count-2 is the new top's view,
                    // e.g. 3 children shows index 1; it is shown and resumed before the old view
                    // is removed.
                    this.viewAnimator.setDisplayedChild(this.viewAnimator.getChildCount() - 2);
                    this.viewControllerInterfaces.peek().onResume();
                }
                this.viewAnimator.removeView(controller.getView());
                // Destroyed only after its view has left the animator; popping an empty stack does
                // nothing.
                controller.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LayoutInflater getLayoutInflater() {
        return this.layoutInflater;
    }

    public AbstractTabActivity getActivity() {
        return this.activity;
    }

    public SharedPreferences getSharedPreferences() {
        return this.activity.getSharedPreferences();
    }

    public void sendBroadcastMessage(String intentActionId, String intentExtraId) {
        this.activity.sendBroadcastMessage(intentActionId, intentExtraId);
    }

    /**
     * Returns false on an empty stack and true if the top controller handles the press; otherwise
     * pops it and reports whether one is left, e.g. 2 on the stack gives true and 1 gives false,
     * so false means the tab has no screen left.
     */
    public boolean onBackPressed() {
        boolean returnValue = false;

        try {
            if (this.viewControllerInterfaces.size() <= 0) {
                return false;
            }

            boolean hasAction = this.viewControllerInterfaces.peek().onBackPressed();
            if (hasAction) {
                return hasAction;
            } else {
                this.popViewController();
                returnValue = this.viewControllerInterfaces.size() != 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public int getChildCount() {
        try {
            return this.viewControllerInterfaces.size();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Every controller is popped and gets onDestroy, and all views are removed.
     */
    public void onDestroy() {
        try {
            while (this.viewControllerInterfaces.size() > 0) {
                AbstractViewController controller = this.viewControllerInterfaces.pop();
                // Each pass clears all views, so after the first pass only the controllers remain
                // to be destroyed, top first.
                this.viewAnimator.removeAllViews();
                controller.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void broadcastMessageReceived(String intentActionId, String intentExtraId) {
        // Delivered bottom to top; an exception from one controller stops delivery to every
        // controller above it.
        for (int i = 0; i < this.viewControllerInterfaces.size(); i++) {
            try {
                this.viewControllerInterfaces.get(i).broadcastMessageReceived(intentActionId, intentExtraId);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Same order and stop-on-failure rule as broadcast delivery.
        for (int i = 0; i < this.viewControllerInterfaces.size(); i++) {
            try {
                this.viewControllerInterfaces.get(i).onSharedPreferenceChanged(sharedPreferences, key);
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
    }

}
