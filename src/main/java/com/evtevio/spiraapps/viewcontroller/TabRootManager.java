/*
 * Builds one tab's navigation root by pushing the first view controller chosen by tabIndex, from 0
 * to 3. Any other index leaves the stack empty.
 */
package com.evtevio.spiraapps.viewcontroller;

import android.view.LayoutInflater;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.tab.AbstractTabActivity;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;

public class TabRootManager extends AbstractTabRootManager {

	public TabRootManager(AbstractTabActivity activity, LayoutInflater layoutInflater, ViewAnimator viewAnimator, int tabIndex) {
		super(activity, layoutInflater, viewAnimator);

		switch (tabIndex) {
		case 0:
			pushViewController(new WordDetailsViewController(this));
			break;

		case 1:
			pushViewController(new FavoritesMenuViewController(this));
			break;

		case 2:
			pushViewController(new HistoryMenuViewController(this));
			break;

		case 3:
			pushViewController(new SettingsViewController(this));
			break;
		}
	}

}
