// Stand-in for the map clustering library's distance algorithm: each item not yet grouped, in the
// order added, starts a cluster that takes every other ungrouped item lying within MAX_DISTANCE_AT_ZOOM
// dp of it on the screen at that zoom; the cluster stands at the mean of its items.
package com.google.maps.android.clustering.algo;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NonHierarchicalDistanceBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    public static final int MAX_DISTANCE_AT_ZOOM = 100;

    private final List<T> mItems = new ArrayList<T>();

    @Override
    public void addItem(T item) {
        mItems.add(item);
    }

    @Override
    public void clearItems() {
        mItems.clear();
    }

    @Override
    public Collection<T> getItems() {
        return new ArrayList<T>(mItems);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        double span = MAX_DISTANCE_AT_ZOOM / Projection.worldSize((float) zoom);
        Set<StaticCluster<T>> clusters = new LinkedHashSet<StaticCluster<T>>();
        List<T> left = new ArrayList<T>(mItems);
        while (!left.isEmpty()) {
            T first = left.remove(0);
            StaticCluster<T> cluster = new StaticCluster<T>();
            cluster.mItems.add(first);
            double x = Projection.worldX(first.getPosition().longitude), y = Projection.worldY(first.getPosition().latitude);
            // An item joins the first seed within range, whereas the library moves it to the
            // nearest such seed.
            for (T item : new ArrayList<T>(left)) {
                if (Math.abs(Projection.worldX(item.getPosition().longitude) - x) <= span
                        && Math.abs(Projection.worldY(item.getPosition().latitude) - y) <= span) {
                    cluster.mItems.add(item);
                    left.remove(item);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> mItems = new ArrayList<T>();

        @Override
        public LatLng getPosition() {
            double lat = 0, lon = 0;
            for (T item : mItems) {
                lat += item.getPosition().latitude;
                lon += item.getPosition().longitude;
            }
            // The mean of the items, whereas the library's cluster stands at the position of its
            // seed item.
            return new LatLng(lat / mItems.size(), lon / mItems.size());
        }

        @Override
        public Collection<T> getItems() {
            return mItems;
        }

        @Override
        public int getSize() {
            return mItems.size();
        }
    }
}
