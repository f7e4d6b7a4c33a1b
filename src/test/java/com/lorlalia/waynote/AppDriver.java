package com.lorlalia.waynote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.lorlalia.stubs.UpdateServer;
import com.lorlalia.tools.DownloadService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for the start and the tests: launches HomeActivity through its launcher
 * intent, feeds GPS fixes to the platform LocationManager every 2 s of the looper's clock, waits for
 * the app's background tasks, runs the services it starts and carries out the relaunch it asks for.
 */
public class AppDriver extends ExternalResource {
    public static final String SERVER_DB = System.getProperty("waynote.serverDb", "target/assets/waynote.db");
    public static final String PICTURES = System.getProperty("waynote.pictures", "stubs/pictures");

    public ActivityController<HomeActivity> controller;
    /** Whether the services that the app starts are run (false: they stay as started, unfinished). */
    public boolean runServices = true;
    private UpdateServer mServer;

    /** Before each test: a new process of the app, and the server serving the built database. */
    @Override
    protected void before() throws IOException {
        if (Boolean.getBoolean("waynote.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        newProcess();
        startServer(new File(SERVER_DB));
    }

    @Override
    protected void after() {
        if (controller != null) {
            close();
        }
        stopServer();
    }

    /**
     * Destroys the activity. Its map keeps refreshing on a timer that only a move to another
     * screen or the update's relaunch stops; it is stopped here as the end of the process would.
     */
    public void close() {
        HomeActivity activity = controller.get();
        controller.pause().stop().destroy();
        controller = null;
        ((com.lorlalia.gps.MapManager) ReflectionHelpers.getField(activity, "mMapManager")).StopRefreshingPauses();
    }

    /**
     * Each test runs as a new process of the app on a wiped device, but Robolectric keeps the
     * classes (and so the app's static state) of the previous test: that state is set back as a
     * new process has it.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(com.lorlalia.tts.TextToSpeechManager.class, "TTS_SOUND_FOLDER", "/Waynote/tts_sounds/");
        ReflectionHelpers.setStaticField(com.lorlalia.tts.AcapelaTTSEngine.class, "VOICE_INSTALLATION_PATH", "/Waynote/acatts_voices");
        ReflectionHelpers.setStaticField(HomeActivity.class, "mUserPref", null);
        ReflectionHelpers.setStaticField(HomeActivity.class, "mUserPrefEditor", null);
        ReflectionHelpers.setStaticField(com.lorlalia.tools.AndroidTypefaceUtility.class, "mGenericFont", null);
        ReflectionHelpers.setStaticField(com.lorlalia.db.DataBaseVersionManager.class, "dbVersion", -1);
        if (com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited()) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        }
        org.robolectric.shadows.ShadowTextToSpeech.reset();
        network(true);
    }

    public static List<double[]> readTrack(String path) throws IOException {
        List<double[]> track = new ArrayList<double[]>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split(",");
                if (parts.length == 2 && !line.startsWith("#")) {
                    track.add(new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])});
                }
            }
        }
        return track;
    }

    public void startServer(File database) throws IOException {
        stopServer();
        mServer = new UpdateServer(database, new File(PICTURES), System.getProperty("waynote.domain", "127.0.0.1"), 3000);
    }

    public void stopServer() {
        if (mServer != null) {
            mServer.stop();
            mServer = null;
        }
    }

    public static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** Location on, its permission granted and this fix as the device's last known location. */
    public static void deviceAt(double lat, double lon) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
    }

    /** A connected network of that kind, as a device names it ("WIFI" or "MOBILE"). */
    public static void network(boolean wifi) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    public static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(HomeActivity.class, launcher).setup();
        settle();
        return controller.get();
    }

    public HomeActivity activity() {
        return controller.get();
    }

    /** Latitude of the sample A13 at that longitude. */
    public static double a13(double lon) {
        return 49.2 + (lon - 1.0) / 10;
    }

    /** Fixes along the sample A13, every 0.004 degree of longitude, up to the last one given. */
    public void driveA13(double fromLon, double toLon) {
        for (double lon = fromLon; lon <= toLon + 1e-9; lon += 0.004) {
            drive(a13(lon), lon);
        }
    }

    public String text(int id) {
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    public void click(int id) {
        activity().findViewById(id).performClick();
        settle();
    }

    /** One fix, then 2 s of the looper's clock. */
    public void drive(double lat, double lon) {
        shadowOf(locationManager()).simulateLocation(fix(lat, lon));
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        settle();
    }

    /** That many seconds of the looper's clock, with the app's background work done. */
    public void idleFor(int seconds) {
        for (int i = 0; i < seconds * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs the app, as time passes, until the condition holds (at most 30 s). */
    public void waitUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            idleFor(1);
        }
    }

    /** The first column of the first row that the SQL reads from one of the app's databases. */
    public static long query(Context context, String database, String sql) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                context.getDatabasePath(database).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            db.close();
        }
    }

    /** The text of that view of a list's row. */
    public static String rowText(android.widget.ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** A copy of the served database with its version set to num and that SQL run on it. */
    public static File serverDatabase(int num, String sql) throws IOException {
        File copy = File.createTempFile("waynote", ".db");
        java.nio.file.Files.copy(new File(SERVER_DB).toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(copy.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE versions SET num = " + num);
        if (sql != null) {
            db.execSQL(sql);
        }
        db.close();
        return copy;
    }

    /** Lets a sliding view (the drawer) finish its animation: no draw pass runs it here. */
    public void slide(View view) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
            view.computeScroll();
        }
        settle();
    }

    /** Runs the main looper until the app's background tasks and started services are done. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || (runServices && runStartedServices());
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(busy ? 50 : 10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        relaunchIfAsked();
    }

    private boolean runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent = application.getNextStartedService();
        if (intent == null) {
            return false;
        }
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        service.onDestroy();
        return true;
    }

    /** The app relaunches through its launch intent with CLEAR_TOP: the old activity is replaced. */
    private void relaunchIfAsked() {
        Activity current = controller.get();
        Intent next = shadowOf(current).peekNextStartedActivity();
        if (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && Intent.ACTION_MAIN.equals(next.getAction())) {
            shadowOf(current).getNextStartedActivity();
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(HomeActivity.class, next).setup();
            settle();
        }
    }
}
