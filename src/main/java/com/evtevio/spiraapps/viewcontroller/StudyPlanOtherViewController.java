/*
 * Lists study-plan words read from the database, lets the user tick rows, and shares the ticked
 * words as plain text or deletes them. The constructor wires the views and buttons and starts the
 * first background load. Loading and deleting both follow the same pattern: show the loading
 * child, change `studyPlanData` off the UI thread, then show either the list or the empty message.
 * `studyPlanData` is the shared state, and its slot 5 holds the "1"/"0" tick flag. That flag is
 * read and written by the select-all box, the row checkboxes, sharing and deleting. A study-plan
 * update broadcast only sets a flag, and the reload waits for the next `onResume`.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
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

public class StudyPlanOtherViewController extends AbstractViewController {
	public ViewAnimator mainViewAnimator;
	public ViewAnimator listAndMessageViewAnimator;
	public DictionaryActivity dictionaryActivity;
	public StudyPlanListAdapter studyPlanListAdapter;
    /**
     * Each row has six slots: [0] the id used for deletion, [1] the word, [2] the activity's
     * formatted form of [3], [3] the third database column, [4] the formatted timestamp, and [5]
     * the tick flag ("1" or "0").
     */
    public final List<String[]> studyPlanData = new ArrayList<>();
    public Typeface toTypeface;
    /**
     * Set by `broadcastMessageReceived` and consumed by `onResume`, so a change made elsewhere is
     * reloaded only when this view comes back.
     */
    private boolean isStudyPlanChanged;
    private ListView listView;
    private View rootView;
    private CheckBox checkBoxAll;
    /**
     * Turns the epoch-millisecond value from database column 3 into a minute-precision text, with
     * English digits and month names whatever the device locale.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
    /**
     * Replaced in the constructor by the activity's gravity before any row view is inflated, so
     * left is only the fallback.
     */
    public int gravity = Gravity.LEFT;
    /**
     * Passed unchanged to the study-plan query on every load.
     */
    private String ordering;
    

	/**
	 * The adapter is created before `setAdapter`, and typeface and gravity are read before the
	 * first load starts, because new row views copy those fields when inflated. Any exception
	 * during wiring is only printed, so later fields may stay null.
	 */
	public StudyPlanOtherViewController(AbstractTabRootManager abstractTabRootManager, String ordering) {
        super(abstractTabRootManager, R.layout.study_plan_or_history);
	    try{
	    	this.ordering = ordering;
	    	dictionaryActivity = (DictionaryActivity) getActivity();
	    	
	    	studyPlanListAdapter = new StudyPlanListAdapter(getActivity());
            isStudyPlanChanged = false;
            rootView = getView();
            

            listView = (ListView) rootView.findViewById(R.id.list_view);

            mainViewAnimator = (ViewAnimator) rootView.findViewById(R.id.main_view_flipper);

            listAndMessageViewAnimator = (ViewAnimator) rootView.findViewById(R.id.list_and_message_view_flipper);

            TextView messageTextView = (TextView) rootView.findViewById(R.id.message_view);
            messageTextView.setText(getString(R.string.message_no_data_in_studyplan));
            
        	checkBoxAll = (CheckBox)rootView.findViewById(R.id.check_box_all);
	    	
            rootView.findViewById(R.id.button_share).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					shareWordsFromStudyPlan();
				}
			});
            
            rootView.findViewById(R.id.button_delete).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					deleteSelectedWordsFromStudyPlan();
				}
			});

            
            // Writes the flag into every row and redraws, so each visible row checkbox picks up
            // the new state during bind. Row checkbox changes never reach this box, so it can stay
            // checked after a single row is unticked.
            checkBoxAll.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						try{
							for(int i=0, size=studyPlanData.size();i<size; i++){
								studyPlanData.get(i)[5] = "1";
							}
						}catch(Exception e){
							e.printStackTrace();
							return;
						}
					}else{
						for(int i=0, size=studyPlanData.size();i<size; i++){
							studyPlanData.get(i)[5] = "0";
						}
					}
					studyPlanListAdapter.notifyDataSetChanged();
				}
			});
            
            
            // Read once here, so a typeface or gravity change in the activity later on affects
            // only views inflated after it.
            toTypeface = ((DictionaryActivity)getActivity()).getToTypeface();
            gravity = ((DictionaryActivity)getActivity()).getGravity();

            listView.setAdapter(studyPlanListAdapter);

            loadStudyPlanAndDisplay();

            rootView.findViewById(R.id.container_outer_message_view).setBackgroundResource(R.drawable.shadow_outer_background);
            rootView.findViewById(R.id.container_inner_message_view).setBackgroundResource(R.drawable.shadow_inner_background);

        }catch(Exception e){
	    	e.printStackTrace();
	    }
    }
	

    @Override
    public void onResume() {
        super.onResume();

        try{
	        Utils.hideKeyboard(getActivity());

	        // The flag is cleared before the reload, so a broadcast that arrives while reloading
	        // sets it again for the next resume.
	        if (isStudyPlanChanged) {
	            isStudyPlanChanged = false;

	            loadStudyPlanAndDisplay();
	        }
        }catch(Exception e){
	    	e.printStackTrace();
	    }
        
    }
    
    
    /**
     * Child 0 of the main animator is the loading state and child 1 the content. Within the
     * content, child 0 is the no-data message and child 1 the list. `onPreExecute` and
     * `onPostExecute` run on the UI thread, and `doInBackground` rebuilds `studyPlanData`.
     */
    private void loadStudyPlanAndDisplay() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            public void onPreExecute() {
                try{
                	mainViewAnimator.setDisplayedChild(0);
                }catch(Exception e){
        	    	e.printStackTrace();
        	    }
            }

            @Override
            public String doInBackground(String... arg0) {
                loadStudyPlanFromDatabase();
                return null;
            }

            @Override
            public void onPostExecute(String msg) {
                try{
                	// Unchecking select-all fires its listener, which writes "0" into every
                	// freshly loaded row. Those rows already start at "0", so the box and the rows
                	// agree.
                	checkBoxAll.setChecked(false);
                	studyPlanListAdapter.notifyDataSetChanged();

	                if(studyPlanData.size()>0){
	                    listAndMessageViewAnimator.setDisplayedChild(1);
	                }else{
	                    listAndMessageViewAnimator.setDisplayedChild(0);
	                }
	
	                mainViewAnimator.setDisplayedChild(1);
                }catch(Exception e){
        	    	e.printStackTrace();
        	    }
            }
        };
        task.execute();
    }

    @Override
    public void broadcastMessageReceived(String key, String value) {
        if ("KEY_CURRENT_STUDY_PLAN_DATA_UPDATE_TIME".equals(key)) {
            isStudyPlanChanged = true;
        }
    }
    
    /**
     * Clears the list and rebuilds it from the query result. If an exception occurs, the rows
     * converted before it stay and the rest are dropped.
     */
    public void loadStudyPlanFromDatabase() {
        try{
        	List<String[]> list = dictionaryActivity.getDatabaseAccessor().getStudyPlanOtherWidthWord(ordering);
            
        	String rowFromDatabase[];
            studyPlanData.clear();
            for(int i=0; i<list.size(); i++){
                rowFromDatabase = list.get(i);
                String[] row = new String[6];
                row[0] = rowFromDatabase[0];
                row[1] = rowFromDatabase[1];
                // Database column 2 goes into slot 3, not slot 2. Slot 2 is filled below with the
                // display form derived from it.
                row[3] = rowFromDatabase[2];
                // A value that is not a number throws `NumberFormatException`, which is caught
                // below and ends the conversion with only the earlier rows.
                row[4] = DATE_FORMAT.format(new Date(Long.parseLong(rowFromDatabase[3])));
                row[5] = "0";
                
                row[2] = ((DictionaryActivity)getActivity()).getFormattedString(row[3]);
                studyPlanData.add(row);
            }
        	
        }catch(Exception e){
	    	e.printStackTrace();
	    }
    }
    
    
    /**
     * Walks from the last row to the first, so the shared text lists ticked words in reverse
     * display order. For example, ticking rows A then B yields "B:x\nA:y\n", where x and y are
     * slot 3 of each row.
     */
    public void shareWordsFromStudyPlan() {
    	try{
	        List<String> selectedWordIds = new ArrayList<String>();
	        String shareTextStr = "";
	        
	        for(int i=studyPlanData.size()-1; i >= 0; i--){
	        	if("1".equals(studyPlanData.get(i)[5])){
	        		selectedWordIds.add(studyPlanData.get(i)[0]);
	        		shareTextStr += studyPlanData.get(i)[1] + ":" + studyPlanData.get(i)[3] + "\n";
	        	}
	        }
	        // The id list is used only to tell whether anything was ticked.
	        if(selectedWordIds.size()>0){
	            Intent sendIntent = new Intent();
	            sendIntent.setAction(Intent.ACTION_SEND);
	            sendIntent.setType("text/plain");
	            sendIntent.putExtra(Intent.EXTRA_TEXT, shareTextStr);
	            getActivity().startActivity(Intent.createChooser(sendIntent, "Share"));
	
	        }else{
	            Utils.showAlertMessage(getActivity(), getString(R.string.no_words_selected));
	        }
	        
    	}catch(Exception e){
	    	e.printStackTrace();
	    } 
    }
    
    /**
     * Only the Yes button leads to deletion, while No closes the dialog with no change. An empty
     * selection still reaches the background task, which then finds nothing to remove.
     */
    public void deleteSelectedWordsFromStudyPlan() {
        try{
        	Utils.showAlertMessage(getActivity(), getString(R.string.message_delete_selected_words_confirm_studyplan), getString(R.string.yes),
        			new DialogInterface.OnClickListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			deleteSelectedWordsFromStudyPlanConfirmed();
        		}
        	}, getString(R.string.no), new DialogInterface.OnClickListener(){
        		@Override
        		public void onClick(DialogInterface dialog, int which) {
        			
        		}
        	});
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
    }
    
    public void deleteSelectedWordsFromStudyPlanConfirmed() {
        AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
            @Override
            public void onPreExecute() {
                try{
                	mainViewAnimator.setDisplayedChild(0);
                }catch(Exception e){
        	    	e.printStackTrace();
        	    }
            }
            
            
            @Override
            public String doInBackground(String... arg0) {
            	try{
	            	List<String> idsToDelete = new ArrayList<String>();
	            	// Iterating backwards keeps unvisited indexes valid after `remove(i)`. With
	            	// ticks at 1 and 3 in five rows, row 3 is removed first and index 1 still
	            	// names the same row.
	            	for(int i=studyPlanData.size()-1; i >= 0; i--){
			        	if("1".equals(studyPlanData.get(i)[5])){
			        		idsToDelete.add(studyPlanData.get(i)[0]);
			        		studyPlanData.remove(i);
			        	}
			        }
	            	if(idsToDelete.size()>0){
	            		// The database call is skipped when nothing was ticked, but the screen
	            		// still goes through loading and back.
	            		dictionaryActivity.getDatabaseAccessor().removeFromStudyPlanOther(idsToDelete);
	            	}
            	}catch(Exception e){
		        	e.printStackTrace();
		        }

                return null;
            }

            @Override
            public void onPostExecute(String msg) {
                try {
					studyPlanListAdapter.notifyDataSetChanged();

	                if(studyPlanData.size()>0){
	                    listAndMessageViewAnimator.setDisplayedChild(1);
	                }else{
	                    listAndMessageViewAnimator.setDisplayedChild(0);
	                }
	
	                mainViewAnimator.setDisplayedChild(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        };
        task.execute();
    }
    
    
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    	try{
	        // Only the two font-factor keys matter here. The sizes themselves are read from the
	        // activity on every bind, so a redraw is enough.
	        if ("KEY_FONT_FACTOR_ENGLISH".equals(key) || "KEY_FONT_FACTOR_BENGALI".equals(key)) {
	            handleFontSizeChanged();
	        }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    }

    private void handleFontSizeChanged() {
        try{
	    	if (studyPlanListAdapter != null) {
	            studyPlanListAdapter.notifyDataSetChanged();
	        }
        }catch(Exception e){
    		e.printStackTrace();
    	}
        
    }
    
    
	
	public class StudyPlanListAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;

	    public StudyPlanListAdapter(Context context) {
	        super();
	        mInflater = LayoutInflater.from(context);
	    }

	    @Override
	    public int getCount() {
	        return studyPlanData.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        // An index past the end returns null instead of throwing.
	        if (studyPlanData.size() <= position) {
	            return null;
	        }
	        return studyPlanData.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // Every row reports id 0, so nothing here relies on item ids.
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	        ViewHolder holder;

	        // Typeface and gravity are applied to newly inflated views, sizing on every bind, so
	        // recycled views follow a changed size.
	        if (convertView == null) {
	        	holder = null;
	        	try{
		            convertView = mInflater.inflate(R.layout.study_plan_or_history_other_list_content, null);
		            holder = new ViewHolder();
		            holder.englishTextView = (TextView) convertView.findViewById(R.id.english_word);
		            holder.transTextView = (TextView) convertView.findViewById(R.id.trans_word);
		            holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_box);
		            
		            holder.transTextView.setTypeface(toTypeface);
                    holder.transTextView.setGravity(gravity);
		        	
		        	holder.timeTextView = (TextView) convertView.findViewById(R.id.time_view);
		            convertView.setTag(holder);
	        	}catch(Exception e){
		    		e.printStackTrace();
		    	}
	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.englishTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getEnglishFontSize());
	        holder.transTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getOtherFontSize());
	        // For a package name ending in ".bn", extra line spacing of 40% of the current text
	        // size is added. For example, 30px text gets 12px extra spacing.
	        if (getActivity().getPackageName().endsWith(".bn")) {
	            holder.transTextView.setLineSpacing(holder.transTextView.getPaint().getTextSize()*.4f, 1f);
	        }
	        // The timestamp is drawn at 70% of the English font size, so a 20px English size gives
	        // 14px.
	        holder.timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((DictionaryActivity)getActivity()).getEnglishFontSize()*0.7f);
	        
	        final String[] row = studyPlanData.get(position);
	        holder.englishTextView.setText(row[1]);
	        holder.transTextView.setText(row[2]); 
	        holder.timeTextView.setText(row[4]);
	
	        // The listener is detached before `setChecked`, so a recycled view's old listener does
	        // not write this row's state into the row it showed before.
	        holder.checkbox.setOnCheckedChangeListener(null);
	        holder.checkbox.setChecked("1".equals(row[5]));
	        // The listener captures this row's array, so ticking writes straight into
	        // `studyPlanData` without a redraw.
	        holder.checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						row[5] = "1";
					}else{
						row[5] = "0";
					}
				}
	        });
	        
            
            // Tapping a row broadcasts slot 3 as the search key and switches to tab 0.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
					getTabRootManager().sendBroadcastMessage("BROADCAST_SEARCH_KEY", row[3]);
                    ((DictionaryActivity)getActivity()).setCurrentTab(0);
                }
            });
            
            return convertView;
	    }

	    
	    /**
	     * Stored on each row view with `setTag`, so recycled views skip the `findViewById`
	     * lookups.
	     */
	    class ViewHolder {
	        TextView englishTextView;
	        TextView transTextView;
	        TextView timeTextView;
	        CheckBox checkbox;
	    }
	}
}
