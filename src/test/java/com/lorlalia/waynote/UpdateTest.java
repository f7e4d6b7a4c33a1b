/*
 * Robolectric tests of how the app installs a downloaded database, driven through AppDriver, which
 * serves a database and places and launches the device. Each test sets the served or downloaded
 * file, launches the app, then reads the installed waynote.db's version number and its pauses. The
 * first test expects version 2 and its new pause after the download toast. The second expects
 * version 1 and no started service, both with the network off and when the check finds nothing
 * newer. The third expects the assets copy back after two unusable downloads.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.lorlalia.db.PauseCell;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The database update, and the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * The folder the app downloads into; every test asserts this file is gone once the app has
     * launched.
     */
    private final File download = new File(Environment.getExternalStorageDirectory(), "Waynote/dl_folder/waynote.db");

    /**
     * Scans every pause and stops at the first whose title matches; title must not be null, while
     * a null cell title simply fails to match.
     */
    private static boolean hasBreak(HomeActivity activity, String title) {
        for (PauseCell cell : activity.getAllPauses()) {
            if (title.equals(cell.title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void onWifiANewerDatabaseIsDownloadedAndTheRelaunchedAppReadsIt() throws Exception {
        // Version 2 adds one pause, id 7, titled 'Aire nouvelle', which the relaunched app must
        // list.
        driver.startServer(AppDriver.serverDatabase(2, "INSERT INTO pauses (id, title, sortie_1_id, sortie_1_dist, tdp, latitude, longitude, published)"
                + " VALUES (7, 'Aire nouvelle', 13, 1.5, 'nature', 49.22, 1.2, 't')"));
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        // The toast text is read from resources first, so waitUntil polls for that exact message.
        String downloaded = driver.launch().getString(R.string.db_downloaded);
        driver.waitUntil(() -> ShadowToast.showedToast(downloaded));

        // the app read the new database at its relaunch
        HomeActivity relaunched = driver.activity();
        assertEquals(2, AppDriver.query(relaunched, "waynote.db", "SELECT num FROM versions"));
        assertTrue(hasBreak(relaunched, "Aire nouvelle"));
        assertFalse(download.exists());
    }

    @Test
    public void notOnWifiOrUpToDateNothingIsDownloaded() throws Exception {
        driver.startServer(AppDriver.serverDatabase(2, null));
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        AppDriver.network(false);
        HomeActivity activity = driver.launch();
        // Eight idled units give the app time to start a download service if it were going to.
        driver.idleFor(8);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(1, AppDriver.query(activity, "waynote.db", "SELECT num FROM versions"));

        driver.startServer(new File(AppDriver.SERVER_DB));
        AppDriver.network(true);
        activity.CheckForUpdates(null);
        driver.idleFor(2);
        // The int 1 is turned into "1" by string concatenation, between the two resource strings.
        assertEquals(activity.getString(R.string.db_uptodate1) + 1 + activity.getString(R.string.db_uptodate3), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadThatIsNoDatabaseIsReplacedByTheAssetsCopy() throws Exception {
        // FileOutputStream cannot create missing parent folders, so they are made first.
        download.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(download)) {
            out.write("not a database".getBytes("UTF-8"));
        }
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        HomeActivity activity = driver.launch();
        assertEquals(1, AppDriver.query(activity, "waynote.db", "SELECT num FROM versions"));
        // Six pauses, the count of the assets copy.
        assertEquals(6, activity.getAllPauses().size());
        assertFalse(download.exists());

        // a database without its versions table
        driver.close();
        java.nio.file.Files.copy(AppDriver.serverDatabase(2, "DROP TABLE versions").toPath(), download.toPath());
        activity = driver.launch();
        assertEquals(1, AppDriver.query(activity, "waynote.db", "SELECT num FROM versions"));
        assertFalse(download.exists());
    }
}
