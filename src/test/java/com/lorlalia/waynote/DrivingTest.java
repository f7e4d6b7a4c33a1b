/*
 * Robolectric tests of what the app shows while driving. Each test sets the last location with
 * deviceAt, launches the app, then feeds fixes along the sample A13, where latitude follows
 * longitude, and reads the top bar and the note bubble. Every fix also moves the looper's clock 2
 * s ahead, so a run of fixes stands for both a distance and a time.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorlalia.tts.TextToSpeechManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;


/** Driving and the audio notes. */
@RunWith(RobolectricTestRunner.class)
public class DrivingTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * The note text of Château de Gaillon, expected in the top bar once the car is within the
     * note's radius.
     */
    private static final String GAILLON = "Le château Renaissance domine la vallée de la Seine.";

    private String topBar() {
        return driver.text(R.id.topText);
    }

    @Test
    public void onTheMotorwayTheNextExitAndNoteAreShownOffItNotOnTheMotorway() {
        AppDriver.deviceAt(48.85, 2.35);
        HomeActivity activity = driver.launch();
        driver.drive(48.85, 2.35);
        assertEquals(activity.getString(R.string.not_on_highway), topBar());

        // The car enters at longitude 1.0 and then passes 1.004, 1.008 and 1.012; the top bar then
        // reads the next-note text formatted with 5.
        driver.drive(AppDriver.a13(1.0), 1.0);
        driver.driveA13(1.004, 1.012);
        assertEquals(activity.getString(R.string.next_audionote, 5), topBar());

        driver.click(R.id.forward);
        driver.drive(AppDriver.a13(1.016), 1.016);
        assertEquals("1", driver.text(R.id.exitNum));
        // At 1.016, after forward, the bubble shows exit 1, with 1 next to the exit number and 4
        // km as its text.
        assertEquals("1", driver.text(R.id.kmExitValue));
        assertEquals("4 km", driver.text(R.id.poiText));
        // 4 km of the 10 km reference: the bubble is at its middle size
        View bubble = activity.findViewById(R.id.poiBg);
        View frame = (View) bubble.getParent();
        assertTrue(bubble.getLayoutParams().width < frame.getWidth());
        assertTrue(bubble.getLayoutParams().width > frame.getWidth() / 5);
    }

    @Test
    public void aNoteIsShownInItsRadiusAndOnceHeardIsRememberedAcrossARelaunch() {
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        HomeActivity activity = driver.launch();
        // Fixes from 1.0 to 1.056 still announce the next note with 2; the fixes at 1.06 and 1.064
        // bring the Gaillon text itself into the top bar.
        driver.driveA13(1.0, 1.056);
        assertEquals(activity.getString(R.string.next_audionote, 2), topBar());
        driver.driveA13(1.06, 1.064);
        assertEquals(GAILLON, topBar());

        driver.click(R.id.forward);
        assertEquals("Château de Gaillon", driver.text(R.id.poiTitle));
        // speech is refused by the speech SDK's licence: the tap on the bubble ends it
        driver.click(R.id.poiBg);
        assertTrue(driver.text(R.id.viewedPoiText).startsWith("Château de Gaillon"));
        // The heard note is stored in knownpois.sqlite, and query returns the id of its first row,
        // which is 1.
        assertEquals(1, AppDriver.query(activity, "knownpois.sqlite", "SELECT id FROM known_pois"));

        driver.click(R.id.back);
        driver.driveA13(1.068, 1.072);
        assertEquals(activity.getString(R.string.next_audionote, 8), topBar());

        // a new activity, as after the update's relaunch: the heard note is not announced again
        driver.close();
        // The relaunch starts again at 1.04. Passing 1.064 now announces the following note with 9
        // instead of showing Gaillon.
        AppDriver.deviceAt(AppDriver.a13(1.04), 1.04);
        activity = driver.launch();
        driver.driveA13(1.04, 1.068);
        assertEquals(activity.getString(R.string.next_audionote, 9), topBar());
    }

    @Test
    public void theExitNoteSpeaksTheBreaksOfItsExitWithTheirDistances() {
        AppDriver.deviceAt(AppDriver.a13(1.15), 1.15);
        driver.launch();
        driver.driveA13(1.15, 1.178);
        driver.click(R.id.forward);
        // The exit note lists the breaks of exit 3 with their distances, 1, 3 and 5 km, each on
        // its own line.
        assertEquals("SORTIE 3", driver.text(R.id.poiTitle));
        assertEquals("SORTIE 3.\nRelais de Louviers à 1 km . \nFerme du Plateau à 3 km . \nMoulin de Pinterville à 5 km . ",
                driver.text(R.id.poiText));
    }

    @Test
    public void aNoteReachedWhileTheEngineInitialisesIsShownOnceItIsFree() {
        AppDriver.deviceAt(AppDriver.a13(1.064), 1.064);
        driver.launch();
        TextToSpeechManager speech = TextToSpeechManager.getInstance();
        // The engine at index ACAPELA_TTS gets its private flag set, so the next fix reaches the
        // note while that engine is initialising.
        Object[] engines = ReflectionHelpers.getField(speech, "mEngineList");
        // a slow voice install: the default engine stays initialising
        ReflectionHelpers.setField(engines[TextToSpeechManager.ACAPELA_TTS], "mInInitializing", true);
        driver.drive(AppDriver.a13(1.064), 1.064);
        // The note is reached while the engine is initialising, so its text is not shown yet.
        assertNotEquals(GAILLON, topBar());

        ReflectionHelpers.setField(engines[TextToSpeechManager.ACAPELA_TTS], "mInInitializing", false);
        driver.drive(AppDriver.a13(1.066), 1.066);
        // waitUntil advances the clock 1 s at a time until the manager stops reporting
        // initialisation, and fails after 30 s of wall time; the next fix then shows the note.
        driver.waitUntil(() -> !speech.isInitializing());
        driver.drive(AppDriver.a13(1.068), 1.068);
        assertEquals(GAILLON, topBar());
    }

}
