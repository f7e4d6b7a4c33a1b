/*
 * Holds one rest-area row read from a Cursor, with up to four linked exit ids and their distances,
 * and tracks its distance to the current exit. CursorToPauseCell fills the fields in column order,
 * sets the exit, then computes the distance. SetExitCell swaps the exit and recomputes. compareTo
 * orders cells by that distance, so sorting puts the cell nearest the current exit first.
 */
package com.lorlalia.db;

import android.database.Cursor;

public class PauseCell implements Comparable
{
	public int id;
	public String title;
	public String subtitle;
	public String desc;
	public String phone;
	public String address;
	public String email;
	public String website;
	public String facebook;
	public String twitter;
	public String picture_1;
	public String picture_2;
	public String picture_3;
	public String picture_4;
	public int sortie_1_id;
	public int sortie_2_id;
	public int sortie_3_id;
	public int sortie_4_id;
	public float sortie_1_dist;
	public float sortie_2_dist;
	public float sortie_3_dist;
	public float sortie_4_dist;
	public String tdp;
	public float lat;
	public float lon;
	public boolean published;
	
	public ExitCell currentExit;
	/**
	 * Stays -1 when there is no current exit or its id matches none of the four sortie ids.
	 */
	public int distFromCurrentExit = -1;
	
	/**
	 * Equality is by id alone; the argument is cast without a type check.
	 */
	public boolean equals(Object cell)
	{
		if(cell == null)
			return false;
		
		if(((PauseCell)cell).id == id)
			return true;
		
		return false;
	}
	
	/**
	 * The sortie ids are checked from 1 to 4 and the first match wins; its distance is rounded up,
	 * so 2.1 becomes 3.
	 */
	public void CalculateDistFromExit()
	{
		distFromCurrentExit = -1;
		if(currentExit != null)
		{
			if(currentExit.id == sortie_1_id)
				distFromCurrentExit = (int) Math.ceil(sortie_1_dist);
			else if(currentExit.id == sortie_2_id)
				distFromCurrentExit = (int) Math.ceil(sortie_2_dist);
			else if(currentExit.id == sortie_3_id)
				distFromCurrentExit = (int) Math.ceil(sortie_3_dist);
			else if(currentExit.id == sortie_4_id)
				distFromCurrentExit = (int) Math.ceil(sortie_4_dist);
		}
	}
	
	// Transform a Cursor Object in a PauseCell.
    // @param cursor the Cursor Object to transform
    // @return the PauseCell linked to cursor     
    static public PauseCell CursorToPauseCell(Cursor cursor, ExitCell exitCell)
	{
    	PauseCell cell = new PauseCell();
    	
    	cell.currentExit = exitCell;
    	
    	// Fields are read by position, so the query must return these 26 columns in exactly this
    	// order.
    	int col = 0;
		cell.id = cursor.getInt(col++);
		cell.title = cursor.getString(col++);
		cell.subtitle = cursor.getString(col++);
		cell.desc = cursor.getString(col++);
		cell.phone = cursor.getString(col++);
		cell.address = cursor.getString(col++);
		cell.email = cursor.getString(col++);
		cell.website = cursor.getString(col++);
		cell.facebook = cursor.getString(col++);
		cell.twitter = cursor.getString(col++);
		cell.picture_1 = cursor.getString(col++);  		
		cell.picture_2 = cursor.getString(col++);
		cell.picture_3 = cursor.getString(col++);
		cell.picture_4 = cursor.getString(col++);
		cell.sortie_1_id = cursor.getInt(col++);
		cell.sortie_2_id = cursor.getInt(col++);
		cell.sortie_3_id = cursor.getInt(col++);
		cell.sortie_4_id = cursor.getInt(col++);
		cell.sortie_1_dist = cursor.getFloat(col++);
		cell.sortie_2_dist = cursor.getFloat(col++);
		cell.sortie_3_dist = cursor.getFloat(col++);
		cell.sortie_4_dist = cursor.getFloat(col++);
		cell.tdp = cursor.getString(col++);
		cell.lat = cursor.getFloat(col++);
		cell.lon = cursor.getFloat(col++);
		
		// Published is stored as text: only "t" gives true, while null or any other value gives
		// false.
		String publishedString = cursor.getString(col++);
		if(publishedString != null)
			cell.published = publishedString.equals("t");
		else
			cell.published = false;
		
		// This must run after all sortie fields are read, since the distance depends on them.
		cell.CalculateDistFromExit();
		
		return cell;
	}
	
	public void SetExitCell(ExitCell exitCell)
	{
		currentExit = exitCell;
		CalculateDistFromExit();
	}

	@Override
	public int compareTo(Object another)
	{
		final PauseCell obj = (PauseCell) another;	//cast the object to your object type
		// For distances 3 and 7 this returns -4, so the first cell sorts ahead; a -1 distance
		// sorts before all matched ones.
		return this.distFromCurrentExit - obj.distFromCurrentExit;
	}
}
