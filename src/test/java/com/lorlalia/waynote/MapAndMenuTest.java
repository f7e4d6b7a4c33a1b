/*
 * Robolectric tests of the map screen, its sliding panel of breaks and the side menu. map() asks
 * the map fragment for its GoogleMap and settles so the callback has run. lettered() tells whether
 * the panel lists four breaks lettered A to D before the mail row. The markers and the list follow
 * the camera on a timer, so many checks wait through seconds of the looper's clock with waitUntil.
 */
package com.lorlalia.waynote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The map screen and the side menu. */
@RunWith(RobolectricTestRunner.class)
public class MapAndMenuTest {
    @Rule
    public final AppDriver driver = new AppDriver();
    /**
     * This is set by the getMapAsync callback; it stays null until that callback has run during
     * settle.
     */
    private GoogleMap mMap;

    private GoogleMap map(HomeActivity activity) {
        WaynoteMapFragment screen = (WaynoteMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        screen.GetMapFragment().getMapAsync(map -> mMap = map);
        driver.settle();
        return mMap;
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The four breaks in view, lettered A to D like their markers, then the mail row. */
    private static boolean lettered(ListView list) {
        // Exactly five rows are required, four breaks and the mail row; any other count means the
        // list has not yet caught up with the map.
        if (list.getAdapter().getCount() != 5) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            // The letters are compared as text, so row 0 must read A and row 3 must read D.
            if (!String.valueOf((char) ('A' + i)).equals(AppDriver.rowText(list, i, R.id.alphabetCircle))) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theMapShowsTheBreaksInViewAndItsPanelListsThemByLetter() {
        AppDriver.deviceAt(49.22, 1.2);
        HomeActivity activity = driver.launch();
        // the panel closes itself a second after the map screen is built
        driver.idleFor(2);
        GoogleMap map = map(activity);
        // zoomed out on the last fix: the six breaks stand as one counted cluster
        driver.waitUntil(() -> map.getMarkers().size() == 1);
        assertNull(map.getMarkers().get(0).getTitle());
        assertNotNull(map.getMarkers().get(0).getIcon());
        // a tap on the cluster zooms in on its breaks, which part
        map.performMarkerClick(map.getMarkers().get(0));
        driver.settle();
        assertTrue(map.getMarkers().size() > 1);

        // At zoom 13 on the fix, four breaks are in view, and Bistrot du Val lies outside that
        // view.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.22, 1.2), 13));
        driver.settle();
        assertEquals(4, map.getMarkers().size());
        assertTrue(titles(map).contains("Ferme du Plateau"));
        assertFalse(titles(map).contains("Bistrot du Val"));
        assertNotNull(map.getMarkers().get(0).getIcon());

        driver.click(R.id.chevron);
        WaynoteMapFragment screen = (WaynoteMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen.isPanelOpen());
        ListView list = activity.findViewById(R.id.map_pause_list);
        // the list follows the map each second
        driver.waitUntil(() -> lettered(list));
        assertEquals("Relais de Louviers", AppDriver.rowText(list, 0, R.id.break_title_break_list));
        assertEquals("Ferme du Plateau", AppDriver.rowText(list, 2, R.id.break_title_break_list));

        // Position 4 is the mail row; the click passes no view, only the position and id.
        list.performItemClick(null, 4, 4);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.pause_proposal), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // a pan of more than 0.4 degree refreshes the markers and the list: no break is in view there
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.22, 1.7), 13));
        // The list empties first, and the markers are checked only once it has.
        driver.waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(map.getMarkers().isEmpty());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.22, 1.2), 13));
        driver.waitUntil(() -> lettered(list));

        // Row 2 is Ferme du Plateau, as read above, so the click opens its offer screen.
        list.performItemClick(null, 2, 2);
        driver.settle();
        assertEquals("Ferme du Plateau", driver.text(R.id.break_title_break_list));

        // back on the map screen the panel is closed: the chevron opens it and closes it
        activity.findViewById(R.id.back).performClick();
        // One second of the clock lets the map screen come back before the chevron is tapped.
        driver.idleFor(1);
        driver.click(R.id.chevron);
        assertTrue(screen.isPanelOpen());
        driver.click(R.id.chevron);
        assertFalse(screen.isPanelOpen());
        for (Marker marker : map.getMarkers()) {
            if ("Moulin de Pinterville".equals(marker.getTitle())) {
                // Tapping a marker's info window opens that break's screen, as a list row does.
                map.performInfoWindowClick(marker);
            }
        }
        driver.settle();
        assertEquals("Moulin de Pinterville", driver.text(R.id.break_title_break_list));

        // away from the map its camera poll stops; back on it, it polls again
        Object manager = ReflectionHelpers.getField(activity, "mMapManager");
        // The handler and runnable are read from private fields to see whether a camera poll is
        // queued.
        android.os.Handler poll = ReflectionHelpers.getField(manager, "mUpdatePauseHandler");
        assertFalse(poll.hasCallbacks(ReflectionHelpers.getField(manager, "mUpdatePauseRunnable")));
        activity.findViewById(R.id.back).performClick();
        driver.idleFor(1);
        assertTrue(poll.hasCallbacks(ReflectionHelpers.getField(manager, "mUpdatePauseRunnable")));
    }

    @Test
    public void aBreakWithNoTitleIsLeftUnletteredOnTheMapAndInThePanel() {
        HomeActivity activity = driver.launch();
        driver.close();
        // The row is written while no activity runs and has no title column, so the break has no
        // title. Its position, 49.21, 1.2, lies near the fix.
        new com.lorlalia.db.WaynoteDataSource(activity).getWritableDatabase().execSQL("INSERT INTO pauses"
                + " (id, sortie_1_id, sortie_1_dist, tdp, latitude, longitude, published) VALUES (7, 13, 1.5, 'nature', 49.21, 1.2, 't')");
        AppDriver.deviceAt(49.22, 1.2);
        activity = driver.launch();
        driver.idleFor(2);
        GoogleMap map = map(activity);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.22, 1.2), 13));
        driver.settle();
        driver.click(R.id.chevron);
        ListView list = activity.findViewById(R.id.map_pause_list);
        // the named breaks in view keep their letters; the untitled one, lettered C, has no marker
        // that shows it and comes last without a letter
        driver.waitUntil(() -> list.getAdapter().getCount() == 6 && "E".equals(AppDriver.rowText(list, 3, R.id.alphabetCircle)));
        // Row 4, just before the mail row, is the untitled break, with an empty title and its
        // letter circle gone.
        assertEquals("", AppDriver.rowText(list, 4, R.id.break_title_break_list));
        assertEquals(android.view.View.GONE, list.getAdapter().getView(4, null, list).findViewById(R.id.alphabetCircle).getVisibility());
    }

    @Test
    public void theSideMenuChecksForUpdatesAndSendsTheFeedbackMail() {
        AppDriver.deviceAt(49.22, 1.2);
        HomeActivity activity = driver.launch();
        driver.idleFor(5);
        activity.findViewById(R.id.menu).performClick();
        ListView menu = activity.findViewById(R.id.drawer);
        // Drawer row 1 runs the update check; two seconds let the local server answer.
        menu.performItemClick(null, 1, 1);
        driver.idleFor(2);
        // The toast wraps the served version, 1, between two strings.
        assertEquals(activity.getString(R.string.db_uptodate1) + 1 + activity.getString(R.string.db_uptodate3), ShadowToast.getTextOfLatestToast());

        // Row 2 sends the feedback mail through a chooser, typed as a mail message.
        menu.performItemClick(null, 2, 2);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.break_map), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("message/rfc822", mail.getType());
    }
}
