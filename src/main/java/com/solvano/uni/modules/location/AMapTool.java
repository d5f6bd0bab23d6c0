/*
 * Requests a single high-accuracy location fix from the AMap location client and hands the result
 * to a caller-supplied listener, or to a listener that only logs it. Each getLocation call
 * destroys the client from the previous call and builds a new one with fresh options, so an
 * AMapTool instance holds one client at a time.
 */
package com.solvano.uni.modules.location;

import android.app.Activity;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/** 高德地图工具
 *  高德地图开发平台：https://lbs.amap.com/
 */
public class AMapTool {
    private final static String TAG = "高德地图-AMapTool";

    /** 高德地图定位客户端 */
    public AMapLocationClient mLocationClient = null;

    /** 默认的位置监听 */
    public AMapLocationListener defaultListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.i(TAG, "定位改变" + aMapLocation);
        }
    };

    /** 获取位置
     * @param context 上下文
     * */
    public void getLocation(Activity context, AMapLocationListener listener) {
        //初始化定位
        if (mLocationClient != null) {
            // The old client is destroyed before the field is overwritten, because once replaced
            // it can no longer be reached.
            mLocationClient.onDestroy();
        }
        // The application context is used so the client holds no reference to the calling
        // Activity.
        mLocationClient = new AMapLocationClient(context.getApplicationContext());
        // A null listener falls back to defaultListener, which only logs the fix.
        if (listener == null) {
            listener = defaultListener;
        }
        //设置定位回调监听
        mLocationClient.setLocationListener(listener);
        //初始化AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setNeedAddress(false);
        // Address lookup and the cached result are both off, so each call asks for a fresh fix.
        mLocationOption.setLocationCacheEnable(false);
        //只定位一次
        mLocationOption.setOnceLocation(true);
        //是否等待wifi刷新，默认为false.如果设置为true,会自动变为单次定位，持续定位时不要使用
        mLocationOption.setOnceLocationLatest(true);
        mLocationOption.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn);
        //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.stopLocation();
        //启动定位
        mLocationClient.startLocation();
    }
}
