// Stand-in for Google Play services' fused location provider: hands the request on to the
// platform LocationManager (GPS, network and fused providers) of the client's context.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationApi";
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused"};

    /** A platform listener that forwards fixes to one app listener. */
    private static final class Forwarder implements android.location.LocationListener {
        final LocationListener target;

        Forwarder(LocationListener target) {
            this.target = target;
        }

        @Override
        public void onLocationChanged(Location location) {
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private final Map<GoogleApiClient, List<Forwarder>> mForwarders = new HashMap<GoogleApiClient, List<Forwarder>>();

    FusedLocationProviderApi() {
    }

    /**
     * Unlike the real API, the request's priority is ignored. Only its interval reaches the
     * platform, as the minimum time between fixes, with no minimum distance.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        LocationManager manager = locationManager(client);
        if (manager == null) {
            return;
        }
        Forwarder forwarder = new Forwarder(listener);
        try {
            // The newest last known fix of the three providers is delivered first.
            Location last = null;
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider)) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (last == null || fix.getTime() > last.getTime())) {
                        last = fix;
                    }
                }
            }
            for (String provider : PROVIDERS) {
                if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder, Looper.getMainLooper());
                }
            }
            List<Forwarder> list = mForwarders.get(client);
            if (list == null) {
                list = new ArrayList<Forwarder>();
                mForwarders.put(client, list);
            }
            list.add(forwarder);
            if (last != null) {
                final Location fix = last;
                final Forwarder registered = forwarder;
                final List<Forwarder> owner = list;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (owner.contains(registered)) {
                            listener.onLocationChanged(fix);
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            // A missing location permission is only logged here, while the real API throws
            // SecurityException to the caller.
            Log.w(TAG, "No location permission, no updates: " + e.getMessage());
            manager.removeUpdates(forwarder);
        }
    }

    /** Stops the updates of one listener, or of all listeners of the client when listener is null. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        List<Forwarder> list = mForwarders.get(client);
        if (list == null) {
            return;
        }
        LocationManager manager = locationManager(client);
        for (Iterator<Forwarder> it = list.iterator(); it.hasNext(); ) {
            Forwarder forwarder = it.next();
            if (listener == null || forwarder.target == listener) {
                if (manager != null) {
                    manager.removeUpdates(forwarder);
                }
                it.remove();
            }
        }
        if (list.isEmpty()) {
            mForwarders.remove(client);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        Context context = client.getContext();
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
