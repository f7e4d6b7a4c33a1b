package com.lorlalia.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only lookup of road names by position in allRoads.sqlite.
 */
public class RoadsDataSource extends DataBaseHelper
{
	private static final String TAG = "RoadsDataSource";
	private static final String DB_NAME = "allRoads.sqlite";

	private static final String ALL_ROADS_TABLE_NAME = "allroads";
	
	private static final String ROAD = "name";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	
	// columns returned by queries
	@Deprecated
	private static final String[] allColumns = { ROAD, LAT, LON };
	
	/**
	 * Version is fixed at 1. An IOException during creation becomes an Error.
	 */
	public RoadsDataSource(Context context)
	{
		super(context, DB_NAME, 1);
		try
		{
			this.createDataBase();
		}
		catch (IOException e)
		{
			throw new Error("Error creating database " + TAG + " " + DB_NAME);
		}

		openDataBase();
		
		Log.v(TAG, "DataBase " + DB_NAME + " opened success !");
	}
	
    /**
     * Transform a Cursor Object in a RoadCell.
     * @param cursor the Cursor Object to transform
     * @return the RoadCell linked to cursor     
     */
    private RoadCell CursorToRoadCell(Cursor cursor)
	{
		RoadCell cell = new RoadCell();
		
		// Reads the first three columns only, so the extra difflatlon column in
		// GetNearestRoadFromDB is ignored.
		int col = 0;
		cell.road = cursor.getString(col++);
		cell.lat = cursor.getDouble(col++);
		cell.lon = cursor.getDouble(col++);
		
		return cell;
    }
	
	/**
	 * 
	 * @param lat latitude to search from
	 * @param lon longitude to search from
	 * @return the RoadCell with the road's name which is the most close from coordinates, or null if none is close enough
	 */
	public RoadCell GetNearestRoadFromDB(double lat, double lon)
	{
		RoadCell resultCell = null;
		final String latString = Double.toString(lat);
		final String lonString = Double.toString(lon);
		// Tolerance in degrees on the sum of the latitude and longitude differences. An offset of
		// 0.003 and 0.001 gives 0.004 and is kept; an offset of 0.003 and 0.003 gives 0.006 and is
		// rejected.
		final String filterSize = Double.toString(0.005);
		// Order must match the placeholders: lat and lon for difflatlon, lat twice and lon twice
		// for the box test, then the tolerance.
		final String args[] = { latString, lonString, latString, latString, lonString, lonString, filterSize };
		// First only roads whose box in roadsMinMax strictly contains the point are kept. Their
		// points are then ranked by distance, and the nearest one under the tolerance is returned.
		final String select = "SELECT name, lat,lon,(ABS( ? - lat)+ABS( ? - lon)) as difflatlon FROM ( " +
                     		  "SELECT * " +
                    		  "from allroads " +
                    		  "WHERE name IN (SELECT name FROM roadsMinMax WHERE (? > MinLat ) AND (? < MaxLat )AND (? > MinLon) AND (? < MaxLon) ) " +
                    		  ") " +
                     		  "WHERE (difflatlon < CAST(? AS FLOAT)) " +
                     		  "ORDER BY difflatlon ASC " +
                     		  "LIMIT 1"; 
		
		Cursor c = mDb.rawQuery(select, args);
		
		c.moveToFirst();
		
		switch( c.getCount())
		{
			// No point within tolerance, so the result is null.
			case 0:
				break;
			case 1:
				resultCell = CursorToRoadCell(c);
				break;
			default:
				Log.v(TAG, "Error : too many cell, expected 0 or 1");
				break;
		}
		
		c.close();
		
		return resultCell;
	}
	
    //Query the database to retrieve List of RoadCell corresponding to the road.
    // @param road the road's name
    // @return the List of RoadCell
    @Deprecated
	private List<RoadCell> getRoadCellsFromDB(String road)
	{
        final String[] args = {road}; 
        final String where = ROAD + " = ? ";
        
        final String orderBy = null; //null for no ordering
        final String groupby = null; // how we want to group the rows
    
        List<RoadCell> listRC = new ArrayList<RoadCell>();        
		Cursor cursor = mDb.query(ALL_ROADS_TABLE_NAME, allColumns, where, args, groupby, null, orderBy);
	    
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast())
	    {
	    	listRC.add(CursorToRoadCell(cursor));
	    	cursor.moveToNext();
	    }

	    cursor.close();
	    return listRC;
	}
	
	// table dump debug
	public void DebugBD()
	{
		// Logs one row only, with every column read as a string.
		Cursor c = mDb.rawQuery("SELECT * FROM " + ALL_ROADS_TABLE_NAME + " LIMIT 1", null); // limited to one row
		
		Log.v(TAG, "TESTING TABLE START -------------------");
		c.moveToFirst();
		while (c.isAfterLast() == false)
		{
			String line = "";
			for(int i = 0; i < c.getColumnCount(); ++i)
			{
				line += c.getString(i)+ " ";
			}
			Log.v(TAG, line);
			c.moveToNext();
		}
		c.close();
		Log.v(TAG, "TESTING TABLE DONE --------------------");
	}
}
