/*
 * Plain holder pairing a POI name with its description.
 */
package com.lorlalia.waynote.poi;

public class PoiDetails {
	public String name;
	public String desc;
}
