/*
 * Calls HoundRequestInfoFactory.getDefault twice on the Robolectric application and turns each
 * result into a JSON tree with HoundMapper. UserID must match UserIdFactory, and RequestID must be
 * non-empty and differ between calls. TimeStamp, in seconds, must fall between clock readings
 * taken around the calls. No location field may appear, even though the shadow LocationManager
 * holds a last known GPS fix.
 */
package com.landarix.android.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.landarix.android.fd.UserIdFactory;
import com.landarix.core.HoundMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The default request info carries user id, a new request id and the time. */
@RunWith(RobolectricTestRunner.class)
public class HoundRequestInfoFactoryTest {

    @Test
    public void getDefaultFillsUserRequestIdAndTime() {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID is written to the shadow secure settings before any id is read.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The device knows where it is, but the manifest asks for no location permission, so
        // no place may reach the request info.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // Both bounds are truncated to whole seconds, so a TimeStamp taken in the same second as
        // either reading still passes the inclusive check.
        long before = System.currentTimeMillis() / 1000;
        ObjectNode first = HoundMapper.get().writeValueAsNode(HoundRequestInfoFactory.getDefault(app));
        ObjectNode second = HoundMapper.get().writeValueAsNode(HoundRequestInfoFactory.getDefault(app));
        long after = System.currentTimeMillis() / 1000;

        String userId = UserIdFactory.get(app);
        assertFalse(userId.isEmpty());
        assertEquals(userId, first.get("UserID").asText());
        assertEquals(userId, second.get("UserID").asText());
        assertFalse(first.get("RequestID").asText().isEmpty());
        // Two calls in a row must not share a RequestID, so a new one is made on each call.
        assertNotEquals(first.get("RequestID").asText(), second.get("RequestID").asText());
        long time = first.get("TimeStamp").asLong();
        assertTrue(time >= before && time <= after);
        // Only the Latitude and City keys are checked.
        assertFalse(first.has("Latitude") || first.has("City"));
    }
}
