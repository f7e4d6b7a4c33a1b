// Stand-in for the Acapela speech SDK (com.acapelagroup.android.tts), which no registry serves. It
// finds and loads voice files, but its licence check stays in force: it takes no key as valid, so
// synthesis is refused with a negative code and no "synthesizing complete" event (type 1) comes.
package com.acapelagroup.android.tts;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class acattsandroid {
    private static final String TAG = "acattsandroid";
    private static final String VOICE_EXTENSION = ".voice";
    /** Returned when the licence is not valid. */
    public static final int ERROR_LICENSE = -2;

    public interface iTTSEventsCallback {
        void ttsevents(long type, long param1, long param2, long param3, long param4);
    }

    public interface iTTSSamplesCallback {
        void samples(short[] samples, long count);
    }

    private boolean mLog = false;
    private String mVoice = null;

    public acattsandroid(Context context, iTTSEventsCallback events, iTTSSamplesCallback samples) {
    }

    public void setLog(boolean log) {
        mLog = log;
    }

    public String getVersion() {
        return "stand-in 1.0";
    }

    /** The voice files found in these folders and below them. */
    public String[] getVoicesList(String[] voiceDirPaths) {
        List<String> voices = new ArrayList<String>();
        for (String path : voiceDirPaths) {
            findVoices(new File(path), voices);
        }
        return voices.toArray(new String[0]);
    }

    private void findVoices(File file, List<String> voices) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                findVoices(child, voices);
            }
        } else if (file.getName().endsWith(VOICE_EXTENSION)) {
            voices.add(file.getAbsolutePath());
        }
    }

    public int load(String voice) {
        if (voice == null || !new File(voice).isFile()) {
            return -1;
        }
        mVoice = voice;
        if (mLog) {
            Log.i(TAG, "voice loaded: " + voice);
        }
        return 0;
    }

    /** No key is valid for the stand-in. */
    public int setLicense(long userId, long password, String license) {
        return ERROR_LICENSE;
    }

    public int synthesizeToFile(String text, String filename) {
        if (mLog) {
            Log.i(TAG, "synthesis refused: no valid licence");
        }
        return ERROR_LICENSE;
    }

    public int stop() {
        return 0;
    }

    public void shutdown() {
        mVoice = null;
    }
}
