/*
 * Checks the rules behind driving, notes, breaks and the map, mostly by driving a simulated GPS
 * track along the A13 through the AppDriver rule. The pattern is: deviceAt sets the first position
 * before launch, launch starts HomeActivity, drive or driveA13 feeds fixes, then click and text
 * read the screen. close ends the activity so that a later launch in the same test starts over.
 * Some tests skip the activity and query the data sources directly on the Robolectric application.
 * The expected titles, exits and counts depend on the road, note and break data the app starts
 * with.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;
import com.lorlalia.db.KnownPOIDataSource;
import com.lorlalia.db.OffreCell;
import com.lorlalia.db.PauseCell;
import com.lorlalia.db.PoiCell;
import com.lorlalia.db.RoadsDataSource;
import com.lorlalia.db.SavePoiCell;
import com.lorlalia.db.WaynoteDataSource;
import com.lorlalia.gps.MapManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** The rules that driving, the notes, the breaks and the map rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * As a JUnit rule the driver wraps each test, so every test gets its own driver.
     */
    @Rule
    public final AppDriver driver = new AppDriver();

    @Test
    public void theNearestRoadIsKeptWithinItsTolerances() {
        Application app = RuntimeEnvironment.getApplication();
        // Queried directly, with no activity running.
        RoadsDataSource roads = new RoadsDataSource(app);
        // within 0.005 degree (latitude and longitude differences added) of a road point
        assertEquals("A13", roads.GetNearestRoadFromDB(49.2 + 0.003, 1.0 + 0.001).road);
        // A latitude difference of 0.006 alone exceeds the 0.005 sum, so no road is returned even
        // though the longitude matches exactly.
        assertNull(roads.GetNearestRoadFromDB(49.2 + 0.006, 1.0));
        // and within 0.4 km of it
        WaynoteDataSource db = new WaynoteDataSource(app);
        // The database is opened before it is handed to the controller, as every WaynoteDataSource
        // in these tests is.
        db.openDataBase();
        KnownPOIDataSource known = new KnownPOIDataSource(app);
        // Measured from the road point near 49.2, 1.0: 0.0035 degree of latitude is about 0.39 km,
        // inside 0.4 km; 0.0045 degree is about 0.50 km, which is outside 0.4 km though still
        // within the 0.005 degree lookup.
        assertTrue(new NavigationController(roads, db, known, null).checkIsOnHighway(AppDriver.fix(49.2035, 1.0)));
        assertEquals(false, new NavigationController(roads, db, known, null).checkIsOnHighway(AppDriver.fix(49.2045, 1.0)));
        // a point is 0 km from itself, also where rounding puts the cosine above 1
        assertEquals(0, com.lorlalia.tools.Tools.distanceInKilometer(49.237, 1.1, 49.237, 1.1), 0);
    }

    @Test
    public void theNextExitIsTheNearestAheadInTheDrivingDirection() {
        AppDriver.deviceAt(AppDriver.a13(1.30), 1.30);
        driver.launch();
        driver.click(R.id.forward);
        // west, toward the lower numbers: exit 4 then 3; exit 5 behind is never shown
        for (double lon = 1.30; lon >= 1.255; lon -= 0.004) {
            // Each fix takes its latitude from a13 for the longitude, so the track stays on the
            // road; the loop ends at 1.256, because the next step, 1.252, is below 1.255.
            driver.drive(AppDriver.a13(lon), lon);
        }
        assertEquals("3", driver.text(R.id.exitNum));
        // Closed so the eastbound run below starts with no remembered direction or exits.
        driver.close();

        AppDriver.deviceAt(AppDriver.a13(1.30), 1.30);
        driver.launch();
        driver.click(R.id.forward);
        // Eastward, toward the higher numbers.
        driver.driveA13(1.30, 1.312);
        assertEquals("5", driver.text(R.id.exitNum));
        driver.close();

        // slowly, 15 m a fix, past exit 4: once more than 20 m behind, exit 5 is next
        AppDriver.deviceAt(AppDriver.a13(1.26), 1.26);
        driver.launch();
        driver.click(R.id.forward);
        driver.driveA13(1.26, 1.272);
        // At latitude 49.2 one degree of longitude is about 72.7 km (111.32 × cos 49.2°), so a
        // 0.0002 step is about 14.5 m and the loop covers roughly 0.95 km.
        for (double lon = 1.2722; lon <= 1.2852; lon += 0.0002) {
            driver.drive(AppDriver.a13(lon), lon);
        }
        assertEquals("5", driver.text(R.id.exitNum));
    }

    @Test
    public void aNoteLeftBehindByMoreThan20mWithin1kmIsStillAnnounced() {
        AppDriver.deviceAt(AppDriver.a13(1.05), 1.05);
        driver.launch();
        // Stops 0.008 degree (about 0.58 km) short of the note, outside its 500 m radius.
        driver.driveA13(1.05, 1.062);
        // the fixes jump over the 500 m radius of the note at 1.07
        driver.drive(AppDriver.a13(1.078), 1.078);
        // 0.012 degree past the note is about 0.87 km: more than 20 m behind, yet within 1 km.
        driver.drive(AppDriver.a13(1.082), 1.082);
        // The notes screen is opened only after the driving, so it shows what the fixes already
        // decided.
        driver.click(R.id.forward);
        assertEquals("Château de Gaillon", driver.text(R.id.poiTitle));
    }

    @Test
    public void theNoteBubbleGrowsInStepsAsTheNoteNears() {
        AppDriver.deviceAt(AppDriver.a13(1.0), 1.0);
        driver.launch();
        driver.click(R.id.forward);
        driver.driveA13(1.0, 1.02);
        View bubble = driver.activity().findViewById(R.id.poiBg);
        // The full size is the parent's width. The middle size is a fifth of it plus half the
        // rest, both truncated: 1080 px gives 216 + 432 = 648.
        int full = ((View) bubble.getParent()).getWidth();
        // 3 to 9 km: the middle size
        assertEquals(full / 5 + (int) ((full - full / 5) * 0.5f), bubble.getLayoutParams().width);
        // The drive ends 0.01 degree (about 0.73 km) before the note at 1.07.
        driver.driveA13(1.024, 1.06);
        // under 1 km: the full size
        assertEquals(full, bubble.getLayoutParams().width);
    }

    /**
     * Reads each row's break title and distance, joined by a space. The adapter's last item is
     * never read, because the loop stops at count - 1. Each row is built fresh, with a null
     * convertView.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.break_title_break_list)).getText() + " "
                    + ((TextView) row.findViewById(R.id.break_dist_break_list)).getText());
        }
        return rows;
    }

    @Test
    public void theBreaksOfTheCurrentAndLastExitsComeOnceInDrivingOrder() {
        AppDriver.deviceAt(AppDriver.a13(1.15), 1.15);
        driver.launch();
        driver.driveA13(1.15, 1.21);
        // Opens the break list as a tap on the exit icon would; settle then lets the screen change
        // complete.
        driver.activity().ClickExitIco(null);
        driver.settle();
        // exit 4 (current) before exit 3 (last seen); the break of both exits once, distances
        // rounded up; the unpublished break of exit 3 is left out
        assertEquals(Arrays.asList("Bistrot du Val à 2 km de la sortie 4", "Relais de Louviers à 5 km de la sortie 4",
                "Ferme du Plateau à 3 km de la sortie 3", "Moulin de Pinterville à 5 km de la sortie 3"),
                rows((ListView) driver.activity().findViewById(R.id.break_list_view)));
    }

    @Test
    public void mapLettersGoPastZAndThePanelListsLetteredBreaksInLetterOrder() {
        HomeActivity activity = driver.launch();
        WaynoteDataSource db = new WaynoteDataSource(activity);
        db.openDataBase();
        MapManager map = new MapManager(activity, null, db, activity, null);
        assertEquals("Z", map.getLetter(25));
        // Past Z the index continues as two letters: 26 = 1×26 + 0 gives A then A, and 52 = 2×26 +
        // 0 gives B then A. The first letter counts from 1 and the second from 0.
        assertEquals("AA", map.getLetter(26));
        assertEquals("AB", map.getLetter(27));
        assertEquals("BA", map.getLetter(52));

        // The first four pauses. Three of them get letters below, and Ferme du Plateau does not.
        ArrayList<PauseCell> visible = new ArrayList<PauseCell>(activity.getAllPauses().subList(0, 4));
        HashMap<String, MarkerOptions> letters = new HashMap<String, MarkerOptions>();
        // The marker title is lowercase, yet it still matches Moulin de Pinterville, so the title
        // match ignores case.
        letters.put("B", new MarkerOptions().title("moulin de pinterville"));
        letters.put("AA", new MarkerOptions().title("Relais de Louviers"));
        letters.put("A", new MarkerOptions().title("Jardin d'Aubevoye"));
        List<String> titles = new ArrayList<String>();
        for (PauseCell cell : activity.sortPauses(visible, letters)) {
            titles.add(cell.title);
        }
        // AA comes after B, so the letters sort by length first and not as plain strings. The
        // unlettered break comes last.
        assertEquals(Arrays.asList("Jardin d'Aubevoye", "Moulin de Pinterville", "Relais de Louviers", "Ferme du Plateau"), titles);
    }

    @Test
    public void offerDatesAreReadAndAMissingEndIsAYearAhead() throws Exception {
        HomeActivity activity = driver.launch();
        PauseCell ferme = activity.getAllPauses().get(0);
        WaynoteDataSource db = new WaynoteDataSource(activity);
        db.openDataBase();
        List<OffreCell> offers = db.GetOfferListForPause(ferme);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2026-01-01", day.format(offers.get(0).date_start));
        assertEquals("2027-12-31", day.format(offers.get(0).date_end));
        // 365 days in milliseconds is 31,536,000,000; a margin of two days (172,800,000 ms)
        // absorbs the time the test takes.
        long inAYear = System.currentTimeMillis() + 365L * 24 * 3600 * 1000;
        assertTrue(Math.abs(offers.get(1).date_end.getTime() - inAYear) < 2L * 24 * 3600 * 1000);
        assertNotNull(offers.get(1).date_start);
        assertTrue(offers.get(1).date_start.getTime() <= new Date().getTime());
        // the only offer of the Relais ended on 2026-06-30
        assertEquals(2, activity.getAllPauses().get(1).id);
        // The list leaves out an offer whose end has passed, even when it is the pause's only
        // offer.
        assertTrue(db.GetOfferListForPause(activity.getAllPauses().get(1)).isEmpty());
    }

    @Test
    public void aNoteWithNoPublishedValueIsLeftOutAndKnownNotesKeepTheirVisitAndStoredRows() {
        Application app = RuntimeEnvironment.getApplication();
        WaynoteDataSource db = new WaynoteDataSource(app);
        db.openDataBase();
        // The row sets no published value, which is the case the test name says is left out.
        db.getWritableDatabase().execSQL("INSERT INTO pois (id, title, latitude, longitude, radius, direction, highway)"
                + " VALUES (6, 'Sans état', 49.21, 1.1, 500, 0, 'A13')");
        // A second data source reads the table after the insert.
        WaynoteDataSource reread = new WaynoteDataSource(app);
        reread.openDataBase();
        List<PoiCell> notes = reread.getRoadCells("A13");
        // Still four notes, so the inserted row is not counted.
        assertEquals(4, notes.size());

        KnownPOIDataSource known = new KnownPOIDataSource(app);
        known.addPoiToList(notes.get(0));
        // Writes the in-memory list to the known-notes database, which the new instance below
        // reads back.
        known.dumpPoiListToDb();
        // after a restart, a note added before the road is read joins the stored ones
        KnownPOIDataSource restarted = new KnownPOIDataSource(app);
        restarted.addPoiToList(notes.get(2));
        List<SavePoiCell> saved = restarted.getRoadCells("A13");
        // The stored note comes first and the note added afterwards second, each appearing once.
        assertEquals(Arrays.asList(notes.get(0).id, notes.get(2).id), Arrays.asList(saved.get(0).id, saved.get(1).id));
        // Within 60 s of now, so the visit time is set when the note is added.
        assertTrue(Math.abs(saved.get(0).visited_at.getTime() - System.currentTimeMillis()) < 60000);
    }
}
