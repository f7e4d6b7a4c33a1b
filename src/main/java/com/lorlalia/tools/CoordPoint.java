/*
 * Mutable latitude and longitude pair; the constructor takes latitude first.
 */
package com.lorlalia.tools;

public class CoordPoint{
    public double lat;
    public double lon;

    public CoordPoint(double y, double x) {
        this.lat = y;
        this.lon = x;
    }
}
