/*
 * Single callback reporting that speech with the given id has finished.
 */
package com.lorlalia.tts;

public interface SpeechDoneListener
{
    public void OnSpeechDone(String id);
}
