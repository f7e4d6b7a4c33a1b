package com.lorlalia.db;

import android.database.Cursor;

/**
 * Coordinates and road name of a point of interest. Equality uses id only.
 */
public class PoiCell
{
	public int id = -1;
	public String title = "";
	public String desc = "";
	public double lat = 0;		// lat
	public double lon = 0;		// lon
	public int radius = 0;		// radius
	public int direction = 0;	// direction
	public String picture = "";
	public String road = "";
	public boolean published = false;
	
	public boolean equals(Object cell)
	{
		if(cell == null)
			return false;
		
		if(((PoiCell)cell).id == id)
			return true;
		
		return false;
	}
	
	// Transform a Cursor Object in a PoiCell.
    // @param cursor the Cursor Object to transform
    // @return the PoiCell linked to cursor     
    static public PoiCell CursorToPoiCell(Cursor cursor)
	{
    	PoiCell cell = new PoiCell();
		
    	// Column order: id, title, desc, lat, lon, radius, direction, picture, road, published.
    	int col = 0;
		cell.id = cursor.getInt(col++);
		cell.title = cursor.getString(col++);
		cell.desc = cursor.getString(col++);
		cell.lat = cursor.getFloat(col++);
		cell.lon = cursor.getFloat(col++);
		cell.radius = cursor.getInt(col++);
		cell.direction = cursor.getInt(col++);  
		cell.picture = cursor.getString(col++);
		cell.road = cursor.getString(col++);
		// Only the exact string "t" means published. NULL or any other text is false.
		cell.published = "t".equals(cursor.getString(col++));
		
		return cell;
	}
}
