/*
 * Plays a short beep and vibrates after a scan. update decides from the ringer mode whether to
 * beep and builds a MediaPlayer once from the raw resource named "beep". playBeepSoundAndVibrate
 * starts that player and vibrates for 200 ms. A player error releases the player and rebuilds it
 * through update. Every method that touches the player is synchronized on the instance.
 */
package com.talvoria.mi8.invoice;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import java.io.Closeable;

/**
 * 扫码成功时的提示音和振动
 */
final class BeepManager implements MediaPlayer.OnErrorListener, Closeable {

    private static final String TAG = BeepManager.class.getSimpleName();

    /**
     * Player volume on the 0 to 1 scale, applied to both channels.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private MediaPlayer mediaPlayer;
    private boolean playBeep;

    BeepManager(Activity activity) {
        this.activity = activity;
        this.mediaPlayer = null;
        update();
    }

    /** 按铃声模式决定是否响铃，并准备提示音 */
    synchronized void update() {
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // A missing audio service counts as normal mode, so the beep is tried; silent or vibrate
        // mode turns it off.
        playBeep = audioService == null || audioService.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
        // Builds at most once. A later update with playBeep false keeps any existing player, but
        // playBeepSoundAndVibrate then skips it.
        if (playBeep && mediaPlayer == null) {
            // Lets the volume keys adjust the music stream, which is the stream the player uses.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = buildMediaPlayer(activity);
        }
    }

    synchronized void playBeepSoundAndVibrate() {
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        // Vibration happens whether or not a beep played or a player exists.
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

    private MediaPlayer buildMediaPlayer(Context context) {
        // The id is looked up by name, and 0 means no such resource; then there is no player and
        // only vibration occurs.
        int beepId = NGFakeR.getId(context, "raw", "beep");
        if (beepId == 0) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor file = context.getResources().openRawResourceFd(beepId);
            try {
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            player.setOnErrorListener(this);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(false);
            player.setVolume(BEEP_VOLUME, BEEP_VOLUME);
            player.prepare();
            return player;
        } catch (Exception e) {
            Log.w(TAG, e);
            player.release();
            return null;
        }
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        close();
        update();
        // Returning true marks the error as handled; close then update leaves a fresh player if
        // the ringer mode still allows a beep.
        return true;
    }

    @Override
    public synchronized void close() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
