/*
 * Plays call sounds. A looping ringing sound is held in a static player between playCalling and
 * stopCalling, and a one-shot hang-up sound plays on its own. The static calling flag records
 * whether ringing was last started or stopped.
 */
package com.solvano.uni.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.solvano.uni.mqtt.R;

public class AudioUtils {

    static MediaPlayer callingPlayer;

    static boolean calling = false;
    /**
     * 播放页面接通说话声
     */
    public static void playCalling(Context context){
        try {
            calling = true;
            // 未在播放时才创建并循环播放
            if(callingPlayer==null){
                callingPlayer = MediaPlayer.create(context, R.raw.wechat_start);
                callingPlayer.setLooping(true);
                callingPlayer.start();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 结束通话，释放资源
     */
    public static void stopCalling(){
        try {
            calling = false;
            if(callingPlayer != null){
                callingPlayer.stop();
                callingPlayer.release();
            }
            // Resetting to null lets the next playCalling create a fresh player. Calling stop with
            // no player only clears the flag.
            callingPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 播放简单的挂断说话声
     */
    public static void playHangup(Context context){
        try {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.wechat_end);
            // Each hang-up player releases itself when it finishes, so no reference has to be
            // kept.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();




        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
