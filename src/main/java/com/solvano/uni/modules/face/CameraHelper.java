/*
 * Opens one camera, previews it on a SurfaceView and hands each preview frame and face-detection
 * result to a CameraListener. A Builder gathers the settings, and init ties start and stop to the
 * surface's creation and destruction. start picks the camera id, derives the display orientation
 * from it and chooses the preview size whose aspect ratio is closest to the view's. It then starts
 * the preview, plus face detection where the hardware supports it. start and stop are synchronized
 * and use mCamera as the open flag, so repeated calls do nothing.
 */
package com.solvano.uni.modules.face;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * description :相机辅助类，打开指定相机，预览到 SurfaceView，并把预览帧和人脸检测结果交给 CameraListener
 */
public class CameraHelper implements Camera.PreviewCallback {
    private Camera mCamera;
    /**
     * Must be set before getCameraOri runs, because that method reads the camera info for this id.
     */
    private int mCameraId;
    private final Point previewViewSize;
    private final int rotation;
    /**
     * Null means no id was chosen, and start then falls back to camera 0.
     */
    private final Integer specificCameraId;
    private final SurfaceView previewView;
    private final CameraListener cameraListener;

    /**
     * Nothing is checked here; previewView and cameraListener are later used without null checks,
     * so both must be set on the Builder.
     */
    private CameraHelper(Builder builder) {
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        specificCameraId = builder.specificCameraId;
        previewView = builder.previewView;
        cameraListener = builder.cameraListener;
    }

    /** 预览面可用时开始预览，销毁时释放相机 */
    public void init() {
        previewView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                start();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stop();
            }
        });
    }

    /** 打开相机并开始预览和人脸检测 */
    public synchronized void start() {
        if (mCamera != null) {
            return;
        }
        try {
            // An id that is out of range also falls back: asking for camera 1 on a one-camera
            // device opens camera 0.
            mCameraId = specificCameraId != null && specificCameraId < Camera.getNumberOfCameras() ? specificCameraId : 0;
            mCamera = Camera.open(mCameraId);
            int displayOrientation = getCameraOri(rotation);
            mCamera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = mCamera.getParameters();
            // At 90 or 270 degrees the preview is turned a quarter, so the view's sides are
            // swapped when ratios are compared.
            Camera.Size bestSize = getBestSupportedSize(parameters, displayOrientation % 180 != 0);
            if (bestSize != null) {
                parameters.setPreviewSize(bestSize.width, bestSize.height);
                mCamera.setParameters(parameters);
            }
            mCamera.setPreviewDisplay(previewView.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.setFaceDetectionListener(cameraListener);
            mCamera.startPreview();
            // Parameters are read again after startPreview; face detection starts only when at
            // least one face can be detected, so cameras without it still preview.
            if (mCamera.getParameters().getMaxNumDetectedFaces() > 0) {
                mCamera.startFaceDetection();
            }
            cameraListener.onCameraOpened(mCamera, mCameraId, displayOrientation);
        } catch (Exception e) {
            // A camera that opened before the failure is released, and onCameraClosed fires before
            // the error; if open itself failed, stop does nothing.
            stop();
            cameraListener.onCameraError(e);
        }
    }

    /** 停止预览并释放相机 */
    public synchronized void stop() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before release so no frame reaches the listener during teardown.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        cameraListener.onCameraClosed();
    }

    /** 与预览控件宽高比最接近的预览尺寸，控件尚无尺寸时为 null */
    private Camera.Size getBestSupportedSize(Camera.Parameters parameters, boolean rotated) {
        if (previewViewSize == null || previewViewSize.x <= 0 || previewViewSize.y <= 0
                || parameters.getSupportedPreviewSizes() == null) {
            return null;
        }
        // For example, a rotated 1080x1920 view gives 1.78, so 1920x1080 (1.78) beats 640x480
        // (1.33).
        float viewRatio = rotated ? (float) previewViewSize.y / previewViewSize.x : (float) previewViewSize.x / previewViewSize.y;
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || Math.abs((float) size.width / size.height - viewRatio)
                    < Math.abs((float) best.width / best.height - viewRatio)) {
                best = size;
            }
        }
        return best;
    }

    /** 由屏幕方向算出预览方向 */
    private int getCameraOri(int rotation) {
        int degrees = rotation * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror: orientation 270 at rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public void onPreviewFrame(byte[] nv21, Camera camera) {
        cameraListener.onPreview(nv21, camera);
    }

    /**
     * Each setter returns the builder for chaining; rotation defaults to 0 and every other unset
     * field stays null.
     */
    public static final class Builder {
        private Point previewViewSize;
        private int rotation;
        private Integer specificCameraId;
        private SurfaceView previewView;
        private CameraListener cameraListener;

        public Builder previewViewSize(Point previewViewSize) {
            this.previewViewSize = previewViewSize;
            return this;
        }

        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder specificCameraId(int specificCameraId) {
            this.specificCameraId = specificCameraId;
            return this;
        }

        public Builder previewOn(SurfaceView previewView) {
            this.previewView = previewView;
            return this;
        }

        public Builder cameraListener(CameraListener cameraListener) {
            this.cameraListener = cameraListener;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }
}
