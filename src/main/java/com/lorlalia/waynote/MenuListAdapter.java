/*
 * Backs a menu list from three parallel arrays of texts, icons and click handlers. SetContent
 * stores the full set, SetMenuSubset copies chosen entries into the shown arrays and refreshes the
 * list, and getView binds each shown entry to a recycled row. SetContent must run before
 * SetMenuSubset, and SetMenuSubset before the list asks for rows, since getCount reads the shown
 * array.
 */
package com.lorlalia.waynote;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalia.tools.AndroidTypefaceUtility;

public class MenuListAdapter extends BaseAdapter
{
	// Members
	private Context mContext;
	private LayoutInflater mInflater;
	private String[] menuTexts;
	private int[] menuIcons;
	private Handler[] menuClickEvents;
	private int[] allIcons;
	private String[] allTexts;
	private Handler[] allClickEvents;

	
	
	public MenuListAdapter(Context context)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	
	public void SetContent(String[] texts, int[] icons, Handler[] clickEvents)
	{
		allIcons = icons;
		allTexts = texts;
		allClickEvents = clickEvents;
	}
	
	
	/**
	 * Each subset value indexes the arrays from SetContent, so subset {2, 0} shows entry 2 first,
	 * then entry 0; a repeated index shows that entry twice.
	 */
	public void SetMenuSubset(int[] subset)
	{
		menuIcons = new int[subset.length];
		menuTexts = new String[subset.length];
		menuClickEvents = new Handler[subset.length];
		for(int i=0; i<subset.length; i++)
		{
			menuIcons[i] = allIcons[subset[i]];
			menuTexts[i] = allTexts[subset[i]];
			menuClickEvents[i] = allClickEvents[subset[i]];
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * pos is offset by one: position 0 fires nothing, and position 1 fires the handler of the
	 * first shown entry, run at once on the calling thread through dispatchMessage.
	 */
	public void ClickItem(int pos)
	{
		if(pos > 0)
			menuClickEvents[pos-1].dispatchMessage(new Message());
	}
	
	
	@Override
	public int getCount()
	{
		return menuTexts.length;
	}


	@Override
	public Object getItem(int position)
	{
		return menuTexts[position];
	}


	@Override
	public long getItemId(int position)
	{
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		
		// Child views are looked up only when a row is first inflated; a recycled row reuses the
		// holder stored in its tag.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.menu_item_view, null);
			holder = new ViewHolder();
			holder.menuText = (TextView) convertView.findViewById(R.id.menu_item_text);
			holder.menuIcon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
			convertView.setTag(holder);
		}		
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		String text = menuTexts[position];
		int icon = menuIcons[position];
		holder.menuText.setText(text);
		holder.menuIcon.setImageResource(icon);
		
		// Set the generic font
		AndroidTypefaceUtility.setGenericFont(mContext, convertView);
		
		return convertView;
	}
	
	static class ViewHolder
	{
		TextView menuText;
		ImageView menuIcon;
	}
	
}
