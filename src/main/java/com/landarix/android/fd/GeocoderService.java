/*
 * Reverse-geocodes coordinates on its own background HandlerThread and caches the newest address
 * for up to five minutes. fetchAddress queues a lookup on the worker; a non-empty result is posted
 * to the main looper, where lastAddress and its timestamp are written. getLastAddress returns that
 * address only while it is younger than the time-to-live. Lookups that fail or find nothing leave
 * the cache as it was.
 */
package com.landarix.android.fd;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.DateUtils;

import java.util.List;

class GeocoderService {

    private final static String LOG_TAG = GeocoderService.class.getSimpleName();
    private final static boolean LOG_DEBUG = false;

    /**
     * Five minutes, 300,000 ms, compared against SystemClock.elapsedRealtime() readings.
     */
    private static final long ADDRESS_TTL = 5 * DateUtils.MINUTE_IN_MILLIS;

    private static GeocoderService instance;

    /**
     * Synchronized so that concurrent first calls build one instance and one worker thread; only
     * the application context is kept.
     */
    public static synchronized GeocoderService getInstance(Context context) {
        if (instance == null) {
            instance = new GeocoderService(context);
        }
        return instance;
    }

    private final Handler uiHandler;

    private final HandlerThread hThread;

    private final Context context;
    private final Handler workerHandler;

    private Address lastAddress;
    private long lastAddressTimestamp;

    private GeocoderService(Context c) {
        uiHandler = new Handler(Looper.getMainLooper());
        lastAddress = null;
        // With lastAddress null, getLastAddress returns null whatever this timestamp is.
        lastAddressTimestamp = -1;
        context = c.getApplicationContext();
        hThread = new HandlerThread(LOG_TAG, Process.THREAD_PRIORITY_BACKGROUND);
        hThread.start();
        workerHandler = new Handler(hThread.getLooper());
    }

    public void fetchAddress(double latitude, double longitude) {
        workerHandler.post(new FetchRunnable(latitude, longitude));
    }

    public Address getLastAddress() {
        long now = SystemClock.elapsedRealtime();
        // Example: stored at 1,000,000 ms, read at 1,300,001 ms gives 300,001, which is over
        // 300,000, so the cached address is dropped and null is returned.
        if (now - lastAddressTimestamp > ADDRESS_TTL) {
            lastAddress = null;
        }
        return lastAddress;
    }

    private class FetchRunnable implements Runnable {
        private final double lat;
        private final double lon;

        public FetchRunnable(double latitude, double longitude) {
            lat = latitude;
            lon = longitude;
        }

        @Override
        public void run() {
            if (Geocoder.isPresent()) {
                try {
                    Geocoder geocoder = new Geocoder(context);
                    // With maxResults set to 1, at most one address is asked for.
                    final List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
                    if (addresses.size() > 0) {
                        // The cache is written on the main looper, so both fields change together
                        // on a single thread.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                lastAddress = addresses.get(0);
                                lastAddressTimestamp = SystemClock.elapsedRealtime();
                            }
                        });
                    }

                } catch (Exception e) {
                }
            }
        }
    }
}
