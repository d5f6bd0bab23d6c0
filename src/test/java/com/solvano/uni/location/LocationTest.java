package com.solvano.uni.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import example.Host;

/**
 * Job 11: one AMap location handed to JS as {latitude, longitude}. The location SDK answers only its
 * first client in a process, so each case has a class (a process) of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    static Map<String, Object> location(double latitude, double longitude) {
        Map<String, Object> location = new HashMap<>();
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        return location;
    }

    @Test
    public void gpsFixReachesTheCallback() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.callJs("HgsModule", "getLocation", null);
        host.gpsFix(48.8584, 2.2945);
        assertEquals(location(48.8584, 2.2945), host.received.get(0));
    }
}
