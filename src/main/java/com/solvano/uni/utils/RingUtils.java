/*
 * Plays a looping calling ringtone through one shared static player, and a one-shot hang-up sound
 * through a new player each time. playCalling creates and starts a player only when none exists,
 * so repeated calls don't stack. stopCalling stops and releases the player and clears the field,
 * so the next call creates a new one. Errors are printed rather than thrown.
 */
package com.solvano.uni.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.solvano.uni.mqtt.R;

public class RingUtils {
    static MediaPlayer callingPlayer;
    static boolean calling;

    public static void playCalling(Context context) {
        try {
            calling = true;
            if (callingPlayer == null) {
                // MediaPlayer.create returns an already prepared player, so start can follow
                // directly.
                callingPlayer = MediaPlayer.create(context, R.raw.wechat_start);
                callingPlayer.setLooping(true);
                callingPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void stopCalling() {
        try {
            calling = false;
            if (callingPlayer != null) {
                callingPlayer.stop();
                callingPlayer.release();
            }
            // The field is cleared so a released player is never started again.
            callingPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playHangup(Context context) {
        try {
            MediaPlayer player = MediaPlayer.create(context, R.raw.wechat_end);
            // Each hang-up player releases itself once playback finishes.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
