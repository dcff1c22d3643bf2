/*
 * Base screen for a tab: inflates one layout, keeps the tab manager and its activity, and offers
 * no-op lifecycle hooks that the manager calls and subclasses override, while navigation,
 * preferences and result requests are forwarded to the manager.
 */
package com.evtevio.spiraapps.tab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

public class AbstractViewController {

    private AbstractTabRootManager tabRootManager;
    private Activity activity;
    private View mainView;

    public AbstractViewController(AbstractTabRootManager tabRootManager, int layoutResId) {
        this.tabRootManager = tabRootManager;
        this.activity = tabRootManager.getActivity();
        // Inflated without a parent so the manager can add the view to its animator on push; the
        // manager must already hold its activity and inflater.
        this.mainView = tabRootManager.getLayoutInflater().inflate(layoutResId, null, false);
    }

    public AbstractTabRootManager getTabRootManager() {
        return this.tabRootManager;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The manager calls this when the controller is back on top after a pop, or on the manager's
     * own onResume, not on the first push.
     */
    public void onResume() {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void broadcastMessageReceived(String intentActionId, String intentExtraId) {

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    public void onDestroy() {

    }

    /**
     * Returning false lets the manager pop this controller on back.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void finish() {
        try {
            this.getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pushViewController(AbstractViewController viewController) {
        this.tabRootManager.pushViewController(viewController);
    }

    public void pushViewControllerClearingAll(AbstractViewController viewController) {
        this.tabRootManager.pushViewControllerClearingAll(viewController);
    }

    public View getView() {
        return this.mainView;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        this.tabRootManager.getActivity().startActivityForResult(intent, requestCode, this);
    }

    public SharedPreferences getSharedPreferences() {
        return this.tabRootManager.getSharedPreferences();
    }

    public String getString(int id) {
        return this.activity.getString(id);
    }

}
