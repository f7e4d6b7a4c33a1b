// Stand-in for the maps SDK's GoogleMap (Google Play services' map renderer cannot run here). It
// draws nothing: it keeps the camera, the markers and the listeners that the app sets, computes
// the visible region from its view's size, and calls the camera listener after each camera move,
// through the main looper as the renderer does. getMarkers, performMarkerClick and
// performInfoWindowClick stand for what a user sees and taps on a real map.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private View mView;
    private OnCameraChangeListener mCameraListener;
    private OnMarkerClickListener mMarkerListener;
    private OnInfoWindowClickListener mInfoWindowListener;
    private OnMapLoadedCallback mLoadedCallback;

    private final View.OnLayoutChangeListener mLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            postMapLoaded();
        }
    };

    /** Called by SupportMapFragment with the view that the map fills. */
    void setView(View view) {
        mView = view;
        view.addOnLayoutChangeListener(mLayoutListener);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            // the largest zoom at which the bounds fit in the view less its padding
            float density = density();
            double width = Math.max(1, mView.getWidth() / density - 2 * update.padding);
            double height = Math.max(1, mView.getHeight() / density - 2 * update.padding);
            double spanX = Projection.worldX(update.bounds.northeast.longitude) - Projection.worldX(update.bounds.southwest.longitude);
            double spanY = Projection.worldY(update.bounds.southwest.latitude) - Projection.worldY(update.bounds.northeast.latitude);
            double zoom = Math.min(Math.log(width / 256 / Math.max(spanX, 1e-9)), Math.log(height / 256 / Math.max(spanY, 1e-9))) / Math.log(2);
            mCamera = new CameraPosition(update.bounds.getCenter(), (float) Math.min(21, Math.max(2, zoom)));
        } else {
            mCamera = new CameraPosition(update.target, update.zoom);
        }
        final CameraPosition position = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraListener != null) {
                    mCameraListener.onCameraChange(position);
                }
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        float density = density();
        return new Projection(mCamera.target, mCamera.zoom, mView.getWidth() / density, mView.getHeight() / density);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        return marker;
    }

    public void removeMarker(Marker marker) {
        mMarkers.remove(marker);
    }

    public void clear() {
        mMarkers.clear();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    /** A user's tap on a marker shown on the map. */
    public void performMarkerClick(Marker marker) {
        if (mMarkerListener != null && mMarkers.contains(marker)) {
            mMarkerListener.onMarkerClick(marker);
        }
    }

    /** A user's tap on the info window of a marker shown on the map. */
    public void performInfoWindowClick(Marker marker) {
        if (mInfoWindowListener != null && mMarkers.contains(marker)) {
            mInfoWindowListener.onInfoWindowClick(marker);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mInfoWindowListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
    }

    /** The callback runs once the map's view is laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mLoadedCallback = callback;
        postMapLoaded();
    }

    private void postMapLoaded() {
        if (mLoadedCallback == null || mView == null || mView.getWidth() == 0) {
            return;
        }
        final OnMapLoadedCallback callback = mLoadedCallback;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadedCallback == callback) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    private float density() {
        return mView.getResources().getDisplayMetrics().density;
    }
}
