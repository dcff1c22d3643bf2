/*
 * Shows a word's details as expandable groups, one per ListItemBean titled by its key, whose
 * children are lists of strings. In each child, the first string goes on top in the other-language
 * typeface and the rest are joined into a second line. For DEFINITION and EXAMPLE groups the rest
 * are separated by line breaks; in other groups each entry goes through Utils.initCap and they are
 * comma-joined. When the activity enables links, underlined parts become clickable spans that pass
 * their text to WordDetailsViewController.textLinkClicked, and a long click on a child passes its
 * top text. Each group expands itself the first time it is drawn. Observer registration and change
 * notifications go through a DataSetObservable held by this adapter.
 */
package com.evtevio.spiraapps.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevio.spiraapps.Activity.DictionaryActivity;
import com.evtevio.spiraapps.R;
import com.evtevio.spiraapps.items.ListItemBean;
import com.evtevio.spiraapps.utils.Utils;
import com.evtevio.spiraapps.viewcontroller.WordDetailsViewController;

import java.util.List;

public class WordDetailsExpandableListAdapter extends BaseExpandableListAdapter
{
	public final WordDetailsViewController wordDetailsViewController;
	/**
	 * Each bean's key is a group title and its getVals are that group's children, each one read as
	 * a List<String>.
	 */
	private final List<ListItemBean> listItemBeans;

	public DictionaryActivity dictionaryActivity;
	private final LayoutInflater mInflater;
	/**
	 * The button_padding_left dimension in pixels; group rows use it on the sides and half of it
	 * at the top and bottom.
	 */
	int groupViewPadding;

	public WordDetailsExpandableListAdapter(DictionaryActivity dictionaryActivity, List<ListItemBean> listItemBeans, WordDetailsViewController wordDetailsViewController)
	{
		super();
		this.dictionaryActivity = dictionaryActivity;
		groupViewPadding = dictionaryActivity.getResources().getDimensionPixelSize(R.dimen.button_padding_left);
		this.wordDetailsViewController = wordDetailsViewController;
		this.listItemBeans = listItemBeans;
		mInflater = LayoutInflater.from(dictionaryActivity);
	}

	public Object getChild(int groupPosition, int childPosition)
	{
		// getChildView casts this value to List<String>, so each element of getVals must be a
		// string list.
		return listItemBeans.get(groupPosition).getVals().get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition)
	{
		// Ids are positions, which are unique only within one group.
		return childPosition;
	}

	public int getChildrenCount(int groupPosition)
	{
		return listItemBeans.get(groupPosition).getVals().size();
	}

	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
	{
		ChildViewHolder viewHolder;
		if(convertView == null)
		{
			// Typeface, gravity and package-specific spacing are set once per built view; recycled
			// views keep them.
			convertView = mInflater.inflate(R.layout.group_child_content, null);

			viewHolder = new ChildViewHolder();
			viewHolder.mainChildView = convertView.findViewById(R.id.main_outer_view);
			viewHolder.topTextView = (TextView) convertView.findViewById(R.id.top_view);
			viewHolder.bottomTextView = (TextView) convertView.findViewById(R.id.bottom_view);
			viewHolder.topTextView.setTypeface(dictionaryActivity.getToTypeface());
			viewHolder.topTextView.setGravity(dictionaryActivity.getGravity());


			// For ".bn" packages line spacing grows by 0.4 times the text size; for ".my" packages
			// top and bottom padding is 0.48 times it, so 50 px text gets 24 px above and below.
			if(dictionaryActivity.getPackageName().endsWith(".bn"))
			{
				viewHolder.topTextView.setLineSpacing(viewHolder.topTextView.getPaint().getTextSize() * .4f, 1f);
			}
			else if(dictionaryActivity.getPackageName().endsWith(".my"))
			{
				int tempPadding = (int) (viewHolder.topTextView.getTextSize() * .48f);
				viewHolder.topTextView.setPadding(0, tempPadding, 0, tempPadding);
			}


			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ChildViewHolder) convertView.getTag();
		}

		List<String> list = (List<String>) getChild(groupPosition, childPosition);
		// Font sizes are reapplied on every bind, so recycled views follow the activity's current
		// sizes.
		viewHolder.topTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getOtherFontSize());
		viewHolder.bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize());
		// A child list needs at least one entry; a null first entry hides the top view.
		final String topText = list.get(0);

		if(topText == null)
		{
			viewHolder.topTextView.setVisibility(View.GONE);
		}
		else
		{
			viewHolder.topTextView.setText(dictionaryActivity.getFormattedString(topText));
			viewHolder.topTextView.setVisibility(View.VISIBLE);
		}

		// Entries after the first make up the bottom text; with only one entry the bottom view is
		// hidden.
		if(list.size()>1)
		{
			ListItemBean listItemBean = listItemBeans.get(groupPosition);

			String str = null;

			if("DEFINITION".equals(listItemBean.getKey()) || "EXAMPLE".equals(listItemBean.getKey()))
			{
				if(dictionaryActivity.isEnableLinks())
				{
					for(int i=1; i<list.size(); i++)
					{
						if(str == null)
						{
							// Each entry goes through Utils.getModifiedLinkedString and the pieces
							// are joined with <br> before HTML parsing, so whatever it marks as
							// underlined becomes a link in the next step.
							str = Utils.getModifiedLinkedString(list.get(i));
						}
						else
						{
							str += ("" + "<br>" + Utils.getModifiedLinkedString(list.get(i)));
						}
					}
					Spanned html = Utils.fromHtml(str);

					final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(html);
					// Every UnderlineSpan gets a ClickableSpan over the same range with the same
					// flags, so the text stays underlined and a tap passes exactly that underlined
					// text to textLinkClicked with true.
					UnderlineSpan[] spans = spannableBuilder.getSpans(0, html.length(), UnderlineSpan.class);
					for(UnderlineSpan span : spans)
					{
						int start = spannableBuilder.getSpanStart(span);
						int end = spannableBuilder.getSpanEnd(span);
						final int flags = spannableBuilder.getSpanFlags(span);
						spannableBuilder.setSpan(new ClickableSpan()
						{
							@Override
							public void onClick(View widget)
							{
								wordDetailsViewController.textLinkClicked(spannableBuilder.subSequence(start, end).toString(), true);
							}
						}, start, end, flags);
					}
					viewHolder.bottomTextView.setText(spannableBuilder);
					// Without LinkMovementMethod the ClickableSpans would not get taps.
					viewHolder.bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					for(int i=1; i<list.size(); i++)
					{
						if(str == null)
						{
							str = list.get(i);
						}
						else
						{
							// Without links the entries are plain text joined by newlines, not
							// parsed as HTML.
							str += "\n" + list.get(i);
						}
					}
					viewHolder.bottomTextView.setText(str);
				}
			}
			else
			{
				if(dictionaryActivity.isEnableLinks())
				{

					for(int i=1; i<list.size(); i++)
					{
						if(str == null)
						{
							// Each entry is wrapped in <u> on its own, so entries a and b give
							// "<u>" + initCap(a) + "</u>, <u>" + initCap(b) + "</u>" and each
							// becomes a separate link, while the ", " between them does not.
							str = "<u>" + Utils.initCap(list.get(i)) + "</u>";
						}
						else
						{
							str += (", " + "<u>" + Utils.initCap(list.get(i)) + "</u>");
						}
					}

					Spanned html = Utils.fromHtml(str);

					final SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(html);
					UnderlineSpan[] spans = spannableBuilder.getSpans(0, html.length(), UnderlineSpan.class);
					for(UnderlineSpan span : spans)
					{
						int start = spannableBuilder.getSpanStart(span);
						int end = spannableBuilder.getSpanEnd(span);
						final int flags = spannableBuilder.getSpanFlags(span);
						spannableBuilder.setSpan(new ClickableSpan()
						{
							@Override
							public void onClick(View widget)
							{
								wordDetailsViewController.textLinkClicked(spannableBuilder.subSequence(start, end).toString(), true);
							}
						}, start, end, flags);
					}
					viewHolder.bottomTextView.setText(spannableBuilder);
					viewHolder.bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
				else
				{
					for(int i=1; i<list.size(); i++)
					{
						if(str == null)
						{
							str = Utils.initCap(list.get(i));
						}
						else
						{
							str += (", " + Utils.initCap(list.get(i)));
						}
					}
					viewHolder.bottomTextView.setText(str);
				}
			}
			viewHolder.bottomTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.bottomTextView.setVisibility(View.GONE);
		}

		// The listener is replaced on every bind so it captures this row's top text; the long
		// click is consumed only when links are enabled and the top text is not null.
		convertView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				if(dictionaryActivity.isEnableLinks())
				{
					if(topText != null)
					{
						wordDetailsViewController.textLinkClicked(topText, false);
						return true;
					}
				}
				return false;
			}
		});
		return convertView;
	}


	public Object getGroup(int groupPosition)
	{
		// A null list or an out-of-range position gives "" instead of throwing.
		if(listItemBeans != null && listItemBeans.size() > groupPosition)
		{
			return listItemBeans.get(groupPosition).getKey();
		}

		return "";
	}

	public int getGroupCount()
	{
		return listItemBeans.size();
	}

	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		GroupViewHolder viewHolder;

		if(convertView == null)
		{
			convertView = mInflater.inflate(R.layout.group_content, null);

			viewHolder = new GroupViewHolder();
			viewHolder.mainGroupView = convertView.findViewById(R.id.main_group_inner_view);
			viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
			viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.indicator_view);

			viewHolder.mainGroupView.setPadding(groupViewPadding, groupViewPadding / 2, groupViewPadding, groupViewPadding / 2);

			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (GroupViewHolder) convertView.getTag();
		}

		ListItemBean listItemBean = listItemBeans.get(groupPosition);

		// The first draw of each group expands it once and clears the flag, so a group the user
		// collapses later stays collapsed when it is drawn again.
		if(listItemBean.isFirstTime())
		{
			listItemBean.setFirstTime(false);

			// parent is cast to ExpandableListView, so this adapter must be used with one.
			if(!isExpanded)
			{
				((ExpandableListView) parent).expandGroup(groupPosition);
			}
			viewHolder.indicatorView.setImageResource(R.drawable.shrink_cereleon);
		}

		viewHolder.indicatorView.setImageResource(isExpanded?R.drawable.shrink_cereleon:R.drawable.expand_cereleon);

		viewHolder.titleTextView.setText(listItemBean.getKey());
		// Group titles use the English font size.
		viewHolder.titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dictionaryActivity.getEnglishFontSize());

		return convertView;
	}

	public boolean hasStableIds()
	{
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		return true;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Notifications go to this adapter's own observable, the same one that
		// registerDataSetObserver adds to, so observers registered here are the ones told.
		getDataSetObservable().notifyChanged();
	}

	@Override
	public void notifyDataSetInvalidated()
	{
		getDataSetObservable().notifyInvalidated();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver)
	{
		getDataSetObservable().registerObserver(dataSetObserver);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
	{
		getDataSetObservable().unregisterObserver(dataSetObserver);
	}

	private final DataSetObservable dataSetObservable = new DataSetObservable();

	public DataSetObservable getDataSetObservable()
	{
		return dataSetObservable;
	}


	class GroupViewHolder
	{
		View mainGroupView;
		TextView titleTextView;
		ImageView indicatorView;
	}

	class ChildViewHolder
	{
		View mainChildView;
		TextView topTextView;
		TextView bottomTextView;
	}
}
