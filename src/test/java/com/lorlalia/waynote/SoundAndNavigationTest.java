/*
 * Checks the sound button and moves between screens. The mute state is read from the
 * TextToSpeechManager singleton, so it outlives the activity that set it and a new activity shows
 * it again. The second test drives to a note, then goes through the notes screen, its scroll
 * arrows, the break proposal mail, the map button, and the back key, which moves the task to the
 * back instead of finishing the activity.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.lorlalia.CustomLayout.PoiScrollView;
import com.lorlalia.tts.TextToSpeechManager;
import com.lorlalia.waynote.poi.POIFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The sound button and moving between screens. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndNavigationTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    /**
     * Compares the resource the shown drawable was created from, as recorded by Robolectric's
     * shadow, rather than the pixels.
     */
    private int soundIcon() {
        ImageView icon = driver.activity().findViewById(R.id.soundBtn);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theSoundButtonMutesAndUnmutesAndTheChoiceIsKeptInANewActivity() {
        AppDriver.deviceAt(48.85, 2.35);
        driver.launch();
        assertEquals(R.drawable.son_button, soundIcon());
        driver.click(R.id.soundBtn);
        assertTrue(TextToSpeechManager.getInstance().isMute());
        assertEquals(R.drawable.son_off_button, soundIcon());

        // The new activity asks the same singleton, so it reports muted and shows the muted icon.
        driver.close();
        driver.launch();
        assertTrue(TextToSpeechManager.getInstance().isMute());
        assertEquals(R.drawable.son_off_button, soundIcon());
        driver.click(R.id.soundBtn);
        assertFalse(TextToSpeechManager.getInstance().isMute());
        assertEquals(R.drawable.son_button, soundIcon());
    }

    @Test
    public void theIconsArrowsAndKeysMoveBetweenTheScreens() {
        AppDriver.deviceAt(AppDriver.a13(1.05), 1.05);
        HomeActivity activity = driver.launch();
        // Ends at the note at 1.07, so the notes screen has a note to show.
        driver.driveA13(1.05, 1.07);

        driver.click(R.id.forward);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof POIFragment);
        driver.click(R.id.poiBg);
        PoiScrollView scroll = activity.findViewById(R.id.poiScrollView);
        // The arrow starts a smooth scroll; slide lets it run to its end before the position is
        // read.
        activity.OnClickArrowDown(null);
        driver.slide(scroll);
        // down to the viewed notes, as far as the scroll goes
        View viewed = activity.findViewById(R.id.viewedPoiLayout);
        // The expected position is the viewed layout's top, capped at the largest possible scroll,
        // which is the child's height minus the view's height: a 2000 px child in an 800 px view
        // caps a top of 1500 at 1200.
        assertEquals(Math.min(viewed.getTop(), scroll.getChildAt(0).getHeight() - scroll.getHeight()), scroll.getScrollY());
        assertTrue(scroll.getScrollY() > 0);
        activity.OnClickArrowUp(null);
        driver.slide(scroll);
        assertEquals(0, scroll.getScrollY());

        driver.click(R.id.proposal_bt);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.pause_proposal), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getString(R.string.ugc_poi)));

        activity.ClickMapBtn(null);
        driver.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WaynoteMapFragment);
        driver.click(R.id.forward);
        // Back from the notes screen returns to the map that was shown before it.
        driver.click(R.id.back);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WaynoteMapFragment);

        // The back key is consumed: the task goes to the back and the activity keeps running.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
