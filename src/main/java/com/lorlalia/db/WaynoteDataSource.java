/*
 * Gives the app read access to a prepackaged SQLite database of points of interest, exits, pauses
 * with their offers, and themes, built on the DataBaseHelper base class. The constructor has the
 * helper create the database and sets up per-road caches. Version checks read the single-row
 * versions table and compare it with a wanted number. The result is left in mCurrentDbVersion and
 * mNeedUpdate for isUpToDate. Lookups query the helper's mDb: POI and exit lists are cached by
 * road name and the full pause list once, and exit-by-number searches reuse the cached exit list.
 */
package com.lorlalia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.lorlalia.tools.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Class to handle database opening and queries
 *
 */
public class WaynoteDataSource extends DataBaseHelper{

	/**
	 * File name of the database; getDatabaseVersion joins it to the helper's DB_PATH, and it is
	 * also passed to the helper as its name.
	 */
	public static final String DB_NAME = "waynote.db";
	
	//------------------ TABLES ----------------------
	private static final String POI_TABLE_NAME = "pois";
	/**
	 * Table of highway exits read by the exit lookups and the debug dump.
	 */
	private static final String EXIT_TABLE_NAME = "sorties";
	private static final String PAUSE_TABLE_NAME = "pauses";
	private static final String OFFRE_TABLE_NAME = "offres";
	public static final String THEMES = "pictos";
	private static final String VER_TABLE_NAME = "versions";
	private static final String TAG = "WaynoteDataSource";
	
	//------------------ COMMON NAME-----------------
	private static final String ID = "id";
	private static final String NUMBER = "num";
	/**
	 * Same column name as NUMBER, used for the single column of the versions table.
	 */
	private static final String VERSION_NUMBER = "num";
	private static final String NAME = "name";
	private static final String LAT = "latitude";
	private static final String LON = "longitude";
	private static final String RADIUS = "radius";
	private static final String DIRECTION = "direction";
	private static final String PICTURE = "picture";
	private static final String PUBLISHED = "published";
	private static final String ROAD = "highway";
	private static final String TOPIC = "topic";
	

	//------------------------POI--------------------------
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String DESC = "desc";
	
	private static final String SUBTITLE = "subtitle";

	//PRECISE COLUMNS FOR EACH TABLE
	//------------------------POI TABLE-----------------------------
	private static final String[] POI_COL = { ID, TITLE, DESC, LAT, LON, RADIUS, DIRECTION, PICTURE, ROAD, PUBLISHED};			
	
	//----------------------EXIT TABLE---------------------------------
	private static final String[] EXIT_COL = { ID, NUMBER, NAME, LAT, LON, TOPIC, DIRECTION, ROAD }; 
	
	
	//----------------------PAUSE TABLE---------------------------------
	private static final String[] PAUSE_COL = { ID, 
												TITLE,
												SUBTITLE,
												DESCRIPTION,
												"phone",
												"adress",
												"email",
												"website",
												"facebook",
												"twitter",
												"picture_1",
												"picture_2",
												"picture_3",
												"picture_4",
												"sortie_1_id",
												"sortie_2_id",
												"sortie_3_id",
												"sortie_4_id",
												"sortie_1_dist",
												"sortie_2_dist",
												"sortie_3_dist",
												"sortie_4_dist",
												"tdp",
												LAT,
												LON,
												PUBLISHED
												};
	
	//----------------------OFFRE TABLE----------------------------------
	private static final String[] OFFRE_COL = {ID,
											DESCRIPTION,
											"date_start",
											"date_end",
											PICTURE,
											"pause_id"
											};
	
	private static final String[] THEMES_COL = {ID,
		"theme",
		PICTURE
		};

	//COMPARE DB VERSION WITH SERVER
	int mWantedDBVersion = -1;
	/**
	 * -1 marks an unknown version; mCurrentDbVersion changes only through getDatabaseVersion and
	 * checkDataBaseVersion.
	 */
	int mCurrentDbVersion = -1;
	/**
	 * Set only by CheckNewVersion; isUpToDate returns false while it is true.
	 */
	private boolean mNeedUpdate = false;

	/**
	 * Per-road caches are filled on the first request and returned by reference, so callers share
	 * the cached lists; nothing in this class clears them.
	 */
	private HashMap<String, List<PoiCell>> mPoiRoadsHashMap=null;

	private HashMap<String, List<ExitCell>> mExitRoadsHashMap=null;

	/**
	 * Null until GetAllPauses first runs; after that, even an empty result is kept.
	 */
	private ArrayList<PauseCell> mAllPauses = null;


	/**
	 * createDataBase prepares the database file before any query; an IOException is turned into an
	 * Error, so construction fails outright.
	 */
	public WaynoteDataSource(Context context) {
		super(context,DB_NAME, 1);
		try {
			createDataBase();
			
		} catch (IOException e) {
			 throw new Error("Error creating database "+TAG+" "+DB_NAME);
		}

		Log.v(TAG, "Check database "+DB_NAME+" version with server...");

		mPoiRoadsHashMap = new HashMap<String, List<PoiCell>>();
		mExitRoadsHashMap = new HashMap<String, List<ExitCell>>();

	}
	
	/**
	 * Records the wanted version and returns true only if no update was flagged and the stored
	 * current version is at least the wanted one; with nothing checked yet both are -1, so
	 * isUpToDate(-1) is true and isUpToDate(3) is false.
	 */
	public boolean isUpToDate(int dbversion){
		mWantedDBVersion = dbversion;
		if(!mNeedUpdate && mWantedDBVersion<=mCurrentDbVersion){
			return true;
		}
		return false;
	}
	

	/**
	 * A negative version means there is nothing to compare against and clears the flag. Otherwise
	 * any difference, older or newer, flags an update: current 4 against wanted 5 sets it, and so
	 * does current 6 against wanted 5.
	 */
	public boolean CheckNewVersion(int version){
		mWantedDBVersion=version;
		if(mWantedDBVersion<0){
			mNeedUpdate=false;
		}
		else{
			if(mCurrentDbVersion!=mWantedDBVersion){
				Log.v(TAG,"Il faut DL la new db (version "+mCurrentDbVersion+" -> "+mWantedDBVersion+")");
				mNeedUpdate = true;
			}
			else{
				Log.v(TAG,"La db est a jour (version "+mWantedDBVersion+")");
				mNeedUpdate= false;
			}
		}
		// True means the on-disk database matches the wanted version.
		return !mNeedUpdate;
	} 


	/**
	 * Opens its own read-only connection on the file instead of using mDb. It returns -1 when the
	 * file cannot be opened, the versions table cannot be queried, or the table does not hold
	 * exactly one row; in those cases mCurrentDbVersion is left unchanged here.
	 */
	public int getDatabaseVersion(){
		int version=-1;
		SQLiteDatabase checkDB = null;

		String myPath = DB_PATH + DB_NAME;
		try{
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);		
		}
		catch(SQLException sqlE){
			Log.v(TAG, "Error while opening db (getting version...)");
			return version;
		}
		Cursor c;
		try{
			c = checkDB.rawQuery("SELECT "+VERSION_NUMBER+" FROM "+VER_TABLE_NAME,null);
		}
		catch(SQLiteException sle){
			checkDB.close();
			return version;
		}


		// The row count check rejects a table with zero or several rows instead of reading an
		// arbitrary one.
		c.moveToFirst();
		if(c.getCount()!=1){
			Log.e(TAG, "Error bad version table format ! row number != 1");
			c.close();
			checkDB.close();
		}
		else{
			mCurrentDbVersion=c.getInt(0);
			c.close();
			checkDB.close();
			version=mCurrentDbVersion;
		}

		return version;
	}

	/**
	 * Rereads the version from disk before comparing; if reading fails, mCurrentDbVersion becomes
	 * -1, so any wanted version of 0 or more reports that an update is needed.
	 */
	public boolean checkDataBaseVersion(int version){
		mWantedDBVersion=version;
		mCurrentDbVersion=getDatabaseVersion();
		return CheckNewVersion(mWantedDBVersion);
	}

	/**
	 * Opens the main connection through the helper, then runs its getDbTableDetails; the lookup
	 * methods below all query mDb.
	 */
	public void openDatabase(){
		openDataBase();
		Log.v(TAG, "DataBase "+DB_NAME+" opened success !");
		getDbTableDetails();

	} 



	/**
	 * 
	 * Returns all Poi cells on an entire road
	 * 
	 */
	public List<PoiCell> getRoadCells(String roadName) {
		// containsKey rather than a null check lets the first result, even an empty list, be
		// cached, so a road with no POIs is queried only once.
		if(!mPoiRoadsHashMap.containsKey(roadName)){
			mPoiRoadsHashMap.put(roadName, getPoiCellsFromDB(roadName));
		}
		return mPoiRoadsHashMap.get(roadName);
	}



	/**
	 * The road name is bound as a parameter; rows become PoiCell objects, and unpublished ones are
	 * dropped in Java, not in SQL.
	 */
	private List<PoiCell> getPoiCellsFromDB(String roadName) {

		String [] whereArgs = new String[1];
		whereArgs[0]=roadName;
		String whereQuery =  ROAD+" = ? " ;
		List<PoiCell> listPC = new ArrayList<PoiCell>();

		Cursor cursor = mDb.query(POI_TABLE_NAME, POI_COL, whereQuery, whereArgs, null, null, null);
		for ( cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext() ) {
			PoiCell cellPoi=PoiCell.CursorToPoiCell(cursor);
			if(cellPoi.published){
				listPC.add(cellPoi);
			}
		}
		cursor.close();

		return listPC;
	}




	/**
	 * Logs at most one row of pois, with its columns joined by spaces via getString.
	 */
	public void DebugPoiBD(){
		Cursor c=mDb.rawQuery("SELECT * FROM pois LIMIT 1", null);
		Log.v(TAG, "TESTING TABLE START -------------------");
		String line;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			line="";
			for(int i=0;i<c.getColumnCount();i++){
				line+=c.getString(i)+" ";
			}
			Log.v(TAG,line);
		}
		c.close();
		Log.v(TAG, "TESTING TABLE DONE --------------------");
	}

	/**
	 * Same as DebugPoiBD for the sorties table.
	 */
	public void DebugExitsBD(){
		Cursor c=mDb.rawQuery("SELECT * FROM sorties LIMIT 1", null);
		Log.v(TAG, "TESTING TABLE START -------------------");
		String line;
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			line="";
			for(int i=0;i<c.getColumnCount();i++){
				line+=c.getString(i)+" ";
			}
			Log.v(TAG,line);
		}
		c.close();
		Log.v(TAG, "TESTING TABLE DONE --------------------");
	}

	public List<ExitCell> getExitCells(String roadName) {

		// Cached like the POIs; GetExitFromRoadAndNumber also goes through this cache.
		if(!mExitRoadsHashMap.containsKey(roadName)){
			mExitRoadsHashMap.put(roadName, getExitCellsFromDB(roadName));
		}
		return mExitRoadsHashMap.get(roadName);
	}

	private List<ExitCell> getExitCellsFromDB(String roadName) {

		// The second argument is the literal text "?", bound as a value, so exits whose number is
		// exactly "?" are left out.
		String [] whereArgs = new String[2];
		whereArgs[0]=roadName;
		whereArgs[1]="?";
		// Rows sort by the number cast to REAL, which takes its leading numeric part, then by the
		// text from the last character. So "12" comes before "12a" and both come before "100",
		// where plain text order would put "100" first.
		Cursor cursor =mDb.rawQuery("SELECT * ,CAST("+NUMBER+" AS REAL) as num_text ,SUBSTR("+NUMBER+", LENGTH("+NUMBER+"), LENGTH("+NUMBER+"-1)) as letter  FROM "+EXIT_TABLE_NAME+" WHERE "+ROAD+" = ? "+" AND "+NUMBER+" <> ? "+" ORDER BY num_text,letter ASC",whereArgs);
		List<ExitCell> listRC = new ArrayList<ExitCell>();

		for ( cursor.moveToFirst() ; !cursor.isAfterLast() ; cursor.moveToNext() ) {
			listRC.add(ExitCell.CursorToExitCell(cursor));
		}
		cursor.close();
		return listRC;
	}

	/**
	 * Returns the first exit in the cached list whose num matches ignoring case, so "12A" finds
	 * "12a"; returns null when none matches.
	 */
	public ExitCell GetExitFromRoadAndNumber(String number, String roadName) {	
		List<ExitCell> list = getExitCells(roadName);
		Log.v(TAG, "RECUP SORTIE POUR AUTOROUTE "+roadName);
		if(list!=null && list.size()>0){
			for(int i =0;i<list.size();i++){
				if(list.get(i).num.equalsIgnoreCase(number)){
					return list.get(i);
				}
			}
		}
		return null;
	}


	/**
	 * Queries by id directly rather than through the road caches; builds the cell from the first
	 * row, or returns null when no row matches.
	 */
	public ExitCell GetExitFromId(int exitId) {	
		ExitCell eCell = null;
		String whereQuery = ID+" = ? " ;
		String [] whereArgs ={Integer.toString(exitId)};
		Cursor cursor = mDb.query(EXIT_TABLE_NAME, EXIT_COL, whereQuery, whereArgs, null, null, null);
		cursor.moveToFirst();
		if(cursor.getCount()<1){
			Log.v(TAG, "EXIT CELL NOT FOUND !");
		}
		else{
			eCell = ExitCell.CursorToExitCell(cursor);
			Log.v(TAG, "EXIT CELL IS "+eCell.id+" "+eCell.name);
		}
		cursor.close();
		return eCell;
	}


	/**
	 * An unknown road or number gives a null exit, which the overload below turns into an empty
	 * list.
	 */
	public ArrayList<PauseCell> GetPauseListForExit(String number, String highway) {
		ExitCell eCell = GetExitFromRoadAndNumber(number,highway);
		return GetPauseListForExit(eCell);
	}


	public ArrayList<PauseCell> GetPauseListForExit(ExitCell exitCell) {

		ArrayList<PauseCell> list;
		if(exitCell==null){
			Log.v(TAG, "Searching pauses for exit id , ExitCell is null...");
			list = new ArrayList<PauseCell>();
			return list;
		}
		String id = Integer.toString(exitCell.id);
		// The same exit id fills all four sortie_N_id slots, and the pause's published column must
		// hold the text "t".
		String [] whereArgs ={id,id,id,id, "t"};
		
		Log.v(TAG, "Searching pauses for exit id "+exitCell.id+" ...");
		String whereQuery = " ( sortie_1_id = ? OR sortie_2_id = ? OR sortie_3_id = ? OR sortie_4_id = ? ) AND published = ? " ;
		
		list = new ArrayList<PauseCell>();
		Cursor cursor;
		// A failing query, such as one on a missing pauses table, yields an empty list instead of
		// an exception.
		try {
			cursor = mDb.query(PAUSE_TABLE_NAME, PAUSE_COL, whereQuery, whereArgs, null, null, null);
		} catch (SQLiteException e) {
			Log.e(TAG, "A priori la table pauses n'existe pas...");
			e.printStackTrace();
			return list;
		}
		cursor.moveToFirst();
		Log.v(TAG, "######################### Found "+cursor.getCount()+" pauses !");
		while(!cursor.isAfterLast()){
			list.add(PauseCell.CursorToPauseCell(cursor,exitCell));
			cursor.moveToNext();
		}
		cursor.close();		
		return list;
	}

	/**
	 * On the first call, loads every pause, published or not. For each one, GetExitFromId runs an
	 * extra query on sortie_1_id and attaches the result, possibly null, so n pauses cost n+1
	 * queries. If the pause query fails, the empty list stays cached and later calls do not retry.
	 */
	public ArrayList<PauseCell> GetAllPauses(){
		if(mAllPauses==null){
			mAllPauses = new ArrayList<PauseCell>();
			Cursor cursor;
			try {
				cursor = mDb.query(PAUSE_TABLE_NAME, PAUSE_COL, null, null, null, null, null);
			} catch (SQLiteException e) {
				Log.e(TAG, "A priori la table pauses n'existe pas...");
				e.printStackTrace();
				return mAllPauses;
			}
			cursor.moveToFirst();
			Log.v(TAG, "######################### Found "+cursor.getCount()+" pauses !");
			PauseCell pCell;
			while(!cursor.isAfterLast()){
				pCell = PauseCell.CursorToPauseCell(cursor,null);
				mAllPauses.add(pCell);

				ExitCell eCell = GetExitFromId(pCell.sortie_1_id);
				pCell.SetExitCell(eCell);

				cursor.moveToNext();
			}
			cursor.close();

		}
		return mAllPauses;

	}

	public ArrayList<OffreCell> GetOfferListForPause(PauseCell pauseCell) {
		// The date is taken once, so every offer is compared against the same instant.
		Date currentDate = new Date();
		ArrayList<OffreCell> list;
		if(pauseCell==null){
			Log.v(TAG, "Searching pauses for pause id , PauseCell is null...");
			list = new ArrayList<OffreCell>();
			return list;
		}
		String id = Integer.toString(pauseCell.id);
		String [] whereArgs ={id};
		Log.v(TAG, "Searching pauses for pause id "+pauseCell.id+" ...");
		String whereQuery =  "pause_id = ? " ;
		list = new ArrayList<OffreCell>();
		// Offers are not cached; each call queries again and filters them by date in Java.
		Cursor cursor = mDb.query(OFFRE_TABLE_NAME, OFFRE_COL, whereQuery, whereArgs, null, null, null);
		cursor.moveToFirst();
		Log.v(TAG, "######################### Found "+cursor.getCount()+" offers !");
		OffreCell oCell;
		while(!cursor.isAfterLast()){
			oCell = OffreCell.CursorToOffreCell(cursor);
			// only the offers running today are kept
			if (Tools.IsBetweenDate(oCell.date_start, currentDate, oCell.date_end))
				list.add(oCell);
			cursor.moveToNext();
		}
		cursor.close();		
		return list;
	}

	/**
	 * Reads every row of the themes table; on an empty table moveToFirst returns false and the
	 * list stays empty.
	 */
	public ArrayList<ThemeCell> GetThemes() {
		ArrayList<ThemeCell> arr = new ArrayList<ThemeCell>();
		Cursor c=mDb.rawQuery("SELECT * FROM "+THEMES, null);
		if (c.moveToFirst()){
			while (!c.isAfterLast() ) {
				ThemeCell theme = ThemeCell.CursorToThemeCell(c);
				arr.add(theme);
				c.moveToNext();
			}
		}
		c.close();
		
		return arr;
	}


}
