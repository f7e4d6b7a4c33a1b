/*
 * Robolectric test of the first start. It waits for the pictures-up-to-date toast and checks that
 * each listed picture sits, non-empty, in the image loader's disk cache under its server URL. It
 * then relaunches and expects no toast at all within 5 s.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorlalia.db.DataBaseVersionManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The first run fetches every break and theme picture, then checks for updates. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void theFirstRunFetchesEveryPictureIntoTheCacheAndTheNextStartSkipsIt() throws Exception {
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        HomeActivity activity = driver.launch();
        String upToDate = activity.getString(R.string.images_uptodate);
        // Each waiting step runs 1 s of the looper's clock along with the download service and
        // background tasks, and fails after 30 s of wall time.
        driver.waitUntil(() -> ShadowToast.showedToast(upToDate));

        for (String picture : new String[] {"ferme_plateau.png", "ferme_plateau_2.png", "relais_louviers.png",
                "picto_restaurant.png", "picto_nature.png", "picto_station.png"}) {
            File cached = ImageLoader.getInstance().getDiskCache().get(DataBaseVersionManager.GetServerPicture(picture));
            assertTrue(picture, cached != null && cached.length() > 0);
        }
        // the update check follows: the served version is the one the app has
        assertFalse(DataBaseVersionManager.dbVersion != 1);

        // The second launch stays in the same test, so the cached pictures and the known version
        // are kept.
        driver.close();
        ShadowToast.reset();
        driver.launch();
        driver.idleFor(5);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
