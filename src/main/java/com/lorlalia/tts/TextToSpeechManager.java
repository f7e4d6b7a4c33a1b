package com.lorlalia.tts;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.lorlalia.tools.Tools;

import java.io.File;
import java.util.Locale;

/**
 * Synthesizes text into sound files under the tts_sounds folder and plays them with a MediaPlayer,
 * taking transient audio focus while playing. Only one synthesis runs at a time, and a request for
 * the file already being synthesized is merged with it.
 */
public class TextToSpeechManager implements AudioManager.OnAudioFocusChangeListener, GenericTTSEngine.TTSEventListener
{
	
	// Constants
	public static final String SOUND_EXT = ".wav";
	public static final String TAG = "TTSManager";
	public static final int GOOGLE_TTS = 0;
	public static final int ACAPELA_TTS = 1;
		
	// Private static fields
	private static float SOUND_MUTED = 0.001f;
	private static float SOUND_FULL = 1.0f;
	private static String TTS_SOUND_FOLDER = "/Waynote/tts_sounds/";
	/**
	 * Holds the most recently constructed manager. getInstance returns null until the constructor
	 * has run.
	 */
	private static TextToSpeechManager s_instance = null;
	
	// Static methods
	public static TextToSpeechManager getInstance()
	{
		return s_instance;
	}

	
	// Private fields
	private Activity mParentActivity;
	private AudioManager mAudioManager;
	private boolean mIsMute = false;
	/**
	 * Name of the file last handed to the engine. prepareText skips a request for this same name,
	 * including this initial one.
	 */
	private String mNextSoundFilename = "defaultSoundId" + SOUND_EXT;
	private boolean mPlayWhenReady = false;
	private boolean mIsSynthetizing = false;
	// A file asked for by sayText while another one was synthesized; made once that one is done.
	private String mPendingFilename = null;
	private String mPendingText = null;
	private MediaPlayer mMediaPlayer;
	private GenericTTSEngine mTTSEngine;
	private SpeechDoneListener mCurrentListener;
	private GenericTTSEngine[] mEngineList; 
	private int mCurrentEngineID = GOOGLE_TTS;
	private boolean mNeedClean = false; // true if we need to clean sounds folder
	

	// Public methods
	
	/** 
	 * Creates the manager and its TTS engines
	 */
	public TextToSpeechManager(Activity parentActivity, Tools.MPActivityResultReceiver activityResultReceiver, boolean needClean)
	{
		mNeedClean = needClean;
		
		mParentActivity = parentActivity;

		mAudioManager = (AudioManager)parentActivity.getSystemService(Context.AUDIO_SERVICE);

		String storageRoot = Environment.getExternalStorageDirectory().toString();
		// The folder path is static: prefix it only once, even if the manager is created again
		if (!TTS_SOUND_FOLDER.startsWith(storageRoot))
		{
			TTS_SOUND_FOLDER = storageRoot + TTS_SOUND_FOLDER;
		}
		
		s_instance = this;

		// Indexed by GOOGLE_TTS (0) and ACAPELA_TTS (1). An engine ID outside 0..1 makes
		// prepareText throw.
		mEngineList = new GenericTTSEngine[2];
		
		// Creation Google TTS engine
		mEngineList[GOOGLE_TTS] = new GoogleTTSEngine(mParentActivity, Locale.getDefault(), activityResultReceiver);
		mCurrentEngineID = GOOGLE_TTS;

		// Creation Acapela TTS engine
		mEngineList[ACAPELA_TTS] = new AcapelaTTSEngine(mParentActivity, Locale.getDefault(), needClean);
		// Assigned after the Google line, so Acapela ends up as the active engine.
		mCurrentEngineID = ACAPELA_TTS;

		// Set by default the Acapela TTS
		mTTSEngine = mEngineList[mCurrentEngineID];
	}
	

	public boolean isInitializing()
	{
		return (mTTSEngine != null ? mTTSEngine.isInitializing() : false);
	}
	
	/**
	 * Set the TTS ID to use. Can be one of GOOGLE_TTS or ACAPELA_TTS
	 * 
	 * @param ID
	 */
	public void setTTSEngine(int ID)
	{
		// Only records the choice. The active engine switches on the next prepareText.
		mCurrentEngineID = ID;
	}
	
	
	public void tryInitTTS()
	{
		// Initialize TTS engine if need to do
		if (!mTTSEngine.isReady())
		{
			// The folder must exist before the engine is initialized.
			checkTTSFolder();
			mTTSEngine.init(mNeedClean);
		}
	}
	
	/**
	 * Prepares an audio file in tts_sound directory
	 */
	public void prepareText(String filename, String text)
	{
		// set current engine
		mTTSEngine = mEngineList[mCurrentEngineID];
		// Add event listener to the engine
		mTTSEngine.setEventListener(this);
		
		// Requests that arrive while the engine is initializing are dropped, not queued.
		if (!isInitializing())
		{
			// Initialize TTS engine if need to do
			if (!mTTSEngine.isReady())
			{
				tryInitTTS();
				// When the engine is not ready, this call only starts initialization and returns.
				// The text is not synthesized, so the caller must ask again.
				return;
			}

			String filenameWithExt = makeFilename(filename);
			Log.i(TAG, "Prepare Text  : " + filenameWithExt + " text : " + text);

			// The TTS can do only one speech synthesis at a time
			if (mNextSoundFilename.equals(filenameWithExt) == false && mIsSynthetizing == false)
			{
				// The engine's return value marks the synthesis as running. A false result means
				// no OnSynthetizeDone is expected, so the next request may start, and the name is
				// not recorded, so the same file may be asked for again.
				mIsSynthetizing = mTTSEngine.synthetizeText(TTS_SOUND_FOLDER + filenameWithExt, text);
				if (mIsSynthetizing)
					mNextSoundFilename = filenameWithExt;
			}
		}
	}


	private String makeFilename(String filename)
	{
		// Only spaces are replaced. For example, "Exit 12" becomes "Exit_12.wav".
		String filenameWithExt = filename.replace(" ", "_") + SOUND_EXT;
		return filenameWithExt;
	}
	
	
	/**
	 * Speak out some text
	 * 
	 * @param filename The id used to name the sound file
	 * @param text The text to speak out
	 */
	public void sayText(String filename, String text, SpeechDoneListener listener)
	{
		if (!isInitializing())
		{
			// Initialize TTS engine if need to do
			if (!mTTSEngine.isReady())
			{
				tryInitTTS();
				return;
			}

			mCurrentListener = listener;
			String filenameWithExt = makeFilename(filename);

			// If this file is already being synthesized, playback waits for OnSynthetizeDone. A
			// file that was synthesized earlier plays at once. Otherwise synthesis is started with
			// play-on-ready set.
			if (mNextSoundFilename.equals(filenameWithExt) && mIsSynthetizing)
			{
				Log.i(TAG, "File will be played when ready");
				mPlayWhenReady = true;
			}
			else if (Tools.isFileInFolder(TTS_SOUND_FOLDER, filenameWithExt))
			{
				Log.i(TAG, "File is ready, start playing");
				playSound(TTS_SOUND_FOLDER + filenameWithExt);
				mPlayWhenReady = false;
			}
			else
			{
				Log.i(TAG, "Ask to prepare file");
				mPlayWhenReady = true;
				if (mIsSynthetizing)
				{
					mPendingFilename = filename;
					mPendingText = text;
				}
				prepareText(filename, text);
			}
		}
	}
	

	/**
	 * Speak out some text
	 * 
	 * @param filename The id used to name the sound file
	 * @param text The text to speak out (without listening for when
	 * a speech is done)
	 */
	public void sayText(String filename, String text)
	{
		sayText(filename, text, null);
	}

	
	/**
	 * Stop the speech (and send the Speech completed event)
	 */
	public void stopSpeaking()
	{
		Log.i(TAG, "Stop TTS");
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		// Runs even when nothing is playing, so the listener is always notified.
		OnSpeakDone();
	}
	
	
	/**
	 * Shutdown run time and release resources used
	 */
	public void shutdownTTS()
	{
		// Tell TTS engine to shutdown
		if (mTTSEngine.isReady())
		{
			mTTSEngine.stop();
			mTTSEngine.shutdown();
		}

		// Free MediaPlayer
		if (mMediaPlayer != null)
		{
			mMediaPlayer.stop();
			mMediaPlayer.release();
		}
		
		releaseAudioFocus();
		
		// Delete all sounds
		Tools.deleteDirectoryContent(TTS_SOUND_FOLDER);
	}
	
	
	public boolean isSpeaking()
	{
		return (mMediaPlayer != null && mMediaPlayer.isPlaying());
	}

	
	// Private methods
	
	/**
	 * Request Focus on Audio stream
	 */
	private void getAudioFocus()
	{
		// While muted, focus is not requested.
		if (mIsMute == false)
		{
			// Transient focus suits short clips. Focus is given back in OnSpeakDone.
			int focus_res = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Log.i(TAG, "Focus granted : " + (focus_res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
		}
	}

	
	/**
	 * Release Focus on Audio stream
	 */
	private void releaseAudioFocus()
	{
		// Also when muted since playback started: abandoning focus that is not held does nothing.
		mAudioManager.abandonAudioFocus(this);
	}


	/**
	 * Check if TTS_SOUND_FOLDER exist, otherwise create it
	 */
	private void checkTTSFolder()
	{
		File folder = new File(TTS_SOUND_FOLDER);
		if (folder.exists() == false)
		{
			folder.mkdirs();
		}
	}
	
	
	/**
	 * Plays a sound on the MediaPlayer
	 * 
	 * @param filePath Absolute path to the file to read
	 */
	private void playSound(String filePath)
	{
		Log.i(TAG, "Play Sound : " + filePath);

		getAudioFocus();
		
		try
		{
			// Get URI from file path
			File f = new File(filePath);
			// Makes the file readable by everyone so the media framework can open it.
			f.setReadable(true, false);
			Uri myUri = Uri.fromFile(f);

			mMediaPlayer = new MediaPlayer();					
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setDataSource(mParentActivity.getApplicationContext(), myUri);
				
			// Set the events for the media player
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{

				@Override
				public void onCompletion(MediaPlayer mp)
				{
					Log.i(TAG, "Media playing completed");

					mp.release();				
					OnSpeakDone();
				}
			});
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{					
					Log.e(TAG, " media player error : " + what + " " + extra);
					// Returning false makes MediaPlayer call the completion listener, so an error
					// still releases the player and notifies the listener.
					return false;
				}
			});
			
			// Mute check
			float volume = (mIsMute ? SOUND_MUTED : SOUND_FULL); 
			mMediaPlayer.setVolume(volume, volume);
					
			// Set ready for playback
			mMediaPlayer.prepare();

			// Start playing
			mMediaPlayer.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (mMediaPlayer != null)
				mMediaPlayer.release();
			mMediaPlayer = null;
			releaseAudioFocus();
			Toast.makeText(mParentActivity, "Erreur lors de l'ouverture du fichier audio", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Method called when the speech is completed
	 */
	private void OnSpeakDone()
	{
		Log.i(TAG, "Speaking completed");
		// Free MediaPlayer thing
		mMediaPlayer = null;

		// Release Audio focus..
		releaseAudioFocus();
		
		if(mCurrentListener != null)
		{
			// Always passes TAG, not the file name, as the id.
			mCurrentListener.OnSpeechDone(TAG);
		}
	}

	
	// Audio Focus management
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		Log.i(TAG, "Audio focus Change :" + focusChange);
		
		// Stop Media player on losing focus
		switch (focusChange) {
			// Both transient and permanent loss stop playback. Other focus changes, including
			// can-duck, leave it playing.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				// remove AudioFocus listener and stop playback
				mAudioManager.abandonAudioFocus(this);
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					mMediaPlayer.release();
					OnSpeakDone();
				}
			break;
			default:
				break;
		}		
	}
	
	public boolean isMute()
	{
		return mIsMute;
	}
		
	public void mute(boolean val)
	{
		Log.i(TAG, "Mute : " + val);
		// Acts only on a change. The new volume applies to the current player now, and to later
		// players through playSound.
		if (val != mIsMute)
		{
			mIsMute = val;
			
			// Change volume if applicable
			if (isSpeaking())
			{
				float volume = (mIsMute ? SOUND_MUTED : SOUND_FULL); 
				mMediaPlayer.setVolume(volume, volume);
			}
		}	
	}
	
	public void mute()
	{
		this.mute(true);
	}
	
	public void unMute()
	{
		this.mute(false);
	}
	
	/**
	 * Engine speech completion is ignored. Completion comes from the MediaPlayer instead.
	 */
	@Override
	public void OnSpeechDone(String uttId)
	{
		
	}

	@Override
	public void OnSynthetizeDone(String uttId)
	{
		Log.i(TAG, "Synthetizing completed : " + uttId);
		// Now play the file
		mIsSynthetizing = false;
		// A file asked for meanwhile is made next, and it is the one played when ready.
		if (mPendingText != null)
		{
			String text = mPendingText;
			mPendingText = null;
			prepareText(mPendingFilename, text);
			return;
		}
		if (mPlayWhenReady)
		{
			playSound(TTS_SOUND_FOLDER + mNextSoundFilename);
			mPlayWhenReady = false;
		}
	}
	
	@Override
	public void OnError(String id)
	{
		Log.e(TAG, "TextToSpeech : Error while saying text");
		mIsSynthetizing = false;
		mAudioManager.abandonAudioFocus(this);
	}

}
