/*
 * Supplies the rows of an AutoCompleteTextView dropdown as single-line TextViews built in code,
 * sized and styled from the activity's English or other-language font settings. Both constructors
 * work out a fixed row height from the font size and then set the dropdown's height from it, so a
 * long list is cut to whole rows within the activity's maximum. getView builds a view and its
 * holder only when no recycled view is given, and sets the row text on every call. Rows, count and
 * height all come from the strings field; with the first constructor that can be a different list
 * from the one given to ArrayAdapter.
 */
package com.evtevio.spiraapps.adapters;

import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;

import java.util.List;

public class AutoCompleteAdapter extends ArrayAdapter<String>
{
	private final DictionaryActivity dictionaryActivity;
	private final List<String> strings;
	/** Row height: the font size of the list's language times 2.2, set in the constructors. */
	private final int textBoxHeight;
	/**
	 * Chooses between the English and other-language font size, typeface and text formatting for
	 * every row.
	 */
	private boolean isEnglish;

	private Exception e;

	/**
	 * Here objects goes to ArrayAdapter, while the row texts and the count are read from strings.
	 */
	public AutoCompleteAdapter(DictionaryActivity dictionaryActivity, AutoCompleteTextView autoCompleteTextView, int resource, List<String> objects, List<String> strings, boolean isEnglish)
	{
		super(dictionaryActivity, resource, objects);
		this.dictionaryActivity = dictionaryActivity;
		this.strings = strings;
		this.isEnglish = isEnglish;
		// Order matters: getContentHeight reads isEnglish, set just above, and getDropdownHeight
		// on the next line reads textBoxHeight, which would still be 0 if it were called first.
		this.textBoxHeight = getContentHeight();
		Log.e("sdfsdfsf", "getView: sdfsf");
		autoCompleteTextView.setDropDownHeight(getDropdownHeight(this.dictionaryActivity.getMaxDrowdownHeight()));

	}

	public AutoCompleteAdapter(DictionaryActivity dictionaryActivity, AutoCompleteTextView autoCompleteTextView, int resource, List<String> strings, boolean isEnglish)
	{
		super(dictionaryActivity, resource, strings);
		this.dictionaryActivity = dictionaryActivity;
		this.strings = strings;
		this.isEnglish = isEnglish;
		this.textBoxHeight = getContentHeight();
		Log.e("sdfsdfsf", "getView: sdfsf");
		autoCompleteTextView.setDropDownHeight(getDropdownHeight(this.dictionaryActivity.getMaxDrowdownHeight()));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Log.e("sdfsdfsf", "getView: sdfsf");
		ViewHolder viewHolder;
		// A recycled view already carries its ViewHolder in its tag, so the view is built and
		// styled only when none is given.
		if(convertView==null)
		{
			TextView textView;
			try
			{
				textView = new TextView(getContext());
			}
			catch(Exception e)
			{
				this.e = e;
				e.printStackTrace();
				return convertView;
			}
			try
			{
				viewHolder = new ViewHolder();
			}
			catch(Exception e)
			{
				this.e = e;
				e.printStackTrace();
				return textView;
			}
			try
			{
				viewHolder.textView = textView;
				viewHolder.textView.setSingleLine(true);
				viewHolder.textView.setGravity(Gravity.CENTER_VERTICAL);
				// Max and min height are both textBoxHeight, so every row has the same height,
				// which the per-row sum in getDropdownHeight relies on.
				viewHolder.textView.setMaxHeight(textBoxHeight);
				viewHolder.textView.setMinimumHeight(textBoxHeight);
				if(isEnglish)
				{
					viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize());
					// Side padding is a third of the font size, so a 30 px font gives 10 px on
					// each side.
					viewHolder.textView.setPadding((int) (dictionaryActivity.getEnglishFontSize()/3f), 0, (int) (dictionaryActivity.getEnglishFontSize()/3f), 0);
				}
				else
				{
					// Only the other-language rows get the activity's typeface.
					viewHolder.textView.setTypeface(dictionaryActivity.getToTypeface());
					viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getOtherFontSize());
					viewHolder.textView.setPadding((int) (dictionaryActivity.getOtherFontSize()/3f), 0, (int) (dictionaryActivity.getOtherFontSize()/3f), 0);
				}
				textView.setTag(viewHolder);
			}
			catch(Exception e)
			{
				viewHolder = null;
			}
			convertView = textView;
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every call because a recycled view still shows the text of the row it
		// last held.
		if(isEnglish)
			viewHolder.textView.setText(strings.get(position));
		else
			viewHolder.textView.setText(dictionaryActivity.getFormattedString(strings.get(position)));

		return convertView;
	}

	private int getContentHeight()
	{
		// A 20 px font gives a 44 px row.
		return (int) ((isEnglish?dictionaryActivity.getEnglishFontSize():dictionaryActivity.getOtherFontSize())*2.2f);
	}

	class ViewHolder
	{
		TextView textView;
	}


	@Override
	public int getCount()
	{
		return strings.size();
	}

	/**
	 * Each row is counted at textBoxHeight plus 5 pixels. Example: rows of 44, 10 strings and a
	 * max of 300 give 490, which is over 300, so the result is 49 times min(300/49 = 6, 10) = 294.
	 * Otherwise the dropdown wraps its content.
	 */
	public int getDropdownHeight(int maxDropDownHeight)
	{
		if((textBoxHeight + 5)*strings.size()>maxDropDownHeight)
			return (textBoxHeight + 5)*Math.min(maxDropDownHeight/(textBoxHeight + 5), strings.size());
		else
			return WindowManager.LayoutParams.WRAP_CONTENT;
	}
}
