/*
 * Wraps the Android TextToSpeech service behind GenericTTSEngine. init asks the result receiver to
 * run the voice-data check activity. A passing result creates the TextToSpeech object, and its
 * onInit later sets the default locale; a failing one opens the data installer and leaves the
 * engine unready. Utterance progress is forwarded to the event listener.
 */
package com.lorlalia.tts;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.lorlalia.tools.Tools;

import java.util.HashMap;
import java.util.Locale;

public class GoogleTTSEngine extends GenericTTSEngine implements Tools.MPActivityResultCallback, TextToSpeech.OnInitListener
{

    private static final String TAG = "GoogleTTS";
    /**
     * Request code that ties the check activity's result back to processActivityResult.
     */
    private static final int TTS_REQUEST_DATA_CODE = 0;

    private TextToSpeech mTtsObject = null;
    private HashMap<String, String> mTTSParams;
    private Tools.MPActivityResultReceiver mResultReceiver;

    public GoogleTTSEngine(Activity activity, Locale langage, Tools.MPActivityResultReceiver activityResultReceiver)
    {
        super(activity, langage);
        this.mResultReceiver = activityResultReceiver;
    }

    @Override
    public void init(boolean deleteOldVoice)
    {
        // A repeat call made before the check result arrives launches the check again, since the
        // object is still null.
        if (mTtsObject == null)
        {
            checkTTSData();
        }
    }

    @Override
    public boolean isReady()
    {
        return mTtsObject != null;
    }

    /**
     * Precondition: isReady must be true, since mTtsObject is used without a null check. The id is
     * passed as the output file name.
     */
    @Override
    public boolean synthetizeText(String id, String text)
    {
        // Any result other than TextToSpeech.SUCCESS means the request was not queued.
        int speak_res = mTtsObject.synthesizeToFile(text, mTTSParams, id);
        if (speak_res != TextToSpeech.SUCCESS)
        {
            Log.e(TAG, "Synthetize text could not start");
            return false;
        }
        return true;
    }

    @Override
    public void sayText(String id, String text)
    {
        if (mTtsObject != null)
        {
            // QUEUE_FLUSH drops anything still queued before speaking.
            mTtsObject.speak(text, TextToSpeech.QUEUE_FLUSH, mTTSParams);
        }
    }

    @Override
    public void stop()
    {
        if (mTtsObject != null)
            mTtsObject.stop();
    }

    @Override
    public void shutdown()
    {
        if (mTtsObject != null)
            mTtsObject.shutdown();
    }

    private void checkTTSData()
    {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The callback is registered before the activity starts, so the result has somewhere to
        // go.
        mResultReceiver.registerActivityResultCallback(this, TTS_REQUEST_DATA_CODE);
        mResultReceiver.runActivityForResult(checkIntent, TTS_REQUEST_DATA_CODE);
    }

    @Override
    public void processActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case TTS_REQUEST_DATA_CODE:
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS)
            {
                createTTSObject();
            }
            else
            {
                // No TTS object is created on this path; isReady stays false until init runs again
                // after installation.
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mParentActivity.startActivity(installIntent);
            }
            break;

        default:
            break;
        }
    }

    private void createTTSObject()
    {
        Log.v(TAG, "createTTSObject OK");
        // Construction returns before the engine is usable; onInit reports when it is bound.
        mTtsObject = new TextToSpeech(mParentActivity, this);
        mTtsObject.setOnUtteranceProgressListener(new UtteranceProgressListener()
        {
            @Override
            public void onStart(String utteranceId)
            {

            }

            @Override
            public void onError(String utteranceId)
            {
                if(mEventListener != null)
                    mEventListener.OnError(utteranceId);
            }

            @Override
            public void onDone(String utteranceId)
            {
                if(mEventListener != null)
                {
                    Log.i(TAG, "Synthtize done for : " + utteranceId);
                    mEventListener.OnSynthetizeDone(utteranceId);
                }
            }
        });
        mTTSParams = new HashMap<String, String>();
        // Shared by every speak and synthesizeToFile call: audio on the music stream and the fixed
        // utterance id TAG, which is the id the progress callbacks report.
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        mTTSParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
    }

    @Override
    public void onInit(int status)
    {
        Log.i(TAG, "Received init from TTS");
        if (status == TextToSpeech.ERROR)
        {
            // On failure the listener gets OnSpeechDone with TAG; mTtsObject stays set, so isReady
            // still reports true.
            if (mEventListener != null)
            {
                mEventListener.OnSpeechDone(TAG);
            }
        }
        else
        {
            // Set language to the user's default locale
            mTtsObject.setLanguage(Locale.getDefault());
        }
    }
}
