/*
 * Builds the history menu screen from its layout and wires four buttons that each open a history
 * list. Two buttons open the English history and two open the other-language history, each sorted
 * either newest first or alphabetically. The labels fill one placeholder in a shared format string
 * with either "English" or the language_name resource. Every click creates a list controller with
 * the same tab root manager and an ordering text, then passes it to pushViewController. The back
 * key always returns to the home screen.
 */
package com.evtevio.spiraapps.viewcontroller;

import android.view.View;
import android.widget.Button;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;
import com.evtevio.spiraapps.tab.AbstractViewController;
import com.evtevio.spiraapps.utils.Utils;

import java.util.Locale;

public class HistoryMenuViewController extends AbstractViewController {

    private View view;
    private DictionaryActivity dictionaryActivity;

    public HistoryMenuViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.histories);

        // The cast requires the hosting activity to be a DictionaryActivity; it is kept for the
        // back handler.
        dictionaryActivity = (DictionaryActivity) getActivity();

        //initialise view
        view = getView();
        Button orderByTimeButton = (Button) view.findViewById(R.id.button_history_order_by_time);
        // Locale.ENGLISH fixes the formatting regardless of the device locale.
        orderByTimeButton.setText(String.format(Locale.ENGLISH, getString(R.string.history_newest), "English"));
        orderByTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ordering text is handed unchanged to the history list it opens.
                pushViewController(new HistoryViewController(getTabRootManager(), "add_time DESC"));
            }
        });

        Button orderByAlphabeticalButton = (Button) view.findViewById(R.id.button_history_order_by_alphabetical);
        orderByAlphabeticalButton.setText(String.format(Locale.ENGLISH, getString(R.string.history_alphabeticallly), "English"));
        orderByAlphabeticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushViewController(new HistoryViewController(getTabRootManager(), "word ASC"));
            }
        });


        Button orderByTimeButtonOther = (Button) view.findViewById(R.id.button_history_other_order_by_time);
        orderByTimeButtonOther.setText(String.format(Locale.ENGLISH, getString(R.string.history_newest), getString(R.string.language_name)));
        orderByTimeButtonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same orderings as the English buttons, but they open the other-language history
                // list instead.
                pushViewController(new HistoryOtherViewController(getTabRootManager(), "add_time DESC"));
            }
        });

        Button orderByAlphabeticalButtonOther = (Button) view.findViewById(R.id.button_history_other_order_by_alphabetical);
        orderByAlphabeticalButtonOther.setText(String.format(Locale.ENGLISH, getString(R.string.history_alphabeticallly), getString(R.string.language_name)));
        orderByAlphabeticalButtonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushViewController(new HistoryOtherViewController(getTabRootManager(), "word ASC"));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the menu becomes visible again, so a keyboard left open by an earlier
        // screen is dismissed.
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Skips the base behaviour entirely: it shows home and always returns true.
        dictionaryActivity.showHome();
        return true;
    }
}
