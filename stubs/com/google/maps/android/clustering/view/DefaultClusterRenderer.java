// Stand-in for the map clustering library's renderer: for each group it asks shouldRenderAsCluster,
// calls onBeforeClusterRendered or onBeforeClusterItemRendered / onClusterItemRendered, and puts the
// markers on the map in place of the previous ones.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap mMap;
    private final Map<Marker, T> mMarkerItems = new HashMap<Marker, T>();
    private final Map<Marker, Cluster<T>> mMarkerClusters = new HashMap<Marker, Cluster<T>>();

    /**
     * Context and clusterManager go unused here, whereas the library uses them to draw icons and
     * manage markers.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        mMap = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Empty here, so cluster markers get the default icon, whereas the library's version sets one
     * showing the cluster's size.
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    /** Replaces the markers of the previous clustering with those of these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Redraws everything at once without animation, whereas the library renders on a worker
        // thread and animates markers.
        for (Marker marker : mMarkerItems.keySet()) {
            marker.remove();
        }
        for (Marker marker : mMarkerClusters.keySet()) {
            marker.remove();
        }
        mMarkerItems.clear();
        mMarkerClusters.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                mMarkerClusters.put(mMap.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = mMap.addMarker(options);
                    mMarkerItems.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    public T getClusterItem(Marker marker) {
        return mMarkerItems.get(marker);
    }

    public Cluster<T> getCluster(Marker marker) {
        return mMarkerClusters.get(marker);
    }
}
