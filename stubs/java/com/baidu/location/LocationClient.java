// Stand-in for the Baidu location SDK class LocationClient: fixes from LocationManager, address from Geocoder.
package com.baidu.location;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocationClient {
    private static final List<String> PROVIDERS = Arrays.asList(
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, "fused");

    private final LocationManager locationManager;
    private final Geocoder geocoder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            post(location);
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
    };

    public LocationClient(Context context) {
        Context app = context.getApplicationContext();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        geocoder = new Geocoder(app);
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    /** Delivers the newest fix already known, then every update, until stop(). */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        long minTime = option.scanSpan >= 1000 ? option.scanSpan : 0;
        try {
            Location last = null;
            for (String provider : locationManager.getAllProviders()) {
                if (!PROVIDERS.contains(provider)) {
                    continue;
                }
                Location l = locationManager.getLastKnownLocation(provider);
                if (l != null && (last == null || l.getTime() > last.getTime())) {
                    last = l;
                }
                locationManager.requestLocationUpdates(provider, minTime, 0, updates, Looper.getMainLooper());
            }
            if (last != null) {
                post(last);
            }
        } catch (SecurityException e) {
            // No location permission: no fix.
        }
    }

    public void stop() {
        started = false;
        locationManager.removeUpdates(updates);
    }

    private void post(final Location location) {
        handler.post(() -> deliver(location));
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        String addrStr = null, province = null, city = null;
        List<Poi> pois = new ArrayList<>();
        if (option.isNeedAddress || option.isNeedLocationPoiList) {
            List<android.location.Address> found = null;
            try {
                found = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                // No geocoder service: the fix comes without an address.
            }
            if (found != null && !found.isEmpty()) {
                android.location.Address a = found.get(0);
                if (option.isNeedAddress) {
                    addrStr = a.getAddressLine(0);
                    province = a.getAdminArea();
                    city = a.getLocality();
                }
                String name = a.getFeatureName() != null ? a.getFeatureName() : a.getThoroughfare();
                if (option.isNeedLocationPoiList && name != null) {
                    pois.add(new Poi(name));
                }
            }
        }
        // Only the GPS or network type is ever reported. A failure, such as a missing permission,
        // delivers nothing, whereas the Baidu client reports failures through error location
        // types.
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        // Platform coordinates pass through unconverted, whereas the Baidu client returns them in
        // the coordinate type chosen on its option.
        BDLocation bd = new BDLocation(type, location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), addrStr, new Address(province, city), pois);
        if (option.scanSpan < 1000) {
            stop();
        }
        for (BDLocationListener l : new ArrayList<>(listeners)) {
            l.onReceiveLocation(bd);
        }
    }
}
