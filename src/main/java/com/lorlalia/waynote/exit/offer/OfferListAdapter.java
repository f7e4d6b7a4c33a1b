/*
 * Feeds a list of OffreCell offers into a ListView, one row per offer showing its description and
 * picture. The adapter holds the caller's list by reference, so SetData only swaps the list and
 * the caller must then call notifyDataSetChanged, as OfferFragment.SetOfferList does.
 */
package com.lorlalia.waynote.exit.offer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlalia.db.OffreCell;
import com.lorlalia.tools.Tools;
import com.lorlalia.waynote.R;

import java.util.ArrayList;

public class OfferListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private ArrayList<OffreCell> mCells;
	
	public OfferListAdapter(Context context, ArrayList<OffreCell> results) {
		mInflater = LayoutInflater.from(context);
		mCells = results;
	}
	
	public void SetData(ArrayList<OffreCell> oList) {
		mCells = oList;
	}
	
	@Override
	public int getCount() {
		return mCells.size();
	}

	@Override
	public Object getItem(int position) {
		return mCells.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are simply positions, so they follow the list order rather than the offers
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;		

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.offer_details_view, null);
			holder = new ViewHolder();
			holder.offerDescription = (TextView) convertView.findViewById(R.id.offerDescription);
			holder.offerImage = (ImageView) convertView.findViewById(R.id.offerImage);
			
			convertView.setTag(holder);
		} else {
			// Get the holder if it already exists ! Don't do Heavy UI action
			holder = (ViewHolder) convertView.getTag();
		}
		
		final OffreCell details = mCells.get(position);
		
		holder.offerDescription.setText(details.description);
		Tools.SetImageView(details.picture, holder.offerImage);
		
		return convertView;
	}
	
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView offerDescription;
		ImageView offerImage;
	}
}
