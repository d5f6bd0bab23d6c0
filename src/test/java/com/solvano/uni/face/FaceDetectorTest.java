/*
 * Drives the face-detector component through Host: the component is created and 1200 ms pass, then
 * camera frames and face detections are fed in and the events it sends are checked. The cases
 * cover the JPEG that is sent with a face count, the 500 ms drop window, no-face reports and a
 * denied camera permission.
 */
package com.solvano.uni.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import example.Host;
import example.ShadowYuvImageJpeg;

/** Job 12: the face detector component on the front camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowYuvImageJpeg.class)
public class FaceDetectorTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host(System.out);
    }

    private void showComponent() throws Exception {
        host.createComponent("face-detector", "face");
        host.elapse(1200);
    }

    @Test
    public void aFaceSendsTheLastFrameAsJpegWithTheCount() throws Exception {
        showComponent();
        // The component is expected to open camera id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        host.cameraFrame(0, 0);
        host.cameraFaces(2);
        assertEquals(Arrays.asList("onFace"), host.events);
        Map<?, ?> detail = (Map<?, ?>) host.lastEventData.get("detail");
        assertEquals(2, detail.get("faceCount"));
        // The frame fed as (0, 0) must come back as a 320x240 JPEG, and the (640, 480) frame below
        // as 500x375.
        assertEquals("320x240", Host.jpegSize((String) detail.get("imageDataBase64")));

        // Waits past the 500 ms window so the second detection is not dropped.
        Thread.sleep(600);
        host.cameraFrame(640, 480);
        host.cameraFaces(1);
        detail = (Map<?, ?>) host.lastEventData.get("detail");
        assertEquals("500x375", Host.jpegSize((String) detail.get("imageDataBase64")));
    }

    @Test
    public void noFrameSendsNothingAndDetectionsWithin500msAreDropped() throws Exception {
        showComponent();
        // A detection before any frame sends nothing, and the detection right after the frame
        // falls inside the 500 ms window.
        host.cameraFaces(1);
        host.cameraFrame(0, 0);
        host.cameraFaces(0);
        assertTrue(host.events.isEmpty());
        Thread.sleep(600);
        host.cameraFaces(0);
        assertEquals(Arrays.asList("onNoneFace"), host.events);
    }

    @Test
    public void framesMoreThan2sAfterNoFaceSendNoneFace() throws Exception {
        showComponent();
        host.cameraFaces(0);
        host.cameraFrame(0, 0);
        Thread.sleep(2100);
        host.cameraFrame(0, 0);
        // Three inputs produce two events; the test name ties the second event to the frame fed
        // after more than 2 s.
        assertEquals(Arrays.asList("onNoneFace", "onNoneFace"), host.events);
    }

    @Test
    public void aDeniedPermissionShowsAToastAndOpensNoCamera() throws Exception {
        host.denied.add(Manifest.permission.CAMERA);
        showComponent();
        assertTrue(ShadowToast.showedToast("权限被拒绝"));
        assertNull(host.camera());
    }
}
