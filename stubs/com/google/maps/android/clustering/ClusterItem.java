// Stand-in for the map clustering library (built on the maps SDK's renderer): an item to cluster.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
