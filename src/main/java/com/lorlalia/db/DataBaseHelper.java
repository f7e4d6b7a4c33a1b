/*
 * Wraps SQLiteOpenHelper around a database that ships prebuilt in the app's assets. createDataBase
 * copies the asset of the same name into the app's databases directory unless a readable copy is
 * already there. openDataBase then opens that file read-write into mDb. The version callbacks only
 * log, so schema changes come only from replacing the file. close releases mDb along with the
 * helper's own connection.
 */
package com.lorlalia.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataBaseHelper extends SQLiteOpenHelper {

	public static final String TAG = "DataBaseHelper";
	protected String DB_PATH = "";
	private String DB_NAME = "";
	private int version = -1;
	/**
	 * Static, so the first instance created in the process fixes the preferences file that every
	 * later instance shares.
	 */
	private static SharedPreferences mUserPref = null;
	private static SharedPreferences.Editor mUserPrefEditor = null;
	
	protected SQLiteDatabase mDb;
	protected final Context mContext;
	
	public DataBaseHelper(Context context, String db_name, int version) {
		super(context, db_name, null, version);
		this.mContext = context;
		
		// checkDataBase, copyDataBaseFromAssets and openDataBase all join this directory with
		// DB_NAME to get the file path.
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";

		this.DB_NAME = db_name;
		this.version = version;
		
		if (mUserPref == null) {
			mUserPref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		}
	}

	public void createDataBase() throws IOException {
		boolean mDataBaseExist = checkDataBase();
		if (mDataBaseExist) {
			Log.v(TAG, "Database " + DB_NAME + " exists.");
		} else {
			// By calling this method, an empty database will be created into the default system path
			// of your application so we are gonna be able to overwrite that database with our database.
			this.getReadableDatabase();

			try {
				copyDataBaseFromAssets();
			} catch (IOException mIOException) {
				// A failed copy surfaces as an unchecked Error, so callers cannot catch it as the
				// declared IOException.
				throw new Error("Error copying database");
			}
		}
	}
	
	/**
	 * Returns true only when the file exists and also opens read-only. A file that is present but
	 * not a valid database gives false, and createDataBase then overwrites it.
	 */
	protected boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		boolean mDataBaseExist = false;

		String myPath = DB_PATH + DB_NAME;
		Log.v(TAG, "Check database at path=" + myPath);
		File file = new File(myPath);
		if (!file.exists()) {
			Log.v(TAG, "database file doesn't exist yet.");
		} else {
			try {
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			} catch (SQLiteException mSQLiteException) {
				Log.v(TAG, "database doesn't exist yet.");
			}

			if (checkDB != null) {
				checkDB.close();
			}

			mDataBaseExist = checkDB != null;
		}

		return mDataBaseExist;
	}
	
	public void copyDataBaseFromAssets() throws IOException {

		// Open your local db as the input stream
		InputStream myInput = mContext.getAssets().open(DB_NAME);

		if (myInput == null) {
			Log.v(TAG, "Can't open database " + DB_NAME);
		}

		// Path to the just created empty db
		String outFileName = DB_PATH + DB_NAME;

		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;

		Log.v(TAG, "Copying database from assets folder.");

		try {
			// Copies in 1024-byte chunks until read signals end of asset. The finally block closes
			// both streams even if a write fails.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams
			myOutput.close();
			myInput.close();
		}

	}

	public void openDataBase() throws SQLException {

		// Open the database
		String myPath = DB_PATH + DB_NAME;
		// mDb is a separate connection from the one the helper manages itself.
		mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		
		// Opening through the helper too compares the file's stored version with the constructor's
		// version and calls onUpgrade or onDowngrade, which only log.
		this.getWritableDatabase();
	}

	@Override
	public synchronized void close() {
		// mDb is null until openDataBase has run.
		if (mDb != null)
			mDb.close();

		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "The database needs an upgrade, current ver=" + oldVersion + " to ver=" + newVersion);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.v(TAG, "The database needs a downgrade, current ver=" + oldVersion + " to ver=" + newVersion);
	}
	
	public void getDbTableDetails() {
		// Requires openDataBase first, because the query goes through mDb. Each row holds one
		// table name from sqlite_master.
		Cursor c = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		Log.v(TAG, "LISTE TABLE ---------------------------");
		
		c.moveToFirst();
		while ( !c.isAfterLast() )
		{
			String line = "";
			for (int i = 0; i < c.getColumnCount(); i++) {
				line += c.getString(i) + " ";
			}
			Log.v(TAG, line);
			c.moveToNext();
		}
		
		c.close();
		
		Log.v(TAG, "LISTE TABLE DONE ----------------------");
	}
}
