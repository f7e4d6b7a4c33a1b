/*
 * Base for the speech engines: every operation defaults to doing nothing, synthesis reports
 * failure, and the engine counts as ready and not initializing. It holds the activity, the
 * listener that receives completion and error callbacks, and a locale that setLangage only stores.
 */
package com.lorlalia.tts;

import android.app.Activity;

import java.util.Locale;

public abstract class GenericTTSEngine
{
	protected Activity mParentActivity;
	protected TTSEventListener mEventListener;
	protected Locale mLangage;

    public GenericTTSEngine(Activity activity, Locale langage)
    {
    	mParentActivity = activity;
    	mLangage =  langage;
    }
   
	public void init(boolean deleteOldVoice){}

	public boolean synthetizeText(String id, String text){return false;}

	public void sayText(String id, String text){}

	public void stop(){}

	public void shutdown(){}

	public boolean isReady()
	{
		return true;
	}

	public boolean isInitializing()
	{
		return false;
	}

	public void setLangage(Locale lang)
	{
		mLangage = lang;
	}
	
	public void setEventListener(TTSEventListener listener)
	{
		mEventListener = listener;
	}

	public static interface TTSEventListener
	{
		public void OnSynthetizeDone(String id);
		public void OnSpeechDone(String id);
		public void OnError(String id);
	}
}
