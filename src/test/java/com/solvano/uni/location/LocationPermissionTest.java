/*
 * With no location permission granted, getLocation is still expected to call JS back, with
 * latitude 0 and longitude 0.
 */
package com.solvano.uni.location;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import example.Host;

/** Job 11 without the location permissions (a process of its own: see LocationTest). */
@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    @Test
    public void withoutPermissionTheErrorLocationStillReachesTheCallback() throws Exception {
        host.callJs("HgsModule", "getLocation", null);
        // Advances 1000 ms at a time, at most 30 times, and stops as soon as anything arrives; if
        // nothing does, get(0) fails the test.
        for (int i = 0; i < 30 && host.received.isEmpty(); i++) {
            host.elapse(1000);
        }
        assertEquals(LocationTest.location(0, 0), host.received.get(0));
    }
}
