/*
 * Checks the start and the closing. A launch shows the map fragment waiting for GPS, with its
 * three databases and a three-item menu. With location off, a dialog opens the location settings.
 * Closing during an update deletes the partly written database and removes every location
 * listener.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The start and the closing. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void startOpensTheMapScreenWaitingForGpsWithItsDatabasesAndMenu() throws Exception {
        HomeActivity activity = driver.launch();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WaynoteMapFragment);
        assertNotNull(activity.findViewById(R.id.topText));
        // AppDriver.query returns the query's single number: one version row, 81 roads, no known
        // notes yet.
        assertEquals(1, AppDriver.query(activity, "waynote.db", "SELECT num FROM versions"));
        assertEquals(81, AppDriver.query(activity, "allRoads.sqlite", "SELECT COUNT(*) FROM allroads"));
        assertEquals(0, AppDriver.query(activity, "knownpois.sqlite", "SELECT COUNT(*) FROM known_pois"));

        activity.findViewById(R.id.menu).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer opens with an animation; slide runs it to its end.
        driver.slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView menu = activity.findViewById(R.id.drawer);
        assertEquals(3, menu.getAdapter().getCount());
        assertEquals(activity.getString(R.string.check_for_updates), menu.getAdapter().getItem(1));
        assertEquals(activity.getString(R.string.break_map), menu.getAdapter().getItem(2));

        activity.findViewById(R.id.forward).performClick();
        driver.settle();
        // No fix has arrived yet, so the notes screen shows the wait message.
        assertEquals(activity.getString(R.string.wait_for_gps), ((TextView) activity.findViewById(R.id.start_frag_msg_box)).getText().toString());
    }

    @Test
    public void withLocationOffTheActivateGpsDialogOpensTheLocationSettings() {
        // Set before launch, so the start-up check already sees location disabled.
        shadowOf(AppDriver.locationManager()).setLocationEnabled(false);
        HomeActivity activity = driver.launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_gps_message), shadowOf(dialog).getMessage().toString());
        // The positive button opens the location settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void closingStopsTheGpsAndDeletesAPartialDownload() throws Exception {
        driver.startServer(AppDriver.serverDatabase(2, null));
        AppDriver.deviceAt(49.2, 1.0);
        // With runServices off, the driver leaves started services unrun, so the download stays
        // unfinished.
        driver.runServices = false;
        HomeActivity activity = driver.launch();
        // Three seconds lets the update start.
        driver.idleFor(3);

        // the update started: the service has not finished writing the new database
        File partial = new File(Environment.getExternalStorageDirectory(), "Waynote/dl_folder/waynote.db");
        assertTrue(partial.getParentFile().exists());
        // Stands for the partly written database.
        new FileOutputStream(partial).close();

        driver.close();
        // Closing removes the partial file and unregisters every location listener.
        assertFalse(partial.exists());
        assertTrue(shadowOf(AppDriver.locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
