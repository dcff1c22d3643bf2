/*
 * Shows the other-language history as a checkable list, loaded off the UI thread in an order
 * chosen by the caller, with share and delete actions for checked rows. Each database row is
 * copied into a six-slot string array in historyData. The inner adapter binds these arrays, and
 * their last slot holds the "1"/"0" checked flag that the row checkboxes, the select-all checkbox,
 * sharing and deletion all read or write. Two view animators switch between a progress view and
 * the content, and between an empty-history message and the list. Data loads on construction and
 * again on resume when the activity reports a history change.
 */
package com.evtevio.spiraapps.viewcontroller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.tab.AbstractTabRootManager;
import com.evtevio.spiraapps.tab.AbstractViewController;
import com.evtevio.spiraapps.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryOtherViewController extends AbstractViewController {

    /**
     * SimpleDateFormat uses the device's default locale and time zone, so the same timestamp can
     * show different text on different devices.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public int gravity = Gravity.LEFT;
    /**
     * Slots in each row: 0 the value collected as the id for deletion, 1 the text in the first
     * view, 2 the formatted form of slot 3, 3 the value broadcast on tap, 4 the time text, 5 the
     * selection flag.
     */
    public final List<String[]> historyData = new ArrayList<String[]>();
    public HistoryListAdapter historyListAdapter;
    public ViewAnimator mainViewAnimator;
    public ViewAnimator listAndMessageViewAnimator;
    public Typeface toTypeface;
    public DictionaryActivity dictionaryActivity;
    private View view;
    private ListView listView;
    /**
     * Passed unchanged to the database accessor on every load, for example "add_time DESC" or
     * "word ASC" from the history menu.
     */
    private String ordering;
    private CheckBox checkBoxAll;

    public HistoryOtherViewController(AbstractTabRootManager tabRootManager, String ordering) {
        super(tabRootManager, R.layout.study_plan_or_history);

        this.ordering = ordering;
        dictionaryActivity = (DictionaryActivity) getActivity();
        historyListAdapter = new HistoryListAdapter(getActivity());

        //initialize views
        view = getView();
        listView = (ListView) view.findViewById(R.id.list_view);
        mainViewAnimator = (ViewAnimator) view.findViewById(R.id.main_view_flipper);
        // The main animator shows progress at child 0 and content at child 1; the inner one shows
        // the message at child 0 and the list at child 1.
        listAndMessageViewAnimator = (ViewAnimator) view.findViewById(R.id.list_and_message_view_flipper);
        ((TextView) view.findViewById(R.id.message_view)).setText(getString(R.string.message_no_data_in_history));
        checkBoxAll = (CheckBox) view.findViewById(R.id.check_box_all);

        view.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelectedWords();
            }
        });
        view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedWords();
            }
        });

        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Overwrites every row's flag, so unchecking this box also clears rows that were
                // checked one by one; notifyDataSetChanged then rebinds the visible checkboxes.
                if (isChecked) {
                    for (int i = 0, length = historyData.size(); i < length ; i++) {
                        historyData.get(i)[5] = "1";
                    }
                } else {
                    for (int i = 0, length = historyData.size(); i < length ; i++) {
                        historyData.get(i)[5] = "0";
                    }
                }
                historyListAdapter.notifyDataSetChanged();
            }
        });

        // Typeface and gravity are read only once here, so every row view the adapter inflates
        // later uses these values.
        toTypeface = ((DictionaryActivity) getActivity()).getToTypeface();
        gravity = ((DictionaryActivity) getActivity()).getGravity();

        listView.setAdapter(historyListAdapter);
        // The load starts after the adapter is attached, so the task's notifyDataSetChanged
        // reaches the list.
        loadHistoryAndDisplay();

        view.findViewById(R.id.container_outer_message_view).setBackgroundResource(R.drawable.shadow_outer_background);
        view.findViewById(R.id.container_inner_message_view).setBackgroundResource(R.drawable.shadow_inner_background);
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.hideKeyboard(getActivity());
        // The flag is cleared before reloading, so one change triggers exactly one reload.
        if (((DictionaryActivity) getActivity()).isHistoryChanged()) {
            ((DictionaryActivity) getActivity()).setHistoryChanged(false);
            loadHistoryAndDisplay();
        }
    }

    /**
     * Shows progress first, fills historyData in the background, then picks the list or the empty
     * message depending on whether any rows came back.
     */
    private void loadHistoryAndDisplay() {
        new AsyncTask<String, String, String>() {

            @Override
            public void onPreExecute() {
                mainViewAnimator.setDisplayedChild(0); // show progress bar
            }

            @Override
            public String doInBackground(String... params) {
                loadHistoryFromDatabase();
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                checkBoxAll.setChecked(false);
                historyListAdapter.notifyDataSetChanged();
                if (historyData.size() > 0) {
                    listAndMessageViewAnimator.setDisplayedChild(1); // show list
                } else {
                    listAndMessageViewAnimator.setDisplayedChild(0); // show instruction
                }
                mainViewAnimator.setDisplayedChild(1); // show content
            }

        }.execute(new String[]{});
    }

    public void loadHistoryFromDatabase() {
        // Each element is cast to String[] and must have at least four columns. Column 3 must be
        // decimal millisecond text, or parseLong throws NumberFormatException. Clearing first
        // makes a reload replace the rows rather than append to them.
        List dataFromDatabase = dictionaryActivity.getDatabaseAccessor().getHistoryOtherWidthWord(ordering);
        historyData.clear();
        for (int i = 0; i < dataFromDatabase.size(); i++) {
            String[] rowFromDatabase = (String[]) dataFromDatabase.get(i);
            String[] row = new String[6];
            row[0] = rowFromDatabase[0];
            row[1] = rowFromDatabase[1];
            row[3] = rowFromDatabase[2];
            row[4] = DATE_FORMAT.format(new Date(Long.parseLong(rowFromDatabase[3])));
            // Every reload starts with nothing selected.
            row[5] = "0";
            // Assigned after slot 3 because it is derived from that slot.
            row[2] = ((DictionaryActivity) getActivity()).getFormattedString(row[3]);
            historyData.add(row);
        }
    }

    public void shareSelectedWords() {
        List<String> selectedWordIds = new ArrayList<String>();
        String shareText = "";

        // Walks from last to first, so lines are shared in reverse of list order. Each line is
        // slot 1, a colon, then slot 3; with rows A and B checked, B's line comes before A's.
        for (int i = historyData.size() - 1; i >= 0 ; i--) {
            if ("1".equals(historyData.get(i)[5])) {
                selectedWordIds.add(historyData.get(i)[0]);
                shareText += historyData.get(i)[1] + ":" + historyData.get(i)[3] + "\n";
            }
        }

        // The id list only serves as a count here; with nothing checked an alert is shown instead
        // of the chooser.
        if (selectedWordIds.size() > 0) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            getActivity().startActivity(Intent.createChooser(sendIntent, "Share"));
        } else {
            Utils.showAlertMessage(getActivity(), getString(R.string.no_words_selected));
        }
    }

    public void deleteSelectedWords() {
        // Deletion runs only from the yes button; the no listener does nothing, and selections
        // stay as they were.
        Utils.showAlertMessage(getActivity(), getString(R.string.message_delete_selected_words_confirm_history),
                getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedWordsConfirmed();
                    }
                },
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    public void deleteSelectedWordsConfirmed() {
        new AsyncTask<String, String, String>() {

            @Override
            public void onPreExecute() {
                mainViewAnimator.setDisplayedChild(0); // show progress bar
            }

            @Override
            public String doInBackground(String... params) {
                List<String> selectedWordIds = new ArrayList<String>();

                // Reverse order lets remove(i) drop a row without shifting indices still to be
                // visited; removing index 3 of five rows leaves indices 0 to 2 unchanged for the
                // next steps.
                for (int i = historyData.size() - 1; i >= 0 ; i--) {
                    if ("1".equals(historyData.get(i)[5])) {
                        selectedWordIds.add(historyData.get(i)[0]);
                        historyData.remove(i);
                    }
                }

                // The database call is made only when at least one row was checked, after those
                // rows are already gone from the list.
                if (selectedWordIds.size() > 0) {
                    dictionaryActivity.getDatabaseAccessor().removeFromHistoryOther(selectedWordIds);
                }
                return null;
            }

            @Override
            public void onPostExecute(String result) {
                // Uses the same display choice as after a load, so deleting the last row switches
                // to the empty message.
                historyListAdapter.notifyDataSetChanged();
                if (historyData.size() > 0) {
                    listAndMessageViewAnimator.setDisplayedChild(1); // show list
                } else {
                    listAndMessageViewAnimator.setDisplayedChild(0); // show instruction
                }
                mainViewAnimator.setDisplayedChild(1); // show content
            }

        }.execute(new String[]{});
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these two preference keys cause a redraw; every other key is ignored.
        if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
            handleFontSizeChanged();
        }
    }

    private void handleFontSizeChanged() {
        if (historyListAdapter != null) {
            historyListAdapter.notifyDataSetChanged();
        }
    }

    public class HistoryListAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public HistoryListAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
        }

        public int getCount() {
            return historyData.size();
        }

        public Object getItem(int position) {
            // A position at or past the end returns null instead of throwing.
            if (historyData.size() <= position)
                return null;

            return historyData.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Typeface and gravity are set when a row view is first inflated; sizes and spacing on
            // every bind, with the texts and checkbox, so a recycled view follows a changed size.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.study_plan_or_history_other_list_content, null);

                holder = new ViewHolder();
                holder.englishTextView = (TextView) convertView.findViewById(R.id.english_word);
                holder.transTextView = (TextView) convertView.findViewById(R.id.trans_word);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_box);

                holder.transTextView.setTypeface(toTypeface);
                holder.transTextView.setGravity(gravity);

                holder.timeTextView = (TextView) convertView.findViewById(R.id.time_view);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize());
            holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getOtherFontSize());
            // Adds 0.4 of the text size as extra line spacing, for example 8px for 20px text.
            if (getActivity().getPackageName().endsWith(".bn")) {
                holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * 0.4f, 1f);
            }
            // Time text is 0.7 of the English font size, for example 21px when the English
            // size is 30px.
            holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.7f * ((DictionaryActivity) getActivity()).getEnglishFontSize());

            // The listeners below capture this array, so checkbox changes write directly into
            // historyData.
            final String[] row = historyData.get(position);
            holder.englishTextView.setText(row[1]);
            holder.transTextView.setText(row[2]);
            holder.timeTextView.setText(row[4]);

            // Clearing first stops the recycled view's old listener, which is bound to another
            // row's array, from writing this row's state into that row.
            holder.checkbox.setOnCheckedChangeListener(null); // avoid recursion and also reset
            holder.checkbox.setChecked("1".equals(row[5]));
            holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        row[5] = "1";
                    } else {
                        row[5] = "0";
                    }
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends slot 3 under "BROADCAST_SEARCH_KEY" to the tab root manager, then
                    // switches the activity to tab 0.
                    getTabRootManager().sendBroadcastMessage("BROADCAST_SEARCH_KEY", row[3]);
                    ((DictionaryActivity) getActivity()).setCurrentTab(0);
                }
            });

            return convertView;
        }

        /**
         * Stored in the view's tag so that findViewById runs only when a view is inflated, not on
         * every rebind.
         */
        class ViewHolder {
            TextView englishTextView;
            TextView transTextView;
            TextView timeTextView;
            CheckBox checkbox;
        }
    }
}
