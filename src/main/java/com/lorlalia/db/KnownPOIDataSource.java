package com.lorlalia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Per-road cache of saved POIs in front of the known_pois table, which is created here when
 * missing.
 */
public class KnownPOIDataSource extends DataBaseHelper
{
	private static final String TAG = "KnownPOIDataSource";
	private static final String DB_NAME = "knownpois.sqlite";
	private static final int version = 1;

	private static final String TABLE_NAME = "known_pois";

	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String DESC = "desc";
	private static final String LAT = "latitude";
	private static final String LON = "longitude";
	private static final String RADIUS = "radius";
	private static final String DIRECTION = "direction";
	private static final String PICTURE = "picture";
	private static final String ROAD = "highway";
	private static final String PUBLISHED = "published";
	private static final String VISITED_AT = "visited_at";
	
	// columns returned by queries
	private static final String[] allColumns = { ID, TITLE, DESC, LAT, LON,
											RADIUS, DIRECTION, PICTURE, ROAD, PUBLISHED, VISITED_AT };
	
	
	/**
	 * Keyed by road name. Once a key is present, its list is served from memory and the table is
	 * not read again for that road.
	 */
	private HashMap<String, List<SavePoiCell>> mRoadsHashMap = null;
	
	
	/**
	 * The database is created if needed and then opened before the cache is built. An IOException
	 * during creation becomes an Error, so construction never returns half-initialised.
	 */
	public KnownPOIDataSource(Context context)
	{
		super(context, DB_NAME, version); 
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
		
		mRoadsHashMap = new HashMap<String, List<SavePoiCell>>();
	}

	@Override
	public void createDataBase() throws IOException
	{
		boolean dbExist = checkDataBase();

		if(dbExist)
			Log.v(TAG, "do nothing - database already exist and is up to date");
		else
			Log.v(TAG, "Database doesn't exist, creating !");

		// Called whether or not the file exists. onCreate only runs when the schema is new, and
		// its CREATE TABLE IF NOT EXISTS is harmless on repeat.
		getWritableDatabase(); // triggers onCreate when the table has to be created
	}
	
	/*
	 * Called only if database (schema) had to be created from scratch.
	 */
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// create the table
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ( " 
				+ ID + " INTEGER PRIMARY KEY , " 
				+ TITLE + " TEXT , " 
				+ DESC + " TEXT , "
				+ LAT + " REAL , " 
				+ LON + " REAL , " 
				+ RADIUS + " INTEGER , " 
				+ DIRECTION + " INTEGER , " 
				+ PICTURE + " TEXT , " 
				+ ROAD + " TEXT , "
				+ PUBLISHED + " BOOLEAN , "
				+ VISITED_AT + " DATE"
				+ " );");
	}

    
    //////////////////////////////////////////////////////////////////////////////////
    /// Methods to retrieve Pois from roads     //////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////

    /* @param road the name of the road to look for
     * @return list of PoiCell for this road
     */
    public List<SavePoiCell> getRoadCells(String road)
    {
        // First request for a road loads it from the database. Later calls return the same list
        // object, including entries added by addPoiToList.
        if(!mRoadsHashMap.containsKey(road))
            mRoadsHashMap.put(road, getPoiCellsFromDB(road));
           
        return mRoadsHashMap.get(road);
    }  
    
    
    // Transform a Cursor Object in a SavePoiCell.
    // @param cursor the Cursor Object to transform
    // @return the SavePoiCell linked to cursor     
    private SavePoiCell CursorToSavePoiCell(Cursor cursor)
	{
		SavePoiCell cell = new SavePoiCell();
		
		// Positions follow allColumns, so reordering that array breaks this mapping.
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
		// Stored as 1 or 0 by insertSavePoiCell. Any non-zero value reads as true.
		cell.published = cursor.getInt(col++) != 0;
		cell.visited_at = new Date( cursor.getLong(col++) );
		
		return cell;
    }
    
    //Query the database to retrieve List of POI cell corresponding to the road.
    // @param road the road's name
    // @return the List of POI    
    private List<SavePoiCell> getPoiCellsFromDB(String road)
	{
        // The road name is bound as a parameter rather than concatenated into the SQL.
        final String[] args = {road}; 
        final String where = ROAD + " = ? ";
        
        final String orderBy = null; //null for no ordering
        final String groupby = null; // how we want to group the rows
    
        List<SavePoiCell> listPC = new ArrayList<SavePoiCell>();        
		Cursor cursor = mDb.query(TABLE_NAME, allColumns, where, args, groupby, null, orderBy);
	    
	    cursor.moveToFirst();
	    
	    // On an empty result moveToFirst leaves the cursor after the last row, so an empty list is
	    // returned.
	    while (!cursor.isAfterLast())
	    {
	    	listPC.add(CursorToSavePoiCell(cursor));
	    	cursor.moveToNext();
	    }

	    cursor.close();
	    return listPC;
	}
	
	
	// table dump debug
	public void DebugBD()
	{
		// Logs every row with every column read as a string.
		Cursor c = mDb.rawQuery("SELECT * FROM " + TABLE_NAME, null);
		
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
	
	
	// Utilities
	
	// Copy data from PoiCell to SavePoiCell. If changes are done in SavePoiCell, change this method too
	public SavePoiCell copyPoiCellToSpoiCell(PoiCell poi)
	{
		SavePoiCell spoi = new SavePoiCell();
		
		spoi.id = poi.id;
		spoi.title = poi.title;
		spoi.desc = poi.desc;
		spoi.lat = poi.lat;
		spoi.lon = poi.lon;
		spoi.radius = poi.radius;
		spoi.direction = poi.direction;
		spoi.picture = poi.picture;
		spoi.road = poi.road;
		spoi.published = poi.published;
		// Not copied from the PoiCell: the visit time is always the moment of the copy.
		spoi.visited_at = new Date(System.currentTimeMillis());
	
		return spoi;
	}
	
	/**
	 * Updates the in-memory cache only; nothing is written to the database here. A null POI is
	 * logged and ignored.
	 */
	public void addPoiToList(PoiCell poi)
	{
		if(poi == null)
		{
			Log.e(TAG, "Error, PoiCell is null...");
			return;
		}
	
		List<SavePoiCell> listPC = null;
		// A road not yet cached is first read from the database, so getRoadCells returns its
		// stored rows as well.
		if(!mRoadsHashMap.containsKey(poi.road))
		{
			listPC = getPoiCellsFromDB(poi.road);        
	        mRoadsHashMap.put(poi.road, listPC);
		}
		else
			listPC = mRoadsHashMap.get(poi.road);
		
		listPC.add(copyPoiCellToSpoiCell(poi));
	}
	
	public void dumpPoiListToDb()
	{
		for (List<SavePoiCell> listPC : mRoadsHashMap.values())
			for (SavePoiCell spoi : listPC)
				insertSavePoiCell(spoi);
	}

	/**
	 * A null cell is ignored. The cache is not updated.
	 */
	public void insertSavePoiCell(SavePoiCell spoi)
	{
        ContentValues cv = null;
        
		if(spoi != null)
		{					
			cv = new ContentValues();
			cv.put(ID, spoi.id);
			cv.put(TITLE, spoi.title);
			cv.put(DESC, spoi.desc);
			cv.put(LAT, spoi.lat);
			cv.put(LON, spoi.lon);
			cv.put(RADIUS, spoi.radius);
			cv.put(DIRECTION, spoi.direction);
			cv.put(PICTURE, spoi.picture);
			cv.put(ROAD, spoi.road);
			cv.put(PUBLISHED, spoi.published ? 1 : 0 );
			cv.put(VISITED_AT, spoi.visited_at.getTime());

			// The id is the primary key, so inserting an existing id keeps the stored row and
			// discards this one.
			mDb.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
	
}
