/*
 * Shows the study plan as a checkable list. A background task loads rows from the activity's
 * database accessor into studyPlanData, and StudyPlanListAdapter renders them. While a task runs,
 * mainViewAnimator shows child 0; it shows child 1 when the task ends. listAndMessageViewAnimator
 * switches between the empty message (0) and the list (1). Check boxes write "1" or "0" into each
 * record's slot 5, and share and delete read that slot. A broadcast with the update-time key marks
 * the list stale, and onResume reloads it.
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

public class StudyPlanViewController extends AbstractViewController {

	private View v;
	private ListView listView;
	public ViewAnimator mainViewAnimator;
	public ViewAnimator listAndMessageViewAnimator;
	private CheckBox checkBoxAll;
	/**
	 * Each record holds: [0] id, [1] word, [2] formatted translation, [3] raw translation, [4]
	 * time text, [5] selection flag "1" or "0". The background tasks fill or shrink this list and
	 * the adapter reads it, so every change is followed by notifyDataSetChanged.
	 */
	public final List<String[]> studyPlanData = new ArrayList<String[]>();
	/**
	 * broadcastMessageReceived sets this flag and onResume clears it, so a change made elsewhere
	 * causes at most one reload, the next time this view resumes.
	 */
	private boolean isStudyPlanChanged;
	public DictionaryActivity dictionaryActivity;
	/**
	 * Renders a millisecond timestamp to minute precision with English month and number
	 * formatting.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	public Typeface toTypeface;
	public int gravity = Gravity.LEFT;
	public StudyPlanListAdapter studyPlanListAdapter;
	/**
	 * Passed unchanged to getStudyPlanWidthWord on every load to choose the row order.
	 */
	private String ordering;

	public StudyPlanViewController(AbstractTabRootManager tabRootManager, String ordering) {
		super(tabRootManager, R.layout.study_plan_or_history);

		// Setup runs inside one try, so an exception from any view lookup skips the remaining
		// wiring and is only printed.
		try {
			this.ordering = ordering;
			dictionaryActivity = (DictionaryActivity) getActivity();
			studyPlanListAdapter = new StudyPlanListAdapter(getActivity());
			isStudyPlanChanged = false;
			v = getView();
			listView = (ListView) v.findViewById(R.id.list_view);
			mainViewAnimator = (ViewAnimator) v.findViewById(R.id.main_view_flipper);
			listAndMessageViewAnimator = (ViewAnimator) v.findViewById(R.id.list_and_message_view_flipper);
			TextView messageTextView = (TextView) v.findViewById(R.id.message_view);
			messageTextView.setText(getString(R.string.message_no_data_in_studyplan));
			checkBoxAll = (CheckBox) v.findViewById(R.id.check_box_all);

			v.findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareWordsFromStudyPlan();
				}
			});

			v.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteSelectedWordsFromStudyPlan();
				}
			});

			checkBoxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Select-all overwrites slot 5 of every record, then notifies so the visible
					// rows rebind their check boxes from the data.
					try {
						if (isChecked) {
							for (int i = 0, length = studyPlanData.size(); i < length; i++) {
								studyPlanData.get(i)[5] = "1";
							}
						} else {
							for (int i = 0, length = studyPlanData.size(); i < length; i++) {
								studyPlanData.get(i)[5] = "0";
							}
						}

						studyPlanListAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// Typeface and gravity are read once here and applied only when getView inflates a new
			// row, so existing rows keep the values they were built with.
			toTypeface = ((DictionaryActivity) getActivity()).getToTypeface();
			gravity = ((DictionaryActivity) getActivity()).getGravity();
			listView.setAdapter(studyPlanListAdapter);

			// Runs after the adapter is attached, so the adapter is in place when the task's
			// completion step notifies it.
			loadStudyPlanAndDisplay();
			v.findViewById(R.id.container_outer_message_view).setBackgroundResource(R.drawable.shadow_outer_background);
			v.findViewById(R.id.container_inner_message_view).setBackgroundResource(R.drawable.shadow_inner_background);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			Utils.hideKeyboard(getActivity());

			if (isStudyPlanChanged) {
				// Cleared before reloading, so a broadcast arriving during the load marks the list
				// stale again for the next resume.
				isStudyPlanChanged = false;
				loadStudyPlanAndDisplay();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadStudyPlanAndDisplay() {

		// onPreExecute shows the loading child, doInBackground fills studyPlanData, and
		// onPostExecute refreshes the adapter and picks the list or the empty message.
		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {

				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			protected String doInBackground(String... params) {
				loadStudyPlanFromDatabase();
				return null;
			}

			protected void onPostExecute(String result) {

				try {
					// Unchecking select-all fires its listener only if it was checked; that
					// listener writes "0" to every fresh record, which matches the loaded state.
					checkBoxAll.setChecked(false);
					studyPlanListAdapter.notifyDataSetChanged();

					if (studyPlanData.size() > 0) {
						listAndMessageViewAnimator.setDisplayedChild(1);
					} else {
						listAndMessageViewAnimator.setDisplayedChild(0);
					}

					mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	@Override
	public void broadcastMessageReceived(String key, String data) {
		// Only this key marks the list stale; the data argument is ignored.
		if ("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME".equals(key)) {
			isStudyPlanChanged = true;
		}
	}

	public void loadStudyPlanFromDatabase() {
		try {
			List<String[]> studyPlanDataFromDatabase = dictionaryActivity.getDatabaseAccessor().getStudyPlanWidthWord(ordering);
			// The list is cleared only after the query returns, so a failing query leaves the
			// previous records in place.
			studyPlanData.clear();

			for (int i = 0; i < studyPlanDataFromDatabase.size(); i++) {

				String[] aData = studyPlanDataFromDatabase.get(i);
				String[] record = new String[6];
				record[0] = aData[0];
				record[1] = aData[1];
				record[3] = aData[2];
				// Slot 3 of the database row is read as a decimal count of milliseconds; a
				// non-numeric value throws and ends the loop, keeping the records added so far.
				record[4] = DATE_FORMAT.format(new Date(Long.parseLong(aData[3])));
				record[5] = "0"; // "is selected"

				// Slot 2 holds the display form built from the raw text in slot 3; the raw form is
				// what sharing sends.
				record[2] = ((DictionaryActivity) getActivity()).getFormattedString(record[3]);

				studyPlanData.add(record);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void shareWordsFromStudyPlan() {
		try {
			List<String> selectedWordIds = new ArrayList<String>();
			String text = "";

			// Scanning from the end lists the selected words in reverse display order, one
			// "word:translation" line each. If rows A and B are selected, the text is
			// "B:tb\nA:ta\n".
			for (int i = studyPlanData.size() - 1; i >= 0; i--) {
				if ("1".equals(studyPlanData.get(i)[5])) {
					selectedWordIds.add(studyPlanData.get(i)[0]);
					text += studyPlanData.get(i)[1] + ":" + studyPlanData.get(i)[3] + "\n";
				}
			}

			// With nothing selected, an alert is shown instead of an empty share.
			if (selectedWordIds.size() <= 0) {
				Utils.showAlertMessage(getActivity(), getString(R.string.no_words_selected));
				return;
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			getActivity().startActivity(Intent.createChooser(sharingIntent, "Share"));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteSelectedWordsFromStudyPlan() {
		try {
			// Only a tap on Yes runs the background delete; No leaves the selections as they are.
			Utils.showAlertMessage(this.getActivity(), getString(R.string.message_delete_selected_words_confirm_studyplan),
					getString(R.string.yes), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteSelectedWordsFromStudyPlanConfirmed();
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteSelectedWordsFromStudyPlanConfirmed() {

		new AsyncTask<String, String, String>() {

			@Override
			protected void onPreExecute() {

				try {
					mainViewAnimator.setDisplayedChild(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				try {
					List<String> idsToDelete = new ArrayList<String>();

					// Removing by index from the end keeps the lower indexes valid. A forward loop
					// would skip the element that slides into each removed slot.
					for (int i = studyPlanData.size() - 1; i >= 0; i--) {
						if ("1".equals(studyPlanData.get(i)[5])) {
							idsToDelete.add(studyPlanData.get(i)[0]);
							studyPlanData.remove(i);
						}
					}

					// The database is called only when at least one row was selected.
					if (idsToDelete.size() > 0) {
						dictionaryActivity.getDatabaseAccessor().removeFromStudyPlan(idsToDelete);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			protected void onPostExecute(String result) {

				try {
					studyPlanListAdapter.notifyDataSetChanged();

					if (studyPlanData.size() > 0) {
						listAndMessageViewAnimator.setDisplayedChild(1);
					} else {
						listAndMessageViewAnimator.setDisplayedChild(0);
					}

					mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	public class StudyPlanListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public StudyPlanListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return studyPlanData.size();
		}

		public Object getItem(int position) {
			if (studyPlanData == null || studyPlanData.size() <= position) {
				return null;
			} else {
				return studyPlanData.get(position);
			}
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row view is inflated only when there is nothing to recycle. Its ViewHolder is
			// stored in the tag so recycled views skip the findViewById calls.
			if (convertView == null) {
				try {
					convertView = mInflater.inflate(R.layout.study_plan_or_history_list_content, null);

					holder = new ViewHolder();
					holder.englishTextView = (TextView) convertView.findViewById(R.id.english_word);
					holder.transTextView = (TextView) convertView.findViewById(R.id.trans_word);
					holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_box);

					holder.transTextView.setTypeface(toTypeface);
					holder.transTextView.setGravity(gravity);

					holder.timeTextView = (TextView) convertView.findViewById(R.id.time_view);

					convertView.setTag(holder);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Font sizes are set on every bind, so recycled views follow a changed size.
			holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize());
			holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getOtherFontSize());
			// Only for package names ending in ".bn", translation lines get extra spacing of 40%
			// of the text size: 20px text gives 8px.
			if (getActivity().getPackageName().endsWith(".bn")) {
				holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize() * 0.4f, 1f);
			}
			// Time text is 70% of the English size, so 30px gives 21px.
			holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity) getActivity()).getEnglishFontSize() * 0.7f);

			final String[] studyPlan = studyPlanData.get(position);
			holder.englishTextView.setText(studyPlan[1]);
			holder.transTextView.setText(studyPlan[2]);
			holder.timeTextView.setText(studyPlan[4]);

			// The old listener is detached before restoring the check state. Otherwise setChecked
			// on a recycled view would write into the previous row's array.
			holder.checkbox.setOnCheckedChangeListener(null);
			holder.checkbox.setChecked("1".equals(studyPlan[5]));
			// The listener captures this row's array and writes the flag straight into it, which
			// share, delete and select-all read later.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						studyPlan[5] = "1";
					} else {
						studyPlan[5] = "0";
					}
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a row broadcasts the word as a search key and switches to tab 0.
					getTabRootManager().sendBroadcastMessage("BROADCAST_SEARCH_KEY", studyPlan[1]);
					((DictionaryActivity) getActivity()).setCurrentTab(0);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView englishTextView;
			TextView transTextView;
			TextView timeTextView;
			CheckBox checkbox;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		try {
			// Only these two keys trigger a refresh. Rebinding re-reads the font sizes for every
			// visible row.
			if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
				handleFontSizeChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleFontSizeChanged() {
		try {
			if (null != studyPlanListAdapter)
				studyPlanListAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
