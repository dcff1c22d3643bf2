/*
 * Shows the user's word lookup history as a checkable list. Rows can be shared as plain text or
 * deleted after a confirmation, and tapping a row searches that word again on tab 0. historyData
 * is the shared state: AsyncTasks fill it or prune it on a worker thread, the inner adapter
 * renders it, and both the row checkboxes and the select-all box write its selection column. Each
 * background job shows child 0 of mainViewAnimator while it works, then picks the list or the
 * empty message by whether any rows remain. History is reloaded at construction and on resume when
 * the activity flags it as changed; a font preference change only rebinds rows.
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
import java.util.Locale;

public class HistoryViewController extends AbstractViewController {

	public HistoryListAdapter historyListAdapter;

	/**
	 * Backing list for the adapter, with no separate copy. Worker threads change it in place, and
	 * the adapter is notified afterwards in onPostExecute.
	 */
	public final List<String[]> historyData = new ArrayList<String[]>();

	public DictionaryActivity dictionaryActivity;

    /**
     * Passed unchanged to getHistoryWidthWord to choose the row order.
     */
    private String ordering;

    private View view;

    private ListView listView;

    public ViewAnimator mainViewAnimator;

    public ViewAnimator listAndMessageViewAnimator;

    /**
     * Turns the stored epoch milliseconds into local time at minute precision, following the
     * yyyy-MM-dd HH:mm pattern.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private CheckBox checkBoxAll;

    public Typeface toTypeface;

    /**
     * Replaced in the constructor by the activity's gravity; read only when a row view is first
     * inflated.
     */
    public int gravity = Gravity.LEFT;

	public HistoryViewController(AbstractTabRootManager tabRootManager, String ordering) {
		super(tabRootManager, R.layout.study_plan_or_history);

        this.ordering = ordering;

        // The cast requires the host activity to be a DictionaryActivity.
        dictionaryActivity = ((DictionaryActivity) getActivity());

        historyListAdapter = new HistoryListAdapter(getActivity());

        view = getView();

        listView = ((ListView) view.findViewById(R.id.list_view));

        mainViewAnimator = ((ViewAnimator) view.findViewById(R.id.main_view_flipper));
        listAndMessageViewAnimator = ((ViewAnimator) view.findViewById(R.id.list_and_message_view_flipper));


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

        // Writes the same flag into every row, then notifies so visible checkboxes rebind from the
        // data. Row listeners are detached while rebinding, so this does not echo back.
        checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    for (int i = 0, size = historyData.size(); i < size; i++) {
                        historyData.get(i)[5] = "1";
                    }
                } else {
                    for (int i = 0, size = historyData.size(); i < size; i++) {
                        historyData.get(i)[5] = "0";
                    }

                }

                historyListAdapter.notifyDataSetChanged();

            }
        });
        // Read before the adapter is attached, because getView applies these only to newly
        // inflated rows.
        toTypeface = ((DictionaryActivity) getActivity()).getToTypeface();
        gravity = ((DictionaryActivity) getActivity()).getGravity();

        listView.setAdapter(historyListAdapter);

        // Starts asynchronously, so the list stays empty until onPostExecute runs.
        loadHistoryAndDisplay();


        view.findViewById(R.id.container_outer_message_view).setBackgroundResource(R.drawable.shadow_outer_background);
        view.findViewById(R.id.container_inner_message_view).setBackgroundResource(R.drawable.shadow_inner_background);
	}

	@Override
	public void onResume() {
        super.onResume();

        Utils.hideKeyboard(getActivity());

        // The flag is cleared before reloading, so later resumes skip the reload until history
        // changes again.
        if (((DictionaryActivity) getActivity()).isHistoryChanged()) {

            ((DictionaryActivity) getActivity()).setHistoryChanged(false);
            loadHistoryAndDisplay();

        }

	}



    private void loadHistoryAndDisplay() {

        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

                // Child 0 of mainViewAnimator is the busy view and child 1 is the content.
                mainViewAnimator.setDisplayedChild(0);

            }

            @Override
            protected String doInBackground(String... params) {

                // Runs off the main thread and fills historyData directly.
                loadHistoryFromDatabase();

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                // If the box was checked, its listener fires and writes "0" to every new row,
                // which matches the default flag.
                checkBoxAll.setChecked(false);
                historyListAdapter.notifyDataSetChanged();

                // Child 1 is the list and child 0 is the "no data" message.
                if (historyData.size() > 0) {

                    listAndMessageViewAnimator.setDisplayedChild(1);

                } else {

                    listAndMessageViewAnimator.setDisplayedChild(0);

                }

                mainViewAnimator.setDisplayedChild(1);

            }
        }.execute();

    }

    public void loadHistoryFromDatabase() {

        // Database rows map as 0 id, 1 word, 2 raw translation and 3 time in milliseconds as text.
        // A non-numeric time makes Long.parseLong throw.
        List<String[]> words = dictionaryActivity.getDatabaseAccessor().getHistoryWidthWord(ordering);

        // Cleared first so a reload replaces the rows instead of appending to them.
        historyData.clear();
        String[] rowFromDatabase;
        String[] row;
        // Row layout: 0 id, 1 word, 2 formatted translation, 3 raw translation, 4 time, 5 selected flag
        for (int i = 0; i < words.size(); i++) {

            rowFromDatabase = words.get(i);
            row = new String[6];
            row[0] = rowFromDatabase[0];
            row[1] = rowFromDatabase[1];
            row[3] = rowFromDatabase[2];
            row[4] = DATE_FORMAT.format(new Date(Long.parseLong(rowFromDatabase[3])));
            row[5] = "0";

            // The display form is derived from the raw translation by the activity.
            row[2] = ((DictionaryActivity) getActivity()).getFormattedString(row[3]);

            historyData.add(row);
        }

    }

    public void shareSelectedWords() {

        List<String> seqsToShare = new ArrayList<String>();

        String shareText = "";

        // Runs from last to first, so the text lists rows in reverse display order. For example,
        // selected rows A, B, C give "C:..\nB:..\nA:..\n".
        for (int i = historyData.size() - 1; i >= 0; i--) {
            if ("1".equals(historyData.get(i)[5])) {
                seqsToShare.add(historyData.get(i)[0]);
                // Uses the raw translation at index 3, not the formatted one at index 2.
                shareText = shareText + historyData.get(i)[1] + ":" + historyData.get(i)[3] + "\n";
            }
        }

        // The collected ids serve only to count selected rows.
        if (seqsToShare.size() > 0) {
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

        // "Yes" starts the background delete, and "No" just closes the dialog.
        Utils.showAlertMessage(getActivity(), getString(R.string.message_delete_selected_words_confirm_history), getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteSelectedWordsConfirmed();
            }
        }, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

    }

    public void deleteSelectedWordsConfirmed() {


        new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {

                mainViewAnimator.setDisplayedChild(0);

            }

            @Override
            protected String doInBackground(String... params) {

                List<String> seqsToDelete = new ArrayList<String>();

                // Iterates backwards so remove(i) never shifts indices still to be visited. With
                // rows 1 and 2 of 3 selected, row 2 is removed and then row 1.
                for (int i = historyData.size() - 1; i >= 0; i--) {
                    if ("1".equals(historyData.get(i)[5])) {
                        seqsToDelete.add(historyData.get(i)[0]);
                        historyData.remove(i);
                    }
                }

                // The database call is skipped when nothing is selected, but the busy view still
                // shows briefly.
                if (seqsToDelete.size() > 0) {
                    dictionaryActivity.getDatabaseAccessor().removeFromHistory(seqsToDelete);
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {

                historyListAdapter.notifyDataSetChanged();

                if (historyData.size() > 0) {

                    listAndMessageViewAnimator.setDisplayedChild(1);

                } else {

                    listAndMessageViewAnimator.setDisplayedChild(0);

                }

                mainViewAnimator.setDisplayedChild(1);

            }
        }.execute();

    }



    /**
     * Renders historyData in place and reuses row views through ViewHolder tags.
     */
    public class HistoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public HistoryListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return historyData.size();
		}

		public Object getItem(int position) {

            // Out-of-range positions return null instead of throwing.
            if (historyData.size() <= position) {
                return null;
            }
			return historyData.get(position);
		}

		public long getItemId(int position) {
			// Every item reports id 0, so ids cannot tell rows apart.
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.study_plan_or_history_list_content, null);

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

            // Typeface and gravity are applied when a row is first inflated; font sizes on every
            // bind, so recycled rows follow a changed size.
            holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize());
            holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getOtherFontSize());
            // For package names ending in ".bn", adds extra spacing of 0.4 times the text size.
            // For example, 20px text gets 8px between lines.
            if (getActivity().getPackageName().endsWith(".bn")) {
                holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * 0.4f, 1.0f);
            }
            // Time text is 70% of the English size; for example, 30px gives 21px.
            holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize() * 0.7f);

            // Captured so this bind's listeners write to this row's array.
            final String[] row = historyData.get(position);
            holder.englishTextView.setText(row[1]);
            holder.transTextView.setText(row[2]);
            holder.timeTextView.setText(row[4]);

            // Detached before setChecked, otherwise a recycled view's old listener would fire and
            // flip the previous row's flag.
            holder.checkbox.setOnCheckedChangeListener(null);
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
                    // Sends the word out with the search key, then switches to tab 0 to show the
                    // result.
                    getTabRootManager().sendBroadcastMessage("BROADCAST_SEARCH_KEY", row[1]);
                    ((DictionaryActivity) getActivity()).setCurrentTab(0);
				}
			});


			return convertView;
		}

		class ViewHolder {

            TextView englishTextView;

            TextView transTextView;

            CheckBox checkbox;

            TextView timeTextView;

		}

    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two font factor keys matter here; other preference changes are ignored.
        if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
            handleFontSizeChanged();
        }
    }

    private void handleFontSizeChanged() {
        if (historyListAdapter != null) {
            // Rebinding makes getView reread the font sizes for every visible row.
            historyListAdapter.notifyDataSetChanged();
        }
    }

}
