package com.lorlalia.waynote;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start: runs HomeActivity as Android does, with the stand-in server on 127.0.0.1:3000, and
 * replays a GPS track (-Dwaynote.track=FILE, "latitude,longitude" lines), printing what the screen
 * shows after each fix; at the end target/waynote-screen.png is a picture of the screen.
 * mvn -q test -Dtest=RunWaynote
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunWaynote {

    @Test
    public void run() throws Exception {
        List<double[]> track = AppDriver.readTrack(System.getProperty("waynote.track", "stubs/track.csv"));
        AppDriver driver = new AppDriver();
        driver.before();
        try {
            AppDriver.deviceAt(track.get(0)[0], track.get(0)[1]);
            driver.launch();
            print("start", driver.activity(), driver);
            for (double[] point : track) {
                driver.drive(point[0], point[1]);
                print(point[0] + "," + point[1], driver.activity(), driver);
            }
            View root = driver.activity().getWindow().getDecorView();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(screen));
            try (FileOutputStream out = new FileOutputStream("target/waynote-screen.png")) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/waynote-screen.png");
        } finally {
            driver.after();
        }
    }

    /** The map screen's top bar, then the notes screen (forward icon, read, back icon). */
    private static void print(String where, HomeActivity activity, AppDriver driver) {
        String map = "top bar: " + driver.text(R.id.topText);
        activity.findViewById(R.id.forward).performClick();
        driver.settle();
        View message = activity.findViewById(R.id.message_layout);
        String notes = message.getVisibility() == View.VISIBLE ? "state: " + driver.text(R.id.start_frag_msg_box)
                : "note: " + driver.text(R.id.poiTitle) + " | " + driver.text(R.id.poiText).replace('\n', ' ')
                + " | exit " + driver.text(R.id.exitNum)
                + " in " + driver.text(R.id.kmExitValue) + " km";
        String viewed = driver.text(R.id.viewedPoiText).replace('\n', ' ').trim();
        activity.findViewById(R.id.back).performClick();
        driver.settle();
        System.out.println("[" + where + "] " + map + " || " + notes + (viewed.isEmpty() ? "" : " || viewed: " + viewed));
    }
}
