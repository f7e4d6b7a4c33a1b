/*
 * Exercises the speech engines through the TextToSpeechManager singleton that HomeActivity
 * creates. The default engine installs its voice file at launch but makes no sound. To use the
 * platform engine, setTTSEngine and prepareText start a voice data check, which the test answers.
 * sayText then synthesizes the text to a wav file in the sounds folder and plays it with
 * MediaPlayer under transient audio focus. The listener is told the id when playback ends or
 * stops. The tests drive each step by hand: they create the output file, fire the engine's onDone
 * or onError, and advance the main looper.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import com.lorlalia.tts.SpeechDoneListener;
import com.lorlalia.tts.TextToSpeechManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The speech engines, through the TextToSpeechManager that HomeActivity creates. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Rule
    public final AppDriver driver = new AppDriver();
    private final List<String> done = new ArrayList<String>();
    /**
     * Records every id reported as finished, so its size counts the plays that ended.
     */
    private final SpeechDoneListener listener = id -> done.add(id);
    /**
     * Where synthesized files go; several tests check it is empty.
     */
    private final File sounds = new File(Environment.getExternalStorageDirectory(), "Waynote/tts_sounds");

    @Test
    public void theDefaultEngineInstallsItsVoiceButItsLicenceRefusesSynthesis() {
        AppDriver.deviceAt(AppDriver.a13(1.04), 1.04);
        driver.launch();
        driver.driveA13(1.04, 1.07);

        File voice = new File(Environment.getExternalStorageDirectory(), "Waynote/acatts_voices/voices/fr_placeholder.voice");
        assertTrue(voice.isFile());
        TextToSpeechManager speech = TextToSpeechManager.getInstance();
        // Initialization has finished by the time the drive ends.
        assertFalse(speech.isInitializing());
        // the note is shown, yet no sound was made nor is played
        driver.click(R.id.forward);
        assertEquals("Château de Gaillon", driver.text(R.id.poiTitle));
        // No file was synthesized.
        assertEquals(0, sounds.list().length);
        assertFalse(speech.isSpeaking());
    }

    /**
     * Reads the private mMediaPlayer field by reflection, which ties the test to that field's
     * name.
     */
    private MediaPlayer player(TextToSpeechManager speech) {
        return org.robolectric.util.ReflectionHelpers.getField(speech, "mMediaPlayer");
    }

    /** Switches the app's speech manager to the platform engine, whose voice data check passes. */
    private TextToSpeechManager platformEngine(HomeActivity activity) {
        TextToSpeechManager speech = TextToSpeechManager.getInstance();
        speech.setTTSEngine(TextToSpeechManager.GOOGLE_TTS);
        // The first text under the platform engine starts the voice data check activity for a
        // result.
        speech.prepareText("9 essai", "Bonjour");
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        // A passing check lets the manager create its platform TextToSpeech.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        driver.settle();
        return speech;
    }

    @Test
    public void thePlatformEngineSynthesizesToAFileAndPlaysItUnderAudioFocus() throws Exception {
        HomeActivity activity = driver.launch();
        TextToSpeechManager speech = platformEngine(activity);

        // The file is named after the id, with its space turned into an underscore: "9 essai"
        // gives 9_essai.wav.
        File sound = new File(sounds, "9_essai.wav");
        // Gives ShadowMediaPlayer a 1000 ms length for that file, so idleFor(2) below plays it to
        // its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        speech.sayText("9 essai", "Bonjour", listener);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Bonjour", shadowOf(tts).getLastSynthesizeToFileText());
        assertEquals(sound, shadowOf(tts).getLastSynthesizeToFile());
        // asked again while it is made: merged with it
        speech.sayText("9 essai", "Bonjour", listener);
        // Creates the empty output file that synthesis would have written, then reports the
        // utterance as done.
        new FileOutputStream(sound).close();
        shadowOf(tts).getUtteranceProgressListener().onDone("GoogleTTS");
        driver.settle();

        assertTrue(speech.isSpeaking());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Playback holds transient focus only.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
        // muted while it plays, it still gives the focus back at its end
        speech.mute();
        // Two seconds passes the 1000 ms length.
        driver.idleFor(2);
        // Only one completion for the two identical requests, because they were merged.
        assertEquals(1, done.size());
        assertFalse(speech.isSpeaking());
        // The manager is its own focus listener and gives the focus back once playback ends.
        assertEquals(speech, shadowOf(audio).getLastAbandonedAudioFocusListener());

        // a file already made plays at once, at the muted volume when the sound is off; losing the
        // audio focus stops it
        speech.mute();
        // The file exists, so it plays without synthesis.
        speech.sayText("9 essai", "Bonjour", listener);
        assertTrue(speech.isSpeaking());
        assertEquals(0.001f, shadowOf(player(speech)).getLeftVolume(), 0);
        // Losing the focus stops playback and still reports the id, which makes two.
        speech.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(speech.isSpeaking());
        assertEquals(2, done.size());

        // Shutting down also removes the synthesized files.
        speech.shutdownTTS();
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(0, sounds.list().length);
    }

    @Test
    public void afterAFailedSynthesisAndWhileAnotherIsMadeTheLatestNoteIsMadeAndPlayed() throws Exception {
        HomeActivity activity = driver.launch();
        TextToSpeechManager speech = platformEngine(activity);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();

        speech.sayText("1 a", "A", listener);
        // The failed synthesis does not block later requests.
        shadowOf(tts).getUtteranceProgressListener().onError("GoogleTTS");
        speech.sayText("2 b", "B", listener);
        assertEquals("B", shadowOf(tts).getLastSynthesizeToFileText());
        speech.sayText("3 c", "C", listener);
        // Finishing B starts C, the latest request.
        shadowOf(tts).getUtteranceProgressListener().onDone("GoogleTTS");
        assertEquals("C", shadowOf(tts).getLastSynthesizeToFileText());
        File sound = new File(sounds, "3_c.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(sound)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        new FileOutputStream(sound).close();
        // C's file and its media info exist, so its completion leads to playback.
        shadowOf(tts).getUtteranceProgressListener().onDone("GoogleTTS");
        driver.settle();
        assertTrue(speech.isSpeaking());
    }

    @Test
    public void withNoVoiceInstalledTheDefaultEngineEndsItsStartAndTheNoteIsShown() throws Exception {
        // the voice folder cannot be made: a file stands in its way
        File blocked = new File(Environment.getExternalStorageDirectory(), "Waynote/blocked");
        blocked.getParentFile().mkdirs();
        new FileOutputStream(blocked).close();
        // Points the install path below the file, so no folder can be made there.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.lorlalia.tts.AcapelaTTSEngine.class, "VOICE_INSTALLATION_PATH", "/Waynote/blocked/acatts_voices");
        AppDriver.deviceAt(AppDriver.a13(1.04), 1.04);
        driver.launch();
        // Waits for the failed install to end the engine's start.
        driver.waitUntil(() -> !TextToSpeechManager.getInstance().isInitializing());
        driver.driveA13(1.04, 1.07);
        driver.click(R.id.forward);
        // The note is shown even though the engine could not start.
        assertEquals("Château de Gaillon", driver.text(R.id.poiTitle));
    }

    @Test
    public void aFailedVoiceDataCheckStartsTheVoiceInstaller() {
        HomeActivity activity = driver.launch();
        TextToSpeechManager speech = TextToSpeechManager.getInstance();
        speech.setTTSEngine(TextToSpeechManager.GOOGLE_TTS);
        speech.prepareText("9 essai", "Bonjour");
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering with missing data starts the voice installer instead of creating an engine.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
        // No TextToSpeech was created.
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
