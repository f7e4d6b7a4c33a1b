package com.lorlalia.db;

import android.database.Cursor;

public class ThemeCell
{
	public int id = -1;
	public String theme = "";
	public String picture = "";
	
	// Transform a Cursor Object in a ThemeCell.
    // @param cursor the Cursor Object to transform
    // @return the ThemeCell linked to cursor     
    static public ThemeCell CursorToThemeCell(Cursor cursor)
	{
    	// Reads id, theme and picture by position, so the query must select them in that order.
    	ThemeCell cell = new ThemeCell();
		
    	int col = 0;
		cell.id = cursor.getInt(col++);
		cell.theme = cursor.getString(col++);
		cell.picture = cursor.getString(col++);
		
		return cell;
	}
}
