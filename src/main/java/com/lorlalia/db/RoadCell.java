/*
 * Road name with one point; two cells are equal only when the name, lat and lon all match exactly.
 */
package com.lorlalia.db;

public class RoadCell
{
	public String road = "";
	public double lat = 0;
	public double lon = 0;
	
	public boolean equals(Object cell)
	{
		if(cell != null)
		{
			RoadCell rCell = (RoadCell) cell;
			
			return (rCell.lat == lat && rCell.lon == lon && rCell.road.equals(road));
		}
		
		return false;
	}
}
