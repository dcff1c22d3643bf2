/*
 * Builds the favorites menu screen from its layout and wires four buttons that each open a study
 * plan list. Two buttons show English entries and two show entries in the other language, each
 * sorted either newest first or alphabetically. Each label fills the one placeholder of a shared
 * format string with either the literal "English" or the language_name resource. Every click
 * builds a new list controller with the same tab root manager and an ordering text, then hands it
 * to pushViewController. The back key from this menu always goes to the home screen.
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

public class FavoritesMenuViewController extends AbstractViewController {

    private View view;
    private DictionaryActivity dictionaryActivity;

    public FavoritesMenuViewController(AbstractTabRootManager tabRootManager) {
        super(tabRootManager, R.layout.favorites);

        // The cast requires the hosting activity to be a DictionaryActivity; the reference is kept
        // for onBackPressed.
        dictionaryActivity = (DictionaryActivity) getActivity();

        // initialise view
        view = getView();
        Button orderByTimeButton = (Button) view.findViewById(R.id.button_study_plan_order_by_time);
        // Locale.ENGLISH keeps the formatting of the label independent of the device locale.
        orderByTimeButton.setText(String.format(Locale.ENGLISH, getString(R.string.study_plan_newest), "English"));
        orderByTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ordering text is passed unchanged into the new controller, which decides how
                // it is used.
                pushViewController(new StudyPlanViewController(getTabRootManager(), "add_time DESC"));
            }
        });

        Button orderByAlphabeticalButton = (Button) view.findViewById(R.id.button_study_plan_order_by_alphabetical);
        orderByAlphabeticalButton.setText(String.format(Locale.ENGLISH, getString(R.string.study_plan_alphabeticallly), "English"));
        orderByAlphabeticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushViewController(new StudyPlanViewController(getTabRootManager(), "word ASC"));
            }
        });

        Button orderByTimeButtonOther = (Button) view.findViewById(R.id.button_study_plan_other_order_by_time);
        orderByTimeButtonOther.setText(String.format(Locale.ENGLISH, getString(R.string.study_plan_newest), getString(R.string.language_name)));
        orderByTimeButtonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These are the same two orderings as above, but they open the other-language
                // controller.
                pushViewController(new StudyPlanOtherViewController(getTabRootManager(), "add_time DESC"));
            }
        });

        Button orderByAlphabeticalButtonOther = (Button) view.findViewById(R.id.button_study_plan_other_order_by_alphabetical);
        orderByAlphabeticalButtonOther.setText(String.format(Locale.ENGLISH, getString(R.string.study_plan_alphabeticallly), getString(R.string.language_name)));
        orderByAlphabeticalButtonOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushViewController(new StudyPlanOtherViewController(getTabRootManager(), "word ASC"));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides any soft keyboard left open by a previous screen each time this menu becomes
        // visible.
        Utils.hideKeyboard(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Does not call the base behaviour; it shows the home screen and always returns true.
        dictionaryActivity.showHome();
        return true;
    }
}
