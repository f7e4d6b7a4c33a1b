// Stand-in for Google Play services' fused location: it hands on to the platform LocationManager's
// GPS provider, so whatever feeds that manager (a GPS device, the start's track, a test) reaches the
// listeners.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> mListeners =
                new HashMap<LocationListener, android.location.LocationListener>();
        private final Map<LocationListener, GoogleApiClient> mClients = new HashMap<LocationListener, GoogleApiClient>();

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public Location getLastLocation(GoogleApiClient client) {
            // Only the GPS provider's last fix is read, where fused location in the SDK draws on
            // several sources.
            return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            mListeners.put(listener, platformListener);
            mClients.put(listener, client);
            // Priority and fastest interval are dropped; only the interval reaches the platform,
            // with no minimum distance.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                    platformListener, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener platformListener = mListeners.remove(listener);
            mClients.remove(listener);
            if (platformListener != null) {
                manager(client).removeUpdates(platformListener);
            }
        }

        /** A disconnected client's updates stop. */
        public void disconnected(GoogleApiClient client) {
            for (LocationListener listener : new ArrayList<LocationListener>(mClients.keySet())) {
                if (mClients.get(listener) == client) {
                    removeLocationUpdates(client, listener);
                }
            }
        }
    }
}
