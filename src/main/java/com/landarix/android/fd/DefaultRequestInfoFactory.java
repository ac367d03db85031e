package com.landarix.android.fd;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.landarix.android.sdk.util.Exposed;
import com.landarix.core.model.sdk.HoundRequestInfo;

import java.util.TimeZone;
import java.util.UUID;

/**
 * The request info factory that {@link Houndify} uses unless another is set. Each request info
 * gets the user id, a new request id, the time and, when the device's location is known, the
 * place.
 */
@Exposed
public class DefaultRequestInfoFactory implements Houndify.RequestInfoFactory {

    private final Context context;

    public DefaultRequestInfoFactory(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public HoundRequestInfo create() {
        HoundRequestInfo requestInfo = new HoundRequestInfo();
        requestInfo.setUserId(UserIdFactory.get(context));
        requestInfo.setRequestId(UUID.randomUUID().toString());
        requestInfo.setTimeStamp(System.currentTimeMillis() / 1000);
        requestInfo.setTimeZone(TimeZone.getDefault().getID());

        GeocoderService geocoderService = GeocoderService.getInstance(context);
        Location location = getLastKnownLocation();
        if (location != null) {
            requestInfo.setLatitude(location.getLatitude());
            requestInfo.setLongitude(location.getLongitude());
            if (location.hasAccuracy()) {
                requestInfo.setPositionHorizontalAccuracy(location.getAccuracy());
            }
            // The address is looked up in the background, so it reaches the requests made after
            // it arrives, until GeocoderService lets it expire.
            if (geocoderService.getLastAddress() == null) {
                geocoderService.fetchAddress(location.getLatitude(), location.getLongitude());
            }
        }

        Address address = geocoderService.getLastAddress();
        if (address != null) {
            requestInfo.setStreet(address.getThoroughfare());
            requestInfo.setCity(address.getLocality());
            requestInfo.setState(address.getAdminArea());
            requestInfo.setCountry(address.getCountryName());
        }
        return requestInfo;
    }

    /**
     * The newest location any enabled provider has, or null when there is none or the app may not
     * read the location.
     */
    private Location getLastKnownLocation() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            // Only the providers this app may read are listed.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
