package com.velronor.device;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * The device's last known place and the address of a place.
 */
public class LocationUtils {
    /** The address line of the place, or "" when it is not known. */
    public static String getAddress(Context context, double lat, double lng) {
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            return list == null || list.isEmpty() ? "" : list.get(0).getAddressLine(0);
        } catch (Exception e) {
            return "";
        }
    }

    /** {latitude, longitude} of the newest last-known fix, or null without one (or without the right). */
    public static double[] getLatLng(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime()))
                    best = l;
            }
        } catch (SecurityException e) {
            return null;
        }
        return best == null ? null : new double[]{best.getLatitude(), best.getLongitude()};
    }
}
