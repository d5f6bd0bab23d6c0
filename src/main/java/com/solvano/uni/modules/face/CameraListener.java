/*
 * Camera.FaceDetectionListener plus callbacks for opening, preview frames, closing, errors and
 * orientation changes, so that one object can receive all of them.
 */
package com.solvano.uni.modules.face;

import android.hardware.Camera;

/**
 * description :拓展 Camera.FaceDetectionListener ，便于使用
 */
public interface CameraListener extends Camera.FaceDetectionListener {

    void onCameraOpened(Camera camera, int cameraId, int displayOrientation);

    void onPreview(byte[] data, Camera camera);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onCameraConfigurationChanged(int cameraID, int displayOrientation);

}
