/*
 * Keeps the local database in step with a server. CheckForUpdates fetches a JSON version file in
 * the background. OnDownloaded stores its version number, database URL and theme image names in
 * static fields, then notifies the version handler with the version as the message's what.
 * downloadNewVersion then refreshes those theme images through Tools and starts DownloadService to
 * save the database file into an external-storage folder, relaying its progress messages to the
 * download handler. CheckForDownloadedDb later copies the saved file into the app's databases
 * directory and removes the download. The gettingVersion and gettingDatabase flags report which
 * stage is still pending.
 */
package com.lorlalia.db;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlalia.tools.AsyncTaskEx;
import com.lorlalia.tools.DownloadReceiver;
import com.lorlalia.tools.DownloadService;
import com.lorlalia.tools.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataBaseVersionManager {
	
	private static final String TAG = "DataBaseVersionManager";
	private static final String PROTOCOL = "http";
	/**
	 * The host comes from the system property waynote.domain, with a fixed fallback. Every server
	 * URL below is built from it once, at class load.
	 */
	private static final String DOMAIN = System.getProperty("waynote.domain", "203.0.113.10");
	private static final String PORT = "3000";
	private static final String PICTURE_PATH = PROTOCOL + "://" + DOMAIN + ":" + PORT + "/picture/";
	/**
	 * Static and rewritten by SetCurrentVersionToUrl, so the version query is shared by every
	 * instance.
	 */
	private static String url = PROTOCOL + "://" + DOMAIN + ":" + PORT + "/version.json";
	private static final String CURRENT = "current=";
	private static final String KEY_NUM = "num";
	private static final String KEY_URL = "url";
	private static final String KEY_IMG_SET = "img_set";
	
	private static String DB_PATH = "";
	private static int PICTURE_WIDTH = 500;
	
	/**
	 * Filled by OnDownloaded from the server reply, and -1 until a reply has been parsed in this
	 * process. These statics outlive any single manager instance.
	 */
	public static int dbVersion = -1;
	public static String dbUrl = "";
	/**
	 * Keeps its previous array when a reply carries an empty img_set.
	 */
	public static String[] imgArray;
	
	private Context mContext = null;
	private Handler mVersionHandler = null;
	private Handler mDownloadHandler = null;
	private boolean gettingVersion = false;
	private boolean gettingDatabase = false;
	
	public String mDownloadPath = "/Waynote/dl_folder/";
	private String DL_FOLDER = "";
	
	private CheckVersion mCheckVersion = null;
	
	public DataBaseVersionManager(Context context) {
		DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		
		// Turns the relative folder into an absolute path on external storage. Each instance
		// prefixes its own copy once.
		mDownloadPath = Environment.getExternalStorageDirectory() + mDownloadPath;
		Log.v(TAG, "DL PATH=" + mDownloadPath);
		
		mContext = context;
	}
	
	public static void SetPictureWidth(int width) {
		PICTURE_WIDTH = width;
	}
	
	public static String GetServerPicture(String imgName) {
		// Example: with the default width, "a.jpg" gives PICTURE_PATH + "a.jpg?width=500".
		return PICTURE_PATH + imgName + "?width=" + PICTURE_WIDTH;
	}
	
	public static void GetThemes() {
		
	}
	
	public boolean isGettingVersion() {
		return gettingVersion;
	}
	
	public boolean isGettingDatabase() {
		return gettingDatabase;
	}
	
	public void SetCurrentVersionToUrl(int dbVersion) {
		// Drops any existing query before appending. Example: "...version.json?current=3" with 5
		// becomes "...version.json?current=5", never a doubled query.
		url = url.split("\\?")[0] + "?" + CURRENT + dbVersion;
		Log.v(TAG, "url=" + url);
	}
	
	public void SetVersionHandler(Handler handler) {
		mVersionHandler = handler;
	}
	
	public void CheckForUpdates() {
		
		// Set before the network check so callers polling isGettingVersion see the request as
		// pending. When offline it is cleared again, and the handler gets the current dbVersion at
		// once.
		gettingVersion = true;
		
		if (isNetworkAvailable()) {
			Log.v(TAG, "Internet connection found.");
			
			mCheckVersion = null;
			mCheckVersion = new CheckVersion();
			mCheckVersion.execute(url);
		}
		else {
			Log.v(TAG, "No internet connection found...");
			gettingVersion = false;
			if (mVersionHandler != null)
				mVersionHandler.sendEmptyMessage(dbVersion);
		}
	}
	
	public boolean isWIFINetwork() {
		if (getNetworkTypeName().equals("WIFI"))
			return true;
		return false;
	}
	
	/**
	 * Any JSON error is printed and leaves every field not yet assigned unchanged. For example, an
	 * empty reply keeps dbVersion at its previous value. In every case gettingVersion is cleared
	 * and the handler gets dbVersion.
	 */
	public void OnDownloaded(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
			Log.v(TAG, json.getInt(KEY_NUM) + " " + json.getString(KEY_URL));
			
			dbVersion = json.getInt(KEY_NUM);
			dbUrl = json.getString(KEY_URL);
			
			// Get images array
			JSONArray tempImgArray = json.getJSONArray(KEY_IMG_SET);
			if (tempImgArray.length() > 0) {
				imgArray = new String[tempImgArray.length()];
				for (int i = 0; i < tempImgArray.length(); i++) {
					imgArray[i] = tempImgArray.getString(i);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		gettingVersion = false;
		
		if (mVersionHandler != null)
			mVersionHandler.sendEmptyMessage(dbVersion);
	}

	/**
	 * Runs in CheckVersion's background step. Lines are joined without separators. A non-200
	 * status or an I/O error returns whatever was read so far, usually an empty string, which
	 * OnDownloaded then fails to parse.
	 */
	private String downloadURL() {
		StringBuilder sb = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(url);
		
		try {
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == 200) { // Download OK
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String l = "";
				while ((l = reader.readLine()) != null) {
					sb.append(l);
				}
			}
			else {
				Log.e(TAG, "ERR: Failed to download file");
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	/**
	 * Fetches url away from the caller's thread and hands the body to OnDownloaded when it
	 * finishes.
	 */
	private class CheckVersion extends AsyncTaskEx<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			return downloadURL();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// none
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			OnDownloaded(result);
		}
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private String getNetworkTypeName() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetworkInfo != null)
	    	return activeNetworkInfo.getTypeName();
	    // An empty name when there is no active network makes isWIFINetwork return false offline.
	    return "";
	}
	
	private void getPix() {
		
		if (imgArray != null) {
			
			// Delete previous themes images
			for (int i = 0; i < imgArray.length; i++) {
				Tools.DeleteImageFromCache(imgArray[i]);
			}
			
			// Load new themes images
			for (int i = 0; i < imgArray.length; i++) {
				Tools.LoadImage(imgArray[i]);
			}
		}
	}
	
	/**
	 * Works in two stages: GetUpdatedImages refreshes the theme images in the background, and its
	 * completion calls LaunchDownload to fetch dbUrl. Both stages use values from an earlier
	 * CheckForUpdates.
	 */
	public void downloadNewVersion(Handler handler) {
		gettingDatabase = true;
		mDownloadHandler = handler;
		
		GetUpdatedImages getImg = new GetUpdatedImages();
		getImg.execute();
	}
	
	private class GetUpdatedImages extends AsyncTaskEx<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			DownloadPix();
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			// none
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			LaunchDownload();
		}
	}
	
	private void checkDLFolder() {
		File f = new File(mDownloadPath);
		if(!f.exists()) {
			f.mkdirs();
		}
	}
	
	public String getDLPath() {
		return mDownloadPath;
	}
	
	/**
	 * The name is resolved inside mDownloadPath, and the result of File.delete is returned.
	 */
	public boolean DeleteDownloadedDB(String fileName) {
		File file = new File(mDownloadPath + fileName);
		boolean bRet = file.delete();
		
		if (bRet) {
			Log.v(TAG, "Downloaded database has been deleted !");
		}
		else {
			Log.v(TAG, "Downloaded database can't be deleted !");
		}
		
		return bRet;
	}
	
	public boolean DownloadedDbExists(String fileName) {
		boolean bRet = false;
		if (!Tools.CheckIsStringEmpty(fileName)) {
			Log.v(TAG, "Checking if " + mDownloadPath + fileName + " file exists...");
			File file = new File(mDownloadPath + fileName);
			if (file.exists()) {
				bRet = true;
				Log.v(TAG, "File exists !");
			}
			else {
				Log.v(TAG, "File doesn't exist !");
			}
		}
		return bRet;
	}
	
	/**
	 * Copies the downloaded file over the database of the same name, then deletes the download. If
	 * the copy throws IOException, the download is kept and false is returned.
	 */
	public boolean CheckForDownloadedDb(String fileName) {
		boolean bRet = false;
		
		if (DownloadedDbExists(fileName)) {
			try {
				CopyDataBaseFromDownloads(mDownloadPath + fileName, fileName);
				
				DeleteDownloadedDB(fileName);
				
				bRet = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return bRet;
	}
	
	public void CopyDataBaseFromDownloads(String dbFullPath, String dbName) throws IOException {
		
		// Open the downloaded db as the input stream
		InputStream myInput = new FileInputStream(new File(dbFullPath));
		
		if (myInput == null) {
			Log.v(TAG, "Can't open database " + dbName);
		}
		
		// The target is the databases directory. The output stream truncates an existing database
		// of this name before the copy.
		String outFileName = DB_PATH + dbName;
		
		// Open the db file as the output stream
		File outFile = new File(outFileName);
		outFile.createNewFile();
		
		OutputStream myOutput = new FileOutputStream(outFileName);
		
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		
		Log.v(TAG, "Copying database from download folder.");
		
		try {
			while ((length = myInput.read(buffer)) > 0){
				myOutput.write(buffer, 0, length);
			}
			
			myOutput.flush();
		} finally {
			// Close the streams
			myOutput.close();
			myInput.close();
		}
	}
	
	private void DownloadPix() {
		Log.v(TAG, "###################### UPDATE ##################### Getting pix...");
		getPix();
		Log.v(TAG, "###################### UPDATE ##################### Got pix !");
	}
	
	private void LaunchDownload() {
		Log.v(TAG, "###################### UPDATE ##################### Getting database...");
		checkDLFolder();

		Intent intent = new Intent(mContext, DownloadService.class);
		intent.putExtra("url", dbUrl);
		// The download is always saved as waynote.db in the download folder, and checkDLFolder has
		// created that folder first.
		intent.putExtra("filePath", mDownloadPath + "waynote.db");

		intent.putExtra("receiver", new DownloadReceiver(new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				// A fresh Message is built because the received one is still being dispatched and
				// cannot be sent again. Only arg1 and arg2 are forwarded.
				Message m = new Message();
				m.arg1 = msg.arg1;
				m.arg2 = msg.arg2;
				// arg2 equal to 1 marks completion and clears gettingDatabase. Every message,
				// including that last one, is still relayed.
				if (msg.arg2 == 1) {
					gettingDatabase = false;
					Log.v(TAG, "###################### UPDATE ##################### Got database !");
				}
				// mDownloadHandler was set by downloadNewVersion before this chain started.
				mDownloadHandler.sendMessage(m);
			}
		}));

		mContext.startService(intent);
	}
}
