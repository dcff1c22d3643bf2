/*
 * Callback interface reporting whether an ad finished with a completed reward.
 */
package com.evtevio.spiraapps.utils;

public interface OnShowAdCompleteListener {
    public void onShowAdComplete(boolean rewardCompleted);
}
