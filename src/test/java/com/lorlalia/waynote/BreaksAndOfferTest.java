/*
 * Robolectric tests of the breaks list and the offer screen, run through AppDriver. Before every
 * test the rule restarts the app as a new process. openBreaks drives the sample A13 past exit 3 to
 * reach the breaks list. tap clicks a row the way a user would and then lets background work
 * finish. The tests read rows and views, and they check the intents that taps start, taking each
 * one off the shadow's queue.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorlalia.db.PauseCell;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** The breaks screen and the offer screen. */
@RunWith(RobolectricTestRunner.class)
public class BreaksAndOfferTest {
    /**
     * Before each test this resets the app's static state and starts the update server; after it,
     * any open activity is destroyed and the server is stopped.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    /** The mail, dialer, browser and maps apps of the device. */
    private static void installApp(String action, String scheme) throws Exception {
        // The component is named from the scheme, so "tel" gives app.tel/app.tel.Main; an intent
        // with this action and scheme then resolves to an activity.
        android.content.ComponentName app = new android.content.ComponentName("app." + scheme, "app." + scheme + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        // Implicit activity intents only match filters that hold the DEFAULT category, so without
        // it the app would find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void tap(ListView list, int position) {
        // The row view is built afresh and the position is passed as the id as well; settle then
        // runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        driver.settle();
    }

    /** Drives to exit 3 and opens the breaks screen from the notes screen. */
    private ListView openBreaks() {
        // The last known location sets where the app starts; fixes from 1.14 to 1.2, one every
        // 0.004 degree, then bring the car to exit 3.
        AppDriver.deviceAt(AppDriver.a13(1.14), 1.14);
        driver.launch();
        driver.driveA13(1.14, 1.2);
        driver.click(R.id.forward);
        driver.activity().findViewById(R.id.poiBg).performClick();
        // ClickExitIco is called directly with a null view; settle runs the work it posted before
        // the list is read.
        driver.activity().ClickExitIco(null);
        driver.settle();
        return driver.activity().findViewById(R.id.break_list_view);
    }

    @Test
    public void theBreaksOfTheComingExitsAreListedNearestFirstAndOpenTheirOffers() {
        // A fix off the motorway means no exit has been seen, so the exit icon shows the no-breaks
        // toast instead of a list.
        AppDriver.deviceAt(48.85, 2.35);
        HomeActivity activity = driver.launch();
        activity.ClickExitIco(null);
        assertEquals(activity.getString(R.string.no_breaks_available), ShadowToast.getTextOfLatestToast());
        // The first activity is destroyed here so that openBreaks can launch a fresh one within
        // the same test.
        driver.close();

        ListView list = openBreaks();
        // exit 3 (the current one) then exit 2 (the last one seen), each nearest first, then the mail card
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Relais de Louviers", AppDriver.rowText(list, 0, R.id.break_title_break_list));
        assertEquals("à 1 km de la sortie 3", AppDriver.rowText(list, 0, R.id.break_dist_break_list));
        assertEquals("restaurant", AppDriver.rowText(list, 1, R.id.typePauseText));
        assertEquals("Moulin de Pinterville", AppDriver.rowText(list, 2, R.id.break_title_break_list));
        assertEquals("à 2 km de la sortie 2", AppDriver.rowText(list, 3, R.id.break_dist_break_list));

        // Row 4, the mail card, starts a chooser; the mail itself is carried in the chooser's
        // EXTRA_INTENT extra.
        tap(list, 4);
        Intent chooser = shadowOf(driver.activity()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(driver.activity().getString(R.string.pause_proposal), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(driver.activity().getString(R.string.ugc_pause)));

        // Row 1 opens its offer screen, whose title view has the same id as the title view of the
        // list rows.
        tap(list, 1);
        driver.settle();
        assertEquals("Ferme du Plateau", driver.text(R.id.break_title_break_list));
    }

    @Test
    public void theOfferScreenShowsTheBreakAndItsButtonsStartTheDeviceApps() throws Exception {
        // Handlers for dialing and for https and geo views are registered before the offer screen
        // is opened and its buttons are clicked.
        installApp(Intent.ACTION_DIAL, "tel");
        installApp(Intent.ACTION_VIEW, "https");
        installApp(Intent.ACTION_VIEW, "geo");
        ListView list = openBreaks();
        tap(list, 1);
        driver.settle();
        HomeActivity activity = driver.activity();

        assertEquals("Produits de la ferme", driver.text(R.id.break_subtitle));
        assertEquals("Fromages et cidre du Vexin, vente directe.", driver.text(R.id.break_desc_break_list));
        assertEquals("à 3 km de la sortie 3", driver.text(R.id.break_hours_break_list));
        assertEquals("3", driver.text(R.id.exit_number_break_list));
        // The server holds two pictures for this break, ferme_plateau.png and ferme_plateau_2.png,
        // and the two-image header is the one shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offer_header_2_images_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offer_header_1_images_layout).getVisibility());
        ListView offers = activity.findViewById(R.id.offer_list_view);
        // header, two offers, footer
        assertEquals(4, offers.getAdapter().getCount());

        activity.findViewById(R.id.footer_call_layout).performClick();
        // getNextStartedActivity removes the intent from the queue, so each of the following
        // checks reads only the intent of the click just before it.
        assertEquals("tel:0232510101", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.footer_web_layout).performClick();
        assertEquals("http://www.ferme-plateau.example", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.footer_twitter_layout).performClick();
        assertEquals("https://twitter.com/fermeplateau", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.footer_facebook_layout).performClick();
        assertEquals("http://facebook.example/fermeplateau", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.footer_goto_layout).performClick();
        // The geo URI holds the last fix and then the break's position. The expected position is
        // written as float literals widened to double, so the text matches the float rounding the
        // app prints.
        assertEquals("geo:" + AppDriver.a13(1.2) + ",1.2?q=" + (double) 49.235f + "," + (double) 1.21f,
                shadowOf(activity).getNextStartedActivity().getDataString());

        // a break without Facebook: its button is inactive and shows its overlay
        activity.onBackPressed();
        driver.settle();
        // Row 0, Relais de Louviers, has neither a Facebook link nor a subtitle.
        tap((ListView) activity.findViewById(R.id.break_list_view), 0);
        driver.settle();
        assertFalse(activity.findViewById(R.id.footer_facebook_layout).isClickable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.footer_facebook_layout_alpha).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.break_subtitle).getVisibility());
        // a number holding 33 gets its "+"
        activity.findViewById(R.id.footer_call_layout).performClick();
        assertEquals("tel:+33232400202", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutAFixTheItineraryAsksToActivateTheGps() {
        // Without deviceAt there is no last known location and no fix is fed, so the app has no
        // position for the itinerary.
        HomeActivity activity = driver.launch();
        // The first break is opened with OnPauseClickedEvent, without going through any list.
        PauseCell cell = activity.getAllPauses().get(0);
        activity.OnPauseClickedEvent(cell);
        driver.settle();
        activity.findViewById(R.id.footer_goto_layout).performClick();
        assertEquals(activity.getString(R.string.activate_gps), ShadowToast.getTextOfLatestToast());
    }
}
