/*
 * Runs a multi-party video call on an Agora RtcEngine and lays each participant's video out in a
 * grid. onCreate shows the local camera preview, reads the channel and peer id from the intent's
 * VideoChatParam, then walks a chain of runtime permission requests. Only when all three
 * permissions are granted does a JOIN message reach the handler and join the channel. Engine
 * callbacks arrive through DuringCallEventHandler and are moved onto the UI thread, where they add
 * or drop SurfaceViews in mUidsList and rebuild the grid. Hanging up, a LEAVE or NETWORK_WAKE
 * message, or destruction all tear down through deInitUIandEvent, which leaves the channel and
 * finishes.
 */
package com.solvano.union.uniplugin_hgs.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.solvano.union.uniplugin_hgs.R;
import com.solvano.union.uniplugin_hgs.bean.VideoChatParam;
import com.solvano.union.uniplugin_hgs.utils.ActivityUtils;
import com.solvano.union.uniplugin_hgs.utils.AudioUtils;
import com.solvano.union.uniplugin_hgs.utils.MsgHistory;
import com.solvano.union.uniplugin_hgs.utils.ServerApi;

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

/**
 * 视频聊天
 */
public class VideoChatGroupActivity extends Activity implements DuringCallEventHandler, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "VideoChatGroupActivity";
    /**
     * Maps each uid to its rendering SurfaceView. Key 0 holds the local preview; remote uids are
     * added on their first decoded frame and removed when they go offline. The map is both the
     * grid's data source and the duplicate guard in doRenderRemoteUi.
     */
    private final HashMap<Integer, SurfaceView> mUidsList = new HashMap<>();
    /**
     * Checked before each grid update; switchToDefaultVideoView resets it to LAYOUT_TYPE_DEFAULT.
     */
    public int mLayoutType = LAYOUT_TYPE_DEFAULT;
    public static final int LAYOUT_TYPE_DEFAULT = 0;
    public static final int LAYOUT_TYPE_SMALL = 1;

    private GridVideoViewContainer mGridVideoViewContainer;

    private volatile boolean mVideoMuted = false;
    private volatile boolean mAudioMuted = false;
    private volatile int mAudioRouting = -1;//-1默认值一个无意义的值
    private boolean mIsLandscape = false;
    public static final int JOIN = 1; //加入频道
    public static final int LEAVE = 2;//离开频道
    public static final int NETWORK_WAKE = 3; //网络不稳定
    public static final int PERMISSION = 4; //请求权限
    /**
     * Channel name and peer id copied from the VideoChatParam in onCreate. Both are used when
     * joining and in the server join and leave notifications.
     */
    String channel;
    String userId;
    /**
     * Messages are queued rather than handled inline, so a JOIN sent from onCreate runs only after
     * onCreate returns and the grid is set up. LEAVE and NETWORK_WAKE both show a toast and then
     * tear the call down, which finishes the activity. PERMISSION only informs the user while the
     * system dialog is pending.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == JOIN) {
                //加入频道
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
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.keepScreenOn(getWindow());
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_chat_group);

        // Runs before the intent is read, so the local preview starts and the engine is created
        // even when the permission check fails.
        initUIandEvent();

        Bundle bundle = getIntent().getExtras();
        // Precondition: the extras must carry a VideoChatParam under its simple class name;
        // otherwise this line or the next throws.
        VideoChatParam param = (VideoChatParam) bundle.getSerializable(VideoChatParam.class.getSimpleName());
        channel = param.getChannel();
        userId = param.getToId();
        MsgHistory.addHistoryMsgId(param.getMsgId());

        // checkSelfPermissions stops at the first missing permission and starts its system
        // request, so the PERMISSION toast shows while that dialog is open. Joining then continues
        // from onRequestPermissionsResult.
        if (checkSelfPermissions()) {
            handler.sendEmptyMessage(JOIN);
        } else {
            //向APP请求权限
            handler.sendEmptyMessage(PERMISSION);


        }


    }

    protected void initUIandEvent() {
        // Registering first also creates the engine through application(), which every later
        // rtcEngine() call relies on.
        addEventHandler(this);

        mGridVideoViewContainer = findViewById(R.id.grid_video_view_container);
        SurfaceView surface = RtcEngine.CreateRendererView(this);
        // Uid 0 in the canvas stands for the local user, matching the key used in mUidsList below.
        preview(true, surface, 0);
        // The local surface stays below the media overlay layer, while remote surfaces set up in
        // doRenderRemoteUi go on top of it.
        surface.setZOrderOnTop(false);
        surface.setZOrderMediaOverlay(false);

        mUidsList.put(0, surface); // get first surface view

        mGridVideoViewContainer.initViewContainer(this, 0, mUidsList, mIsLandscape); // first is now full view
    }

    public void onSwitchCameraClicked(View view) {
        rtcEngine().switchCamera();
    }

    protected void deInitUIandEvent() {
        // Leaves the channel and stops the preview before unregistering. It then empties the map,
        // so onVoiceMuteClicked ignores later taps.
        doLeaveChannel();
        removeEventHandler(this);

        mUidsList.clear();

        finish();
    }

    private void doLeaveChannel() {
        // Passes the channel stored by joinChannel; leaveChannel logs it and then clears it.
        leaveChannel(config().mChannel);
        preview(false, null, 0);
    }

    public void onHangupClicked(View view) {
        //发送通知
        ServerApi.leaveAsync(userId, channel);
        deInitUIandEvent();
    }

    /**
     * Builds a one-entry status map for the grid, where 1 hides and 0 restores. In the small
     * layout the grid is refreshed only if the target is the item at position 0; otherwise nothing
     * changes.
     */
    private void doHideTargetView(int targetUid, boolean hide) {
        HashMap<Integer, Integer> status = new HashMap<>();
        // 1: video muted, 0: default status
        status.put(targetUid, hide ? 1 : 0);

        if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
            mGridVideoViewContainer.notifyUiChanged(mUidsList, targetUid, status, null);
        } else if (mLayoutType == LAYOUT_TYPE_SMALL && mGridVideoViewContainer.getItem(0).mUid == targetUid) {
            mGridVideoViewContainer.notifyUiChanged(mUidsList, targetUid, status, null);
        }
    }

    public void onVoiceMuteClicked(View view) {
        Log.i("video", "onVoiceMuteClicked " + view + " " + mUidsList.size() + " video_status: " + mVideoMuted + " audio_status: " + mAudioMuted);
        // An empty map means the call was already torn down, so the mute state is left alone.
        if (mUidsList.size() == 0) {
            return;
        }
        // Toggles the flag, applies it to the local audio stream and swaps the icon to match. The
        // view must be the tapped ImageView.
        mAudioMuted = !mAudioMuted;
        rtcEngine().muteLocalAudioStream(mAudioMuted);
        ImageView iv = (ImageView) view;
        iv.setImageResource(mAudioMuted ? R.drawable.btn_mute : R.drawable.btn_unmute);
    }

    @Override
    public void onUserJoined(int uid) {
        // Masking with 0xFFFFFFFFL logs the uid as unsigned. For example, -1 prints as 4294967295.
        Log.d("video", "onUserJoined " + (uid & 0xFFFFFFFFL));
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        Log.d("video", "onFirstRemoteVideoDecoded " + (uid & 0xFFFFFFFFL) + " " + width + " " + height + " " + elapsed);
        // A remote participant's surface is created only once their first frame decodes, not when
        // they join.
        doRenderRemoteUi(uid);
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        Log.d("video", "onUserOffline " + (uid & 0xFFFFFFFFL) + " " + reason);
        doRemoveRemoteUi(uid);
    }

    /**
     * Posted to the UI thread because it touches views and mUidsList. A uid already in the map is
     * ignored, so a repeated first-frame callback adds no second surface. The new surface is bound
     * to the uid in hidden render mode, which fills the view and crops the overflow, and then the
     * grid is rebuilt.
     */
    private void doRenderRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUidsList.containsKey(uid)) {
                    return;
                }

                final Context context = VideoChatGroupActivity.this.getApplicationContext();
                final SurfaceView surface = RtcEngine.CreateRendererView(context);
                mUidsList.put(uid, surface);

                surface.setZOrderOnTop(true);
                surface.setZOrderMediaOverlay(true);
                rtcEngine().setupRemoteVideo(new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid));
                VideoChatGroupActivity.this.switchToDefaultVideoView();

            }
        });
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        Log.d("video", "onJoinChannelSuccess " + channel + " " + (uid & 0xFFFFFFFFL) + " " + elapsed);
    }

    @Override
    public void onExtraCallback(final EventType type, final Object... data) {
        // Extra events are handled on the UI thread, so doHandleExtraCallback can update views
        // directly.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoChatGroupActivity.this.doHandleExtraCallback(type, data);
            }
        });
    }

    @Override
    public void onUserInfoUpdated(int uid, UserInfo userInfo) {
        // Records the uid-to-account pairing in UserMap; joinChannel seeds the local entry and
        // leaveChannel clears it.
        UserMap.putUid(uid, userInfo.userAccount);
    }

    /**
     * Each event carries its values in data by position, and the casts assume that shape: a uid
     * then a flag for mute events, a routing int for route changes, and a stats object or volume
     * array for stats events. Event types not listed here are ignored.
     */
    private void doHandleExtraCallback(EventType type, Object... data) {
        int peerUid;
        boolean muted;

        switch (type) {
            case EVENT_TYPE_ON_USER_VIDEO_MUTED:
                peerUid = (Integer) data[0];
                muted = (boolean) data[1];
                doHideTargetView(peerUid, muted);
                //对方视频关闭和打开
                break;
            case EVENT_TYPE_ON_USER_AUDIO_MUTED:
                //对方语音打开和关闭
                peerUid = (Integer) data[0];
                muted = (boolean) data[1];
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> status = new HashMap<>();
                    // 2: audio muted, 0: default status
                    status.put(peerUid, muted ? 2 : 0);

                    // Sent only in the default layout. The status is keyed by the peer, while the
                    // call is addressed with the local uid from config.
                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, status, null);
                }
                break;
            case EVENT_TYPE_ON_APP_ERROR:
                int subType = (int) data[0];

                // Only sub-type 3 is shown to the user; other app errors are dropped.
                if (subType == 3) {
                    //Could not connect to the network. Verify the network connection.
                    Toast.makeText(this, getString(R.string.msg_connection_error), Toast.LENGTH_LONG).show();
                }
                break;
            case EVENT_TYPE_ON_AUDIO_ROUTE_CHANGED:
                notifyHeadsetPlugged((int) data[0]);
                break;
            case EVENT_TYPE_ON_USER_VIDEO_STATS:
                IRtcEngineEventHandler.RemoteVideoStats stats = (IRtcEngineEventHandler.RemoteVideoStats) data[0];
                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    mGridVideoViewContainer.addVideoInfo(stats.uid, new VideoInfoData(stats.width, stats.height, stats.delay, stats.rendererOutputFrameRate, stats.receivedBitrate));
                    // The local entry uses fixed values (640x480, 0 delay, 24 fps, 0 bitrate)
                    // rather than measured ones, and it is re-added with every remote stats
                    // report.
                    mGridVideoViewContainer.addVideoInfo(config().mUid, new VideoInfoData(640, 480, 0, 24, 0));
                }
                break;
            case EVENT_TYPE_ON_SPEAKER_STATS:
                IRtcEngineEventHandler.AudioVolumeInfo[] infos = (IRtcEngineEventHandler.AudioVolumeInfo[]) data[0];

                // A report holding only uid 0 is the local speaker alone. This return leaves the
                // whole method, not just the switch.
                if (infos.length == 1 && infos[0].uid == 0) {
                    return; // stats of local user
                }

                if (mLayoutType == LAYOUT_TYPE_DEFAULT) {
                    HashMap<Integer, Integer> volume = new HashMap<>();

                    // Uid 0 entries are skipped in mixed reports too, so the map holds remote
                    // volumes only. For example, infos [0:40, 7:90] yields {7=90}.
                    for (int i = 0, size = infos.length; i < size; i++) {
                        IRtcEngineEventHandler.AudioVolumeInfo info = infos[i];
                        if (info.uid != 0) {
                            volume.put(info.uid, info.volume);
                        }
                    }

                    mGridVideoViewContainer.notifyUiChanged(mUidsList, config().mUid, null, volume);

                }
                break;
        }
    }

    private void doRemoveRemoteUi(final int uid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing a uid that was never rendered returns null and skips the rebuild.
                // Offline events for peers with no decoded frame therefore change nothing.
                if (mUidsList.remove(uid) == null) {
                    return;
                }

                switchToDefaultVideoView();
            }
        });
    }

    /**
     * Rebuilds the grid from mUidsList and resets the layout flag. Among the first five grid
     * items, the first non-local uid gets priority 50 and every other remote uid gets 100. For
     * example, with seven entries only items 0 to 4 are checked. Runs after each remote render,
     * removal and configuration change.
     */
    private void switchToDefaultVideoView() {

        mGridVideoViewContainer.initViewContainer(this, config().mUid, mUidsList, mIsLandscape);
        mLayoutType = LAYOUT_TYPE_DEFAULT;

        boolean setRemoteUserPriorityFlag = false;
        int sizeLimit = mUidsList.size();
        if (sizeLimit > 5) {
            sizeLimit = 5;
        }
        for (int i = 0; i < sizeLimit; i++) {
            int uid = mGridVideoViewContainer.getItem(i).mUid;
            if (config().mUid != uid) {
                if (!setRemoteUserPriorityFlag) {
                    setRemoteUserPriorityFlag = true;
                    // 50: high priority
                    rtcEngine().setRemoteUserPriority(uid, 50);
                    Log.d("video", "setRemoteUserPriority" + " USER_PRIORITY_HIGH " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                } else {
                    // 100: normal priority
                    rtcEngine().setRemoteUserPriority(uid, 100);
                    Log.d("video", "setRemoteUserPriority" + " USER_PRIORITY_NORANL " + mUidsList.size() + " " + (uid & 0xFFFFFFFFL));
                }
            }
        }
    }

    public void notifyHeadsetPlugged(final int routing) {
        Log.i("video", "notifyHeadsetPlugged " + routing + " " + mVideoMuted);
        // Any routing other than 3, including the initial -1, shows the speaker-off icon.
        this.mAudioRouting = routing;
        final ImageView iv = findViewById(R.id.switch_speaker_id);
        // 3: speakerphone
        if (mAudioRouting == 3) {
            iv.setImageResource(R.drawable.btn_speaker);
        } else {
            iv.setImageResource(R.drawable.btn_speaker_off);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid with the new landscape flag, reusing the same surfaces.
        mIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        switchToDefaultVideoView();
    }

    /**
     * The short-circuit && means only the first missing permission is requested. Request codes 2,
     * 3 and 4 match the cases in onRequestPermissionsResult.
     */
    private boolean checkSelfPermissions() {
        return (checkSelfPermission(Manifest.permission.RECORD_AUDIO, 2) &&
                checkSelfPermission(Manifest.permission.CAMERA, 3) &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4));
    }

    @SuppressWarnings("UnusedReturnValue")
    public boolean checkSelfPermission(String permission, int requestCode) {
        Log.d("video", "checkSelfPermission " + permission + " " + requestCode);
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            return false;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            Log.i("video", "已授权摄像头");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down whatever the reason for destruction, then plays the hang-up sound.
        deInitUIandEvent();
        AudioUtils.playHangup(this);

    }

    AGApplication agApplication = null;

    /**
     * Creates the AGApplication and its engine on first use and reuses them for the life of this
     * activity. Every engine, config and event-handler call goes through here.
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
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d("video", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));

        // Each grant requests the next permission in the chain and any denial finishes the
        // activity. JOIN is sent once the last missing permission is granted.
        switch (requestCode) {
            // Example: audio was just granted but camera is missing, so the camera request starts
            // and the && skips storage. JOIN then waits for case 3 or 4.
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.CAMERA, 3)
                            && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                        handler.sendEmptyMessage(JOIN);
                    }
                } else {
                    finish();
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4)) {
                        Log.i("video", "已授权");
                        //加入频道
                        handler.sendEmptyMessage(JOIN);
                    }
                } else {
                    finish();
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //加入频道
                    handler.sendEmptyMessage(JOIN);
                } else {
                    finish();
                }
                break;
            }
        }
    }

    /**
     * Starting binds the surface as the local canvas before the preview begins. Stopping ignores
     * the view and uid.
     */
    protected void preview(boolean start, SurfaceView view, int uid) {
        if (start) {
            rtcEngine().setupLocalVideo(new VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid));
            rtcEngine().startPreview();
        } else {
            rtcEngine().stopPreview();
        }
    }

    public final void joinChannel(String channel, String userAccount) {

        String accessToken = getString(R.string.agora_access_token);

        // An empty or placeholder token resource becomes null, so the join goes ahead without a
        // token.
        if (TextUtils.equals(accessToken, "") || TextUtils.equals(accessToken, "<#YOUR ACCESS TOKEN#>")) {
            accessToken = null;
        }

        // Joins under the account passed in; the handler passes the stored userId here.
        rtcEngine().joinChannelWithUserAccount(accessToken, channel, userAccount);
        Log.i("video", "加入频道{}" + userAccount);
        // Stored so that doLeaveChannel can name the channel later.
        config().mChannel = channel;

        // Maps the config's local uid to the account, then tells the server about the join
        // asynchronously.
        UserMap.putUid(config().mUid, userAccount);
        ServerApi.joinAsync(userId, channel);
    }

    public final void leaveChannel(String channel) {
        Log.d("video", "leaveChannel " + channel);

        // Clears the stored channel before leaving, then resets the config and the uid-to-account
        // map, so a later join starts empty.
        config().mChannel = null;
        rtcEngine().leaveChannel();
        config().reset();
        UserMap.clear();
    }
}
