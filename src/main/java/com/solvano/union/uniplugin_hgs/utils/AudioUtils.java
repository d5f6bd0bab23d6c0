/*
 * Plays call sounds: a looping ringtone held in one static player, and a one-shot hang-up sound.
 * playCalling creates the ringtone player only when none exists, so repeated calls do not stack,
 * and stopCalling releases it and clears the field.
 */
package com.solvano.union.uniplugin_hgs.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.solvano.union.uniplugin_hgs.R;

public class AudioUtils {
    //正在播放中...
    static MediaPlayer callingPlayer;
    static boolean calling;
    public static void playCalling(Context ctx) {
        try {
            calling = true;
            if(callingPlayer==null) {
                callingPlayer = MediaPlayer.create(ctx, R.raw.wechat_start);
                callingPlayer.setLooping(true);
                callingPlayer.start();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static void stopCalling() {
        try {
            calling = false;
            if(callingPlayer!=null) {
                callingPlayer.stop();
                callingPlayer.release();
            }
            callingPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playHangup(Context ctx) {
        try {
            MediaPlayer player = MediaPlayer.create(ctx,R.raw.wechat_end);
            // Each hang-up player releases itself when playback ends; MediaPlayer.create returns
            // null on failure, and the exception that follows is only printed.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
