// Stand-in for the maps SDK's Projection: the visible region computed from the camera and the size
// of the map's view, in the Web Mercator projection whose world is 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion mVisibleRegion;

    Projection(LatLng target, float zoom, float widthDp, float heightDp) {
        double worldSize = worldSize(zoom);
        double x = worldX(target.longitude), y = worldY(target.latitude);
        double halfW = widthDp / 2 / worldSize, halfH = heightDp / 2 / worldSize;
        mVisibleRegion = new VisibleRegion(new LatLngBounds(
                new LatLng(latitude(y + halfH), longitude(x - halfW)),
                new LatLng(latitude(y - halfH), longitude(x + halfW))));
    }

    public VisibleRegion getVisibleRegion() {
        return mVisibleRegion;
    }

    /** Size of the world in dp at that zoom. */
    public static double worldSize(float zoom) {
        return 256 * Math.pow(2, zoom);
    }

    /** Longitude to a world x from 0 to 1. */
    public static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to a world y from 0 (north) to 1 (south). */
    public static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
