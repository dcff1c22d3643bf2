/*
 * Lists share and copy options for one word pair, where each row shows an option label together
 * with both texts, only the other-language text, or only the English text. Positions 0 to 2 are
 * share rows and 3 to 5 are copy rows, each triple in the order both, other only, English only.
 * Below API level 11 (Honeycomb) only the three share rows are counted. Each row is inflated from
 * share_content once and then reused through its holder tag, while the texts, visibility and label
 * are set again on every call. getItem and getItemId return null and 0, so callers can go only by
 * position.
 */
package com.evtevio.spiraapps.adapters;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;

public class ShareCopyAdapter extends BaseAdapter
{
	private final DictionaryActivity dictionaryActivity;
	private String englishText;
	private String otherText;

	private Exception e;

	private LayoutInflater mInflater;

	public ShareCopyAdapter(DictionaryActivity dictionaryActivity, String englishString, String otherString)
	{
		this.dictionaryActivity = dictionaryActivity;
		this.englishText = englishString;
		this.otherText = otherString;
		mInflater = LayoutInflater.from(dictionaryActivity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder viewHolder;
		if(convertView==null)
		{
			try
			{
				// Inflated with no parent, so the new view is not attached to the list at this
				// point.
				convertView = mInflater.inflate(R.layout.share_content, null);

				viewHolder = new ViewHolder();
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return convertView;
			}
			try
			{
				viewHolder.tvEng = (TextView) convertView.findViewById(R.id.tv_eng);
				viewHolder.tvSeparator = (TextView) convertView.findViewById(R.id.tv_colon);
				viewHolder.tvOther = (TextView) convertView.findViewById(R.id.tv_other);
				viewHolder.tvOption = (TextView) convertView.findViewById(R.id.tv_option);
				// Typeface and gravity of the other-language text come from the activity and are
				// set once, when the view is first built.
				viewHolder.tvOther.setTypeface(dictionaryActivity.getToTypeface());
				viewHolder.tvOther.setGravity(dictionaryActivity.getGravity());

				// Packages whose name ends in ".bn" add line spacing of 0.4 times the text size,
				// so 40 px text gets 16 px more between lines.
				if(dictionaryActivity.getPackageName().endsWith(".bn"))
				{
					viewHolder.tvOther.setLineSpacing(viewHolder.tvOther.getPaint().getTextSize()*.4f, 1f);
				}

				convertView.setTag(viewHolder);
			}
			catch(Exception e)
			{
				this.e = e;
				e.printStackTrace();
				return convertView;
			}
		}
		else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Both texts are set on every call because a recycled view may come from another position.
		viewHolder.tvEng.setText(englishText);
		viewHolder.tvOther.setText(dictionaryActivity.getFormattedString(otherText));

		// The separator is shown only in rows where both texts are visible; positions outside 0 to
		// 5 keep whatever visibility and label a recycled view had.
		switch(position)
		{
			case 0:
				viewHolder.tvEng.setVisibility(View.VISIBLE);
				viewHolder.tvSeparator.setVisibility(View.VISIBLE);
				viewHolder.tvOther.setVisibility(View.VISIBLE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.share));
				break;

			case 1:
				viewHolder.tvEng.setVisibility(View.GONE);
				viewHolder.tvSeparator.setVisibility(View.GONE);
				viewHolder.tvOther.setVisibility(View.VISIBLE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.share));
				break;

			case 2:
				viewHolder.tvEng.setVisibility(View.VISIBLE);
				viewHolder.tvSeparator.setVisibility(View.GONE);
				viewHolder.tvOther.setVisibility(View.GONE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.share));
				break;

			case 3:
				viewHolder.tvEng.setVisibility(View.VISIBLE);
				viewHolder.tvSeparator.setVisibility(View.VISIBLE);
				viewHolder.tvOther.setVisibility(View.VISIBLE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.copy));
				break;

			case 4:
				viewHolder.tvEng.setVisibility(View.GONE);
				viewHolder.tvSeparator.setVisibility(View.GONE);
				viewHolder.tvOther.setVisibility(View.VISIBLE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.copy));
				break;

			case 5:
				viewHolder.tvEng.setVisibility(View.VISIBLE);
				viewHolder.tvSeparator.setVisibility(View.GONE);
				viewHolder.tvOther.setVisibility(View.GONE);
				viewHolder.tvOption.setText(dictionaryActivity.getString(R.string.copy));
				break;
		}
		return convertView;
	}

	class ViewHolder
	{
		TextView tvEng;
		TextView tvSeparator;
		TextView tvOther;
		TextView tvOption;
	}

	@Override
	public int getCount()
	{
		// Below API level 11 (Honeycomb) only the share rows 0 to 2 are listed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return 6;
		else
			return 3;
	}

	@Override
	public Object getItem(int i)
	{
		return null;
	}

	@Override
	public long getItemId(int i)
	{
		return 0;
	}
}
