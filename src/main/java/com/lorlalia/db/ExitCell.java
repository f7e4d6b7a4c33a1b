/*
 * Holds one exit row read from a Cursor, with equality by id and sort order by num.
 */
package com.lorlalia.db;

import android.database.Cursor;

public class ExitCell implements Comparable {
	
	public int id;
	public String num;
	public String name;
	public double lat;
	public double lon;
	public String topic;
	public int direction;
	public String road;
	
	public ExitCell() {
		this.id = -1;
		this.num = "0";
		this.name = "";
		this.lat = 0;
		this.lon = 0;
		this.topic = "";
		this.direction = -1;
		this.road = "";
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality is based on the cell id
		return ((o != null) && (((ExitCell) o).id == this.id));
	}

	@Override
	public int compareTo(Object another) {
		ExitCell eCell = (ExitCell) another;
		
		// num is compared as text, so "10" sorts before "9".
		return num.compareTo(eCell.num);
	}
	
	/**
	 * The cursor must sit on a row whose first eight columns are id, num, name, lat, lon, topic,
	 * direction and road, in that order. lat and lon are read as float, so they lose double
	 * precision.
	 */
	public static ExitCell CursorToExitCell(Cursor c) {
    	
		int n = 0;
    	ExitCell Cell = new ExitCell();
    	Cell.id = c.getInt(n++);
    	Cell.num = c.getString(n++);
    	Cell.name = c.getString(n++);
    	Cell.lat = c.getFloat(n++);
    	Cell.lon = c.getFloat(n++);
    	Cell.topic = c.getString(n++);
    	Cell.direction = c.getInt(n++);
    	Cell.road = c.getString(n++);
        
        return Cell;
    }
}
