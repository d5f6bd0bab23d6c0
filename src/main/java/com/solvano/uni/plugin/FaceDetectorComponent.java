/*
 * A Weex UI component that shows a front-camera preview (camera id 1) and reports face detection
 * to the page as events. initComponentHostView returns a FaceSurfaceView and schedules init one
 * second later. init either asks for camera and phone-state permission, with the answer arriving
 * in onRequestPermissionsResult, or opens the camera through CameraHelper with this component as
 * the listener. onPreview keeps the latest NV21 frame in imageData. onFaceDetection turns that
 * frame into a Base64 JPEG for the onFace event, or fires onNoneFace. lastFireEventTime and
 * lastFaceCount are shared by both callbacks to throttle and repeat events.
 */
package com.solvano.uni.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.SurfaceView;
import android.widget.Toast;

import com.solvano.uni.modules.face.CameraHelper;
import com.solvano.uni.modules.face.CameraListener;
import com.solvano.uni.modules.face.FaceSurfaceView;
import com.solvano.uni.modules.face.ImageTool;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXVContainer;

import java.util.HashMap;
import java.util.Map;

public class FaceDetectorComponent extends WXComponent<SurfaceView> implements CameraListener {
    private static final String TAG = FaceDetectorComponent.class.getSimpleName();

    private CameraHelper cameraHelper;
    /**
     * 所需的所有权限信息
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Request code that onRequestPermissionsResult matches, so results of other permission
     * requests are ignored.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    private FaceSurfaceView previewView;
    /**
     * Overwritten by every preview frame and read by onFaceDetection, so the image sent with
     * onFace is whichever frame came last before detection ran.
     */
    private byte[] imageData;
    /**
     * Milliseconds from System.currentTimeMillis of the last detection that passed the throttle;
     * -1 means none has been handled yet.
     */
    private long lastFireEventTime = -1;
    /**
     * Face count of the last handled detection; -1 until the first one, and onPreview acts only
     * when it is 0.
     */
    private int lastFaceCount = -1;

    public FaceDetectorComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    protected SurfaceView initComponentHostView(Context context) {
        previewView = new FaceSurfaceView(this.getContext());

        // 延迟初始化
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 1000 ms after the host view is created, giving the view time to be measured
                // before initCamera reads its measured width and height.
                init();
            }
        }, 1000);

        return previewView;
    }

    private void init() {
        // 缺少权限时申请权限
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            // The camera is not started here; it starts from onRequestPermissionsResult once every
            // permission is granted.
            ActivityCompat.requestPermissions(getActivity(), NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            initCamera();
        }
    }

    private void initCamera() {
        // Preview size comes from the view's measured size and rotation from the current display
        // rotation; the helper reports frames and faces back to this component.
        cameraHelper = new CameraHelper.Builder()
                .previewViewSize(new Point(previewView.getMeasuredWidth(), previewView.getMeasuredHeight()))
                .rotation(getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .specificCameraId(1)
                .previewOn(previewView)
                .cameraListener(this)
                .build();
        cameraHelper.init();

        cameraHelper.start();
    }

    private Activity getActivity() {
        // Throws ClassCastException if the component's context is not an Activity.
        return (Activity) this.getContext();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            boolean isAllGranted = true;
            for (int grantResult : grantResults) {
                // For example, {GRANTED, DENIED} makes this false; an empty grantResults array
                // leaves it true, so the camera is still started.
                isAllGranted &= (grantResult == PackageManager.PERMISSION_GRANTED);
            }

            if (isAllGranted) {
                initCamera();
            } else {
                Toast.makeText(getContext(), "权限被拒绝", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * 检查权限
     *
     * @param neededPermissions 权限数组
     * @return true-权限已申请，false-权限未申请
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        // No permissions to check counts as all granted.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            // The non-short-circuit &= still checks every permission after one fails, giving the
            // same result as stopping early.
            allGranted &= ContextCompat.checkSelfPermission(getContext(), neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    @Override
    public void onPreview(byte[] nv21, Camera camera) {
        this.imageData = nv21;

        // Example: a zero-face detection at 10000 ms and a frame at 12001 ms fires onNoneFace;
        // this path does not update lastFireEventTime, so each later frame fires again until the
        // next detection.
        if (lastFaceCount == 0 && lastFireEventTime != -1 && (System.currentTimeMillis() - lastFireEventTime) > 2000) {
            fireEvent("onNoneFace");
        }
    }

    @Override
    public void onCameraClosed() {

    }

    @Override
    public void onCameraError(Exception e) {

    }

    @Override
    public void onCameraConfigurationChanged(int cameraID, int displayOrientation) {

    }

    @Override
    public void onCameraOpened(Camera camera, int cameraId, int displayOrientation) {

    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // Throttle: after a detection handled at 1000 ms, a call at 1400 ms is dropped and one at
        // 1500 ms is handled, since 500 is not below 500.
        if (lastFireEventTime != -1 && (System.currentTimeMillis() - lastFireEventTime) < 500) {
            return;
        }
        // Updated before the zero-face branch, so onNoneFace events also count for the throttle
        // and for the 2000 ms repeat in onPreview.
        lastFireEventTime = System.currentTimeMillis();
        lastFaceCount = faces.length;

        if (faces.length == 0) {
            fireEvent("onNoneFace");
            return;
        }

        // No preview frame has arrived yet, so the faces are counted but no event is fired.
        if (imageData == null || imageData.length <= 0) {
            return;
        }

        // The NV21 buffer has no size of its own; the camera's current preview size gives the
        // width and height for the JPEG conversion.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        String imageDataBase64 = getImageBase64(this.imageData, previewSize.width, previewSize.height);

        if (imageDataBase64 == null) {
            return;
        }

        // Payload sent to the page is {detail: {imageDataBase64, faceCount}}.
        Map<String, Object> data = new HashMap<>();
        data.put("imageDataBase64", imageDataBase64);
        data.put("faceCount", faces.length);

        Map<String, Object> m = new HashMap<>();
        m.put("detail", data);
        fireEvent("onFace", m);
    }

    private String getImageBase64(byte[] imageData, int width, int height) {
        byte[] jpeg = ImageTool.nv21ToJpeg(imageData, width, height);
        // NO_WRAP keeps the Base64 text on one line, without the line breaks the default flags
        // would add.
        return Base64.encodeToString(jpeg, Base64.NO_WRAP);
    }
}
