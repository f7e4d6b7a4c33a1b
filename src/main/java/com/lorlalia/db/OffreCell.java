package com.lorlalia.db;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.lorlalia.tools.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Offer row. Dates default to the creation time of the object.
 */
public class OffreCell
{
	public static final String TAG = "OffreCell";
	
	public int id;
	public String description;
	public int pause_id;
	public String picture;
	public Date date_start = new Date();
	public Date date_end = new Date();
	
	/**
	 * Compares pause_id, description and picture only. id and the dates are ignored.
	 */
	public boolean equals(Object cell)
	{
		if(cell == null)
			return false;
		
		if(((OffreCell)cell).pause_id == pause_id && TextUtils.equals(((OffreCell)cell).description, description) && TextUtils.equals(((OffreCell)cell).picture, picture))
			return true;
		
		return false;
	}
	
	// Transform a Cursor Object in a OffreCell.
	// @param cursor the Cursor Object to transform
	// @return the OffreCell linked to cursor
	public static OffreCell CursorToOffreCell(Cursor cursor)
	{
		// Expected stored text is year-month-day. On a parse failure the field keeps its default
		// of the current time.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		OffreCell cell = new OffreCell();
		
		// Column order: id, description, date_start, date_end, picture, pause_id.
		int col = 0;
		cell.id = cursor.getInt(col++);
		cell.description = cursor.getString(col++);
		String date_start = cursor.getString(col++);
		// A missing start date means the offer has already begun.
		if(date_start == null)
			cell.date_start = new Date(0);
		else
			try
			{
				cell.date_start = sdf.parse(date_start);
				Log.v(TAG, cell.date_start.toString());
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		
		String date_end = cursor.getString(col++);
		if(date_end == null)
		{
			// A missing end date becomes one year from now.
			cell.date_end = Tools.AddYear(new Date(), 1);
		}
		else
			try
			{
				cell.date_end = sdf.parse(date_end);
				Log.v(TAG, cell.date_end.toString());
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		
		cell.picture = cursor.getString(col++);
		cell.pause_id = cursor.getInt(col++);

		return cell;
	}
}
