/*
 * Drives the Acapela speech library. init creates the engine and checks whether a voice is already
 * installed, then starts a background thread that, when needed, wipes the voice folder on external
 * storage and copies the bundled voice assets into it, then sets the license and loads the first
 * voice found. mInInitializing stays true from init until that thread finishes. Synthesis writes
 * to a file named by the request id, and the library's completion event reaches the listener with
 * the latest request id.
 */
package com.lorlalia.tts;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.acapelagroup.android.tts.acattsandroid;
import com.lorlalia.tools.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AcapelaTTSEngine extends GenericTTSEngine implements acattsandroid.iTTSEventsCallback, acattsandroid.iTTSSamplesCallback
{
	private static String TAG = "acapTTS";
	private static final String VOICE_FOLDER_IN_ASSETS = "voices";
	private static String VOICE_INSTALLATION_PATH = "/Waynote/acatts_voices";
	private acattsandroid mTTSObject = null;

    private Thread mUiThread;
    /**
     * Bound to the looper of the thread that constructs the engine; runOnUiThread posts work
     * there.
     */
    final Handler mHandler = new Handler();

	/**
	 * Overwritten by each synthetizeText call, so a completion event reports the most recent id.
	 */
	private String mSynthesizingID = "";
	private boolean mInInitializing = false;
	private boolean mNeedDelete = false;

	public AcapelaTTSEngine(Activity parentActivity, Locale langage, boolean needClean)
	{
        super(parentActivity, langage);
		String storageRoot = Environment.getExternalStorageDirectory().toString();
		// The path is static: prefix it only once, even if the engine is created again (relaunch)
		if (!VOICE_INSTALLATION_PATH.startsWith(storageRoot))
			VOICE_INSTALLATION_PATH = storageRoot + VOICE_INSTALLATION_PATH;
	}

    /**
     * AssetManager.list returns no entries for a plain file, so a leaf is copied as a file and
     * anything else as a folder. mkdir creates one level only, so the parent of installPath must
     * already exist. An I/O error is logged and stops that branch.
     */
    public void copyFileOrDir(String assetPath, String installPath)
    {
    	AssetManager assets = mParentActivity.getAssets();
        String files[] = null;
        try
        {
            files = assets.list(assetPath);
            if(files.length==0)
            {
            	copyFile(assetPath, installPath);
            }
            else
            {
            	Log.i(TAG, "Copying folder " + assetPath + " to " + installPath);
            	File dir = new File(installPath);
            	if (! dir.exists())
            		dir.mkdir();
            	for (int i = 0; i < files.length; i++)
            	{
            		copyFileOrDir(assetPath+ "/" + files[i], installPath + "/" + files[i]);
            	}
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "I/O Exception", ex);
        }
    }
    private void copyFile(String filename, String targetFile)
    {
    	AssetManager assetManager = mParentActivity.getAssets();
    	InputStream inputStream = null;
	    OutputStream outputStream = null;
	       
	    try
	    {
	        Log.i(TAG, "Copying " + filename + " to " + targetFile);
    		inputStream = assetManager.open(filename);
    		File newFile = new File(targetFile);
    		// createNewFile does nothing if the file exists, and FileOutputStream then truncates
    		// it, so an older copy is overwritten.
    		newFile.createNewFile();
    		outputStream = new FileOutputStream(newFile);

    		byte[] buffer = new byte[1024];
    		int read;
    		while ((read = inputStream.read(buffer)) != -1)
    		{
    			outputStream.write(buffer, 0, read);
    		}
    		inputStream.close();
    	    inputStream = null;
    	    outputStream.flush();
    	    outputStream.close();
    	    outputStream = null;
    	    Log.i(TAG, "Copied " + filename + " to " + targetFile);
    	}
	    catch (Exception e)
	    {
	    	e.printStackTrace();
	    	Log.e(TAG, e.getMessage());
	    }
	    finally
	    {
	    	// Streams still open here were left by a failed copy.
	    	try
	    	{
	    		if (inputStream != null)
	    			inputStream.close();
	    		if (outputStream != null)
	    			outputStream.close();
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    	}
	    }
    }
    
	/**
	 * Needs mTTSObject; a list whose first entry is null or empty counts as no voice.
	 */
	private boolean canFindVoice()
	{
		String[] voiceDirPaths = new String[1];
		voiceDirPaths[0] = VOICE_INSTALLATION_PATH;
		String[] voicesList = mTTSObject.getVoicesList(voiceDirPaths);
		return voicesList.length > 0 && ! Tools.CheckIsStringEmpty(voicesList[0]);
	}
	
	/**
	 * Runs on the install thread. Clears the initializing flag once the first voice is loaded,
	 * or when no voice is found.
	 */
	private void initAcapObj()
	{
		// Records the install thread, so later library events raised on it run inline in
		// runOnUiThread; before this, every event is posted to mHandler.
		mUiThread = Thread.currentThread();
		mTTSObject.setLicense(0L, 0L, "ACAPELA_LICENSE_PLACEHOLDER");
		// Load default voice
		String[] voiceDirPaths = new String[1];
		voiceDirPaths[0] = VOICE_INSTALLATION_PATH;
		String[] voicesList = mTTSObject.getVoicesList(voiceDirPaths);
		for (int i = 0 ; i < voicesList.length ; ++i)
		{
			Log.i(TAG, " voice found : " + voicesList[i]);
		}
		// With no voice nothing is loaded, but the flag is still cleared and isReady already
		// reports true.
		if (voicesList.length > 0)
			mTTSObject.load(voicesList[0]); 
		mInInitializing = false;
	}
	
	@Override
	public void init(boolean deleteOldVoice)
	{
		// Once the object exists, or while installing, further calls do nothing.
		if (mTTSObject == null && !mInInitializing)
		{
			mTTSObject = new acattsandroid(mParentActivity, this, null);
			mTTSObject.setLog(true);
			String version = mTTSObject.getVersion();
			Log.i(TAG, "Version : " + version);
			
			boolean voicesExist = canFindVoice();
			Log.i(TAG, "can find voices ? " + voicesExist);
			// Voices are wiped and recopied when the caller asks for it or when none can be found.
			mNeedDelete = deleteOldVoice || !voicesExist;
			// Set before the thread starts, so isInitializing is true as soon as init returns.
			mInInitializing = true;
			
			InstallVoiceThread installVoiceThread = new InstallVoiceThread();
			installVoiceThread.start();
		}
	}
	
	@Override
	public boolean synthetizeText(String id, String text)
	{
        int res = -1;
        if(mTTSObject != null)
        {
        	Log.i(TAG, "Asked to synthetize text : " + id);
    		res = mTTSObject.synthesizeToFile(text, id);
			Log.i(TAG, "SYNTHETIZE : " + res);
			mSynthesizingID = id;
		}
		// res stays -1 without an engine; only a non-negative library result counts as success.
		return res >= 0;
	}
	
	@Override
	public void sayText(String id, String text)
	{
	}

	@Override
	public void stop()
	{
		if (mTTSObject != null)
			mTTSObject.stop();
	}

	@Override
	public void shutdown()
	{
		if (mTTSObject != null)
			mTTSObject.shutdown();
	}

	@Override
	public boolean isReady()
	{
		// True as soon as the library object exists, even while voices are still being installed;
		// check isInitializing as well.
		return mTTSObject != null;
	}

	@Override
	public boolean isInitializing()
	{
		return mInInitializing;
	}

	public final void runOnUiThread(Runnable action)
	{
		if (Thread.currentThread() != mUiThread)
		{
			mHandler.post(action);
		}
		else
		{
			action.run();
		}
	}

	@Override
	public void ttsevents(long type, long param1, long param2, long param3,	long param4)
	{
		if(type == 1)//SYNTHESIZING COMPLETE
		{
			Log.i(TAG, "Text generation complete");
			runOnUiThread(new Runnable()
		 		{
					@Override
					public void run()
					{
						mEventListener.OnSynthetizeDone(mSynthesizingID);
					}
		 		});
		}
	}

	@Override
	public void samples(short[] arg0, long arg1)
	{
	}
	
	private class InstallVoiceThread extends Thread
	{
		@Override
		public void run()
		{
			Log.i(TAG, "Copying voices to SDCard");
			
			// A missing folder forces a fresh copy whatever init decided. The voices land in a
			// voices subfolder, and initAcapObj runs only afterwards, so loading sees the copied
			// files.
			File dir = new File(VOICE_INSTALLATION_PATH);
            if (! dir.exists())
            {
                dir.mkdir();
                mNeedDelete = true;
            }
            
            if (mNeedDelete)
            {
            	Log.v(TAG, "Delete old acapela voice files");
    			Tools.deleteDirectoryContent(VOICE_INSTALLATION_PATH);
    			copyFileOrDir(VOICE_FOLDER_IN_ASSETS, VOICE_INSTALLATION_PATH + "/" + VOICE_FOLDER_IN_ASSETS);
            }
			initAcapObj();
		}
	}
}
