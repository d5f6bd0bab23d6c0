/*
 * Runs a group video call screen. On creation it registers itself for call events, starts a local
 * camera preview in a grid, reads the channel and peer id from the launching intent, and joins the
 * channel once audio, camera and storage permissions are all held. Engine callbacks are posted to
 * the UI thread, where remote users' surface views are added to or removed from a uid-keyed map
 * and the grid is rebuilt from that map. Engine and config access goes through a lazily created
 * AGApplication held by this activity. Leaving stops the preview, unregisters the listener, clears
 * the map and finishes.
 */
package com.solvano.uni.modules.videochat.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvano.uni.modules.videochat.bean.VideoChatParam;
import com.solvano.uni.mqtt.R;
import com.solvano.uni.utils.ActivityUtils;
import com.solvano.uni.utils.AudioUtils;
import com.solvano.uni.utils.MsgHistory;
import com.solvano.uni.utils.ServerApi;

import io.agora.openvcall.AGApplication;
import io.agora.openvcall.DuringCallEventHandler;
import io.agora.openvcall.EventType;
import io.agora.openvcall.model.EngineConfig;
import io.agora.openvcall.ui.layout.GridVideoViewContainer;
import io.agora.propeller.UserMap;
import io.agora.propeller.VideoInfoData;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.models.UserInfo;
import io.agora.rtc.video.VideoCanvas;

import java.util.Arrays;
import java.util.HashMap;

public class VideoChatGroupActivity extends Activity implements DuringCallEventHandler,
        ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Values for mLayoutType; volume, audio-mute and stats updates reach the grid only while it
     * equals LAYOUT_TYPE_DEFAULT.
     */
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;
    private static final String TAG = VideoChatGroupActivity.class.getSimpleName();
    /**
     * Message codes for the handler below: JOIN joins the channel, LEAVE and NETWORK_WAKE tear the
     * call down and finish, and PERMISSION only shows a toast.
     */
    public static final int JOIN = 1;
    public static final int LEAVE = 2;
    public static final int NETWORK_WAKE = 3;
    public static final int PERMISSION = 4;

    /**
     * Maps uid to its render surface: key 0 is the local preview, and remote uids are added on
     * their first decoded frame and removed when they go offline; every grid rebuild reads this
     * map.
     */
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();
    public int mLayoutType = LAYOUT_TYPE_DEFAULT;
    /**
     * 记录声音和视频是否静音
     */
    private volatile boolean mVideoMuted = false;
    /**
     * Flipped by the voice button and passed straight to muteLocalAudioStream.
     */
    private volatile boolean mAudioMuted = false;
    /**
     * 记录音频路由
     */
    private volatile int mAudioRouting = -1; // Default
    /**
     * Kept in step with the device orientation and passed to every grid initialisation.
     */
    private boolean mIsLandscape = false;
    private GridVideoViewContainer mGridVideoViewContainer;
    /**
     * Set in onCreate from the intent parameter; joinChannel and the server join/leave calls rely
     * on them.
     */
    String channel;
    String userId;
    //设置UI刷新handler
    private final Handler handler = new Handler() {
        // Messages are queued, so the JOIN sent from onCreate is handled only after onCreate
        // returns.
        public void handleMessage(Message msg) {
            if (msg.what == JOIN) {
                joinChannel(channel, userId);
                Toast.makeText(getApplicationContext(), "加入频道成功", Toast.LENGTH_SHORT).show();
            } else if (msg.what == LEAVE) {
                Toast.makeText(getApplicationContext(), "对方已离开当前频道", Toast.LENGTH_SHORT).show();
                deInitUIandEvent();
            } else if (msg.what == NETWORK_WAKE) {
                Toast.makeText(getApplicationContext(), "对方网络差，请稍后重试", Toast.LENGTH_SHORT).show();
                deInitUIandEvent();
            } else if (msg.what == PERMISSION) {
                Toast.makeText(getApplicationContext(), "请同意权限", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕长亮
        ActivityUtils.keepScreenOn(getWindow());
        //去掉标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above has to come before this call, since Android rejects window
        // features once content has been set.
        setContentView(R.layout.activity_video_chat_group);

        // Runs before the extras are read; its first engine access creates the engine and starts
        // the local preview.
        initUIandEvent();

        //获取传递参数
        Bundle bundle = getIntent().getExtras();
        // A missing extras bundle or missing VideoChatParam under its simple class name ends in a
        // NullPointerException here.
        VideoChatParam param = (VideoChatParam) bundle.getSerializable(VideoChatParam.class.getSimpleName());
        //初始化通讯参数
        channel = param.getChannel();
        userId = param.getToId();
        MsgHistory.addHistoryMsgId(param.getMsgId());
        //权限校验
        if (this.checkSelfPermissions()) {
            handler.sendEmptyMessage(JOIN);
        } else {
            handler.sendEmptyMessage(PERMISSION);
        }
    }

    protected void initUIandEvent() {
        //向RtcEngine注册回调接口
        addEventHandler(this);
        mGridVideoViewContainer = findViewById(R.id.grid_video_view_container);
        //获取本地图像并预览
        SurfaceView surface = RtcEngine.CreateRendererView(this);
        preview(true, surface, 0);
        // The local surface stays below the media overlay, while remote surfaces are set on top so
        // they draw over it.
        surface.setZOrderOnTop(false);
        surface.setZOrderMediaOverlay(false);
        mUidsList.put(0, surface); // get first surface view

        // Uid 0 is passed as the primary uid so the local preview fills the grid until a remote
        // user appears.
        mGridVideoViewContainer.initViewContainer(this, 0, mUidsList, mIsLandscape); // first is now full view
    }

    public void onSwitchCameraClicked(View view) {
        rtcEngine().switchCamera();
    }

    protected void deInitUIandEvent() {
        //断开连接
        doLeaveChannel();
        //取消回调接口
        removeEventHandler(this);

        mUidsList.clear();

        //结束当前页面
        finish();
    }

    private void doLeaveChannel() {
        // The stored channel is read here before leaveChannel sets it to null.
        leaveChannel(config().mChannel);
        preview(false, null, 0);
    }

    public void onHangupClicked(View view) {
        //通知服务器
        ServerApi.leaveAsync(userId, channel);
        deInitUIandEvent();
    }

    /**
     * Sends a status of 1 to hide or 0 to show; in the small layout the update is sent only when
     * the target is the grid's first item.
     */
    private void doHideTargetView(int targetUid, boolean hide) {
        HashMap<Integer, Integer> status = new HashMap<>();
        status.put(targetUid, hide ? 1 : 0);
        if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
            mGridVideoViewContainer.notifyUiChanged(mUidsList, targetUid, status, null);
        } else if (mLayoutType == LAYOUT_TYPE_SMALL && mGridVideoViewContainer.getItem(0).mUid == targetUid) {
            mGridVideoViewContainer.notifyUiChanged(mUidsList, targetUid, status, null);
        }
    }

    public void onVoiceMuteClicked(View view) {
        Log.i("video", "onVoiceMuteClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);
        // The map holds at least the local preview once initUIandEvent has run, so this guard only
        // matters after teardown.
        if (mUidsList.size() == 0) {
            return;
        }

        // The assignment flips the flag and passes the new value, e.g. false becomes true, so
        // audio is muted and the btn_mute icon is shown.
        rtcEngine().muteLocalAudioStream(mAudioMuted = !mAudioMuted);

        ImageView iv = (ImageView) view;
        iv.setImageResource(mAudioMuted ? R.drawable.btn_mute : R.drawable.btn_unmute);
    }

    // rtc sdk
    @Override
    public void onUserJoined(int uid) {
        // Masking with 0xFFFFFFFFL logs the uid as an unsigned 32-bit value, e.g. -1 prints as
        // 4294967295.
        Log.d("video", "onUserJoined " + (uid & 0xFFFFFFFFL));
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        Log.d("video", "onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);

        // A joined user only gets a tile once its first video frame is decoded; onUserJoined just
        // logs.
        doRenderRemoteUi(uid);
    }

    @Override
    public void onUserOffline(final int uid, int reason) {
        Log.d("video", "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);

        doRemoveRemoteUi(uid);
    }

    private void doRenderRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Repeated decode callbacks for the same uid leave the existing surface in place.
                if (mUidsList.containsKey(uid)) {
                    return;
                }
                //获取远程图像显示到界面
                SurfaceView surface = RtcEngine.CreateRendererView(getApplicationContext());
                mUidsList.put(uid, surface);
                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);
                // Binds the engine's output for this uid to the new surface in hidden render mode.
                rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                switchToDefaultVideoView();
            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.d("video", "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
    }

    @Override
    public void onExtraCallback(final EventType type, final Object... data) {
        // The handler touches views and toasts, so it is run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doHandleExtraCallback(type, data);
            }
        });
    }


    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        // we use userAccount not uid
        UserMap.putUid(uid, userInfo.userAccount);
    }

    private void doHandleExtraCallback(EventType type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case EVENT_TYPE_ON_USER_VIDEO_MUTED:
                // For this event data is [uid as Integer, muted as boolean].
                peerUid = (Integer) data[0];
                muted = (boolean) data[1];

                doHideTargetView(peerUid, muted);

                break;

            case EVENT_TYPE_ON_SPEAKER_STATS:
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // A report containing only the local speaker (uid 0) changes nothing; in mixed
                // reports the loop drops uid 0, e.g. entries {0,60} and {123,80} give volumes
                // {123=80}.
                if (infos.length == 1 && infos[0].uid == 0) { // local guy, ignore it
                    break;
                }

                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> volumes = new HashMap<>();
                    for (IRtcEngineEventHandler.AudioVolumeInfo each : infos) {
                        int uid = each.uid;
                        int volume = each.volume;
                        if (uid != 0) {
                            volumes.put(uid, volume);
                        }
                    }

                    // Only volumes are sent; the status argument is null.
                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, null, volumes);
                }
                break;

            case EVENT_TYPE_ON_APP_ERROR:
                int subType = (int) data[0];
                // 3: connection error
                if (subType == 3) {
                    Toast.makeText(this, getString(R.string.msg_connection_error), Toast.LENGTH_LONG).show();
                }
                break;
            case EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED:
                // data[0] carries the new audio routing value.
                notifyHeadsetPlugged((int) data[0]);
                break;
            case EVENT_TYPE_ON_USER_AUDIO_MUTED:
                int uid = (int) data[0];
                muted = (boolean) data[1];
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> status = new HashMap<>();
                    // 2: audio muted, 0: default status
                    status.put(uid, muted ? 2 : 0);

                    // Status code 2 marks muted audio, and 0 restores the default indicator.
                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, status, null);
                }
                break;
            case EVENT_TYPE_ON_USER_VIDEO_STATS:
                IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    // The remote entry uses the received stats; the local uid then gets fixed
                    // figures of 640 by 480, zero delay, 24 fps and zero bitrate on each stats
                    // event.
                    mGridVideoViewContainer.addVideoInfo(stats.uid, new VideoInfoData(stats.width, stats.height, stats.delay, stats.rendererOutputFrameRate, stats.receivedBitrate));
                    uid = config().mUid;
                    mGridVideoViewContainer.addVideoInfo(uid, new VideoInfoData(640, 480, 0, 24, 0));
                }
                break;
        }
    }

    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null result means the uid never had a surface, so the grid is left as it is.
                if (mUidsList.remove(uid) == null) {
                    return;
                }
                switchToDefaultVideoView();
            }
        });
    }

    private void switchToDefaultVideoView() {
        //面板初始化
        mGridVideoViewContainer.initViewContainer(this, config().mUid, mUidsList, mIsLandscape);
        mLayoutType = LAYOUT_TYPE_DEFAULT;
        boolean setRemoteUserPriorityFlag = false;
        int sizeLimit = mUidsList.size();
        // Only the first five grid items get a priority; further users keep whatever priority they
        // had.
        if (sizeLimit > 5) {
            sizeLimit = 5;
        }

        for (int i = 0; i < sizeLimit; i++) {
            int uid = mGridVideoViewContainer.getItem(i).mUid;
            // The first remote item found gets priority 50 and each later one gets 100; the local
            // uid is skipped.
            if (config().mUid != uid) {
                if (!setRemoteUserPriorityFlag) {
                    setRemoteUserPriorityFlag = true;
                    rtcEngine().setRemoteUserPriority(uid, 50);
                    Log.d("video", "setRemoteUserPriority USER_PRIORITY_HIGH " + mUidsList.size() + " " + (uid & 0XFFFFFFFFL));
                } else {
                    rtcEngine().setRemoteUserPriority(uid, 100);
                    Log.d("video", "setRemoteUserPriority USER_PRIORITY_NORANL " + mUidsList.size() + " " + (uid & 0XFFFFFFFFL));
                }
            }
        }
    }

    public void notifyHeadsetPlugged(final int routing) {
        Log.i("video", "notifyHeadsetPlugged " + routing + " " + mVideoMuted);
        mAudioRouting = routing;

        final ImageView iv_speak = findViewById(R.id.switch_speaker_id);
        // Only routing value 3 selects the speaker-on icon; every other value shows the off icon.
        if (mAudioRouting == 3) {
            iv_speak.setImageResource(R.drawable.btn_speaker);
        } else {
            iv_speak.setImageResource(R.drawable.btn_speaker_off);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Rebuilding redistributes the surfaces for the new orientation.
        switchToDefaultVideoView();
    }

    private boolean checkSelfPermissions() {
        // Short-circuits at the first missing permission, which is requested with code 2, 3 or 4;
        // the remaining checks resume in onRequestPermissionsResult under that code.
        return checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2)
                && checkSelfPermission(Manifest.permission.CAMERA, 3)
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4);
    }

    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.d("video", "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous, so false here means pending rather than denied.
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        }
        if (Manifest.permission.CAMERA.equals(permission)) {
            Log.i("video", "已授权摄像头");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown also runs here when the screen is destroyed without hangup, after which the
        // hangup sound plays.
        deInitUIandEvent();

        //结束的时候播放声音
        AudioUtils.playHangup(this);
    }

    AGApplication agApplication = null;

    /**
     * Created on first use with this activity as context, so the first engine access
     * (addEventHandler in initUIandEvent) also creates the engine.
     */
    protected AGApplication application() {
        if (agApplication == null) {
            agApplication = new AGApplication();
            agApplication.createRtcEngine(this);
        }
        return agApplication;
    }

    protected RtcEngine rtcEngine() {
        return application().rtcEngine();
    }

    protected EngineConfig config() {
        return application().config();
    }

    protected void addEventHandler(DuringCallEventHandler handler) {
        application().addEventHandler(handler);
    }

    protected void removeEventHandler(DuringCallEventHandler handler) {
        application().removeEventHandler(handler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d("video", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
        // These request codes must match the ones passed in checkSelfPermissions. A denial at any
        // step finishes the activity. JOIN is sent once the last missing permission is granted.
        switch (requestCode) {
            // If the camera or storage permission is still missing, the check requests it and this
            // case ends without JOIN; case 3 or 4 continues the chain.
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.CAMERA, 3)
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                        handler.sendEmptyMessage(JOIN);
                    }
                } else {
                    finish();
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                        Log.i("video", "已授权");
                        handler.sendEmptyMessage(JOIN);
                    }
                } else {
                    finish();
                }
                break;
            case 4:
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                } else {
                    handler.sendEmptyMessage(JOIN);
                }
                break;
        }
    }

    /**
     * Starting binds the given surface to the local canvas before the preview begins; stopping
     * ignores the view and uid.
     */
    protected void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            rtcEngine().setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            rtcEngine().startPreview();
        } else {
            rtcEngine().stopPreview();
        }
    }

    public final void joinChannel(String channelName, String optionalInfo) {
        String accessToken = getString(R.string.agora_access_token);

        // An empty token or the placeholder text in the string resource both count as not
        // configured.
        if (TextUtils.equals(accessToken, "") || TextUtils.equals(accessToken, "<#YOUR ACCESS TOKEN#>")) {
            accessToken = null;
        }

        // use null when the access token is not configured
        rtcEngine().joinChannelWithUserAccount(accessToken, channelName, optionalInfo);

        Log.i("video", "加入频道{}" + optionalInfo);

        // Stored so doLeaveChannel can later pass the current channel to leaveChannel.
        config().mChannel = channelName;

        // Maps the local uid from config to the account string used for the join.
        UserMap.putUid(config().mUid, optionalInfo);

        //通知服务器参加频道
        ServerApi.joinAsync(userId, channelName);
    }

    public final void leaveChannel(String channelName) {
        Log.d("video", "leaveChannel " + channelName);
        // The channel is cleared before leaving, then the config is reset and all uid-to-account
        // mappings are dropped, so nothing from this call carries into the next.
        config().mChannel = null;
        rtcEngine().leaveChannel();
        config().reset();

        UserMap.clear();
    }
}
