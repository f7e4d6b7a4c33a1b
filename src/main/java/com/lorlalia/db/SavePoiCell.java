package com.lorlalia.db;

import java.sql.Date;

/**
 * A saved POI, which adds the visit time to PoiCell.
 */
public class SavePoiCell extends PoiCell
{
	/**
	 * Epoch zero until set.
	 */
	public Date visited_at = new Date(0); // Date at wich this POI has been visited for the first time, or just added.

	public SavePoiCell()
	{ }
	
	public boolean equals(Object cell)
	{
		if(cell == null)
			return false;
		
		if(((SavePoiCell)cell).id == id)
			return true;
		
		return false;
	}
}
