/*
 * Plays camera sounds and blinks the flash LED. Non-negative sound indexes are played as files
 * through one reused MediaPlayer, with the folder chosen by mPlayMode. Negative indexes play
 * preloaded SoundPool samples. A negative play mode silences playInternal and selects a no-sound
 * file for video. prepare must run before play, and setCameraDevice before blink,
 * cancelPlayAndBlink or an LED message.
 */
package com.sonyericsson.android.camera3d;

import android.content.Context;
import android.hardware.Camera.Parameters;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.sonyericsson.android.camera3d.util.CameraLogger;

import java.io.IOException;

public class ShutterToneGenerator {

    private static final String TAG = "ShutterToneGenerator";

    // Enforced system stream
    private static final int SOUND_STREAM = 7;

    public static final int SOUND_ERROR = -1;
    public static final int SOUND_AF_SUCCESS = 0;
    public static final int SOUND_SELFTIMER_2SEC = 1;
    public static final int SOUND_SELFTIMER_10SEC = 2;
    public static final int SOUND_SHUTTER = 3;
    public static final int SOUND_VIDEO = 4;
    /**
     * Counts the indexes 0 to 4. SOUND_ERROR lies outside this range.
     */
    public static final int SOUND_NUM = SOUND_VIDEO + 1;

    public static final float MAX_VOLUME = 1.0f;

    private CameraDevice mCameraDevice;
    public static final int MSG_LIGHT_OFF = 1;

    private int mPlayMode = 0;
    private MediaPlayer mMediaPlayer = null;
    private SoundPool mSoundPool;
    /**
     * Sized from the resource count, but prepare loads only slot 0.
     */
    private int mSoundIdList[] = new int[CameraConfig.SOUND_RESOURCES.length];

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * creates this object. It turns the flash off on MSG_LIGHT_OFF.
     */
    public class LedBlinkerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_LIGHT_OFF:
                    mCameraDevice.setFlashMode(Parameters.FLASH_MODE_OFF);
                    break;
                default:
                    break;
            }
        }
    }

    private LedBlinkerHandler mLedBlinkerHandler = new LedBlinkerHandler();

    /**
     * Allocates nothing. The players are created in prepare.
     */
    public ShutterToneGenerator(Context context){
    }

    public void prepare(Context context){
        mMediaPlayer = new MediaPlayer();
        // The maximum number of simultaneous streams equals the resource count.
        mSoundPool = new SoundPool(CameraConfig.SOUND_RESOURCES.length, SOUND_STREAM, 0);
        mSoundIdList[0] = mSoundPool.load(context, R.raw.fx_tribeep_02, 1);
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    public void play(int soundIndex) {
        playInternal(soundIndex);
    }

    /**
     * Uses its own short-lived MediaPlayer and always plays the shutter sound from the folder
     * given by soundType. The completion listener releases the player, and a failure releases it
     * at once.
     */
    public static void test(int pattern, int soundType) {
        if ((soundType < 0) || (soundType >= CameraConfig.SOUND_PATHS.length)) return; // invalid
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (mediaPlayer == null) return;
        try {
            mediaPlayer.setDataSource(CameraConfig.SOUND_PATHS[soundType] + CameraConfig.SOUND_NAMES[SOUND_SHUTTER]);
            mediaPlayer.setAudioStreamType(SOUND_STREAM);
            mediaPlayer.setVolume(MAX_VOLUME, MAX_VOLUME);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            CameraLogger.e(TAG, "Play sound failed", e);
            mediaPlayer.release();
        }
    }

    /**
     * Index -n plays SoundPool slot n-1, so -1 plays slot 0. A file that cannot be loaded resets
     * the player so the next call starts clean.
     */
    protected void playInternal(int soundIndex) {
        if (mMediaPlayer == null) return;
        if (mPlayMode >= 0) {
            if (soundIndex >= 0) {
                String fileName = getSoundFile(soundIndex);
                try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(fileName);
                    mMediaPlayer.setAudioStreamType(SOUND_STREAM);
                    mMediaPlayer.setVolume(MAX_VOLUME, MAX_VOLUME);
                    mMediaPlayer.prepare();
                } catch (IOException e) {
                    CameraLogger.e(TAG, "Play sound failed", e);
                    mMediaPlayer.reset();
                    return;
                } catch (IllegalStateException e) {
                    CameraLogger.e(TAG, "Play sound failed", e);
                    return;
                }
                mMediaPlayer.start();
            } else {
                int soundId = (soundIndex * -1) - 1;
                if (mSoundPool != null) {
                    mSoundPool.play(mSoundIdList[soundId], MAX_VOLUME, MAX_VOLUME, 0, 0, 1.0f);
                }
            }
        }
    }

    /**
     * AF-success and self-timer sounds always come from the last SOUND_PATHS folder. Other indexes
     * use the current mode's folder; for example, mode 0 with SOUND_SHUTTER gives
     * SOUND_PATHS[0]+SOUND_NAMES[3].
     */
    public String getSoundFile(int soundIndex) {
        int playMode = mPlayMode;
        switch (soundIndex) {
        case SOUND_AF_SUCCESS:
        case SOUND_SELFTIMER_2SEC:
        case SOUND_SELFTIMER_10SEC:
            playMode = CameraConfig.SOUND_PATHS.length - 1;
            break;
        default:
            break;
        }
        return CameraConfig.SOUND_PATHS[playMode] + CameraConfig.SOUND_NAMES[soundIndex];
    }

    public void setPlayMode(int soundType) {
        setPlayModeInternal(soundType);
    }

    public void setVideoSound(CameraDevice camera) {
        updateVideoSound(camera);
    }

    protected void setPlayModeInternal(int soundType) {
        mPlayMode = soundType;
    }

    /**
     * Switches the torch on. The handler switches it off about 100 ms later.
     */
    public void blink() {
        mCameraDevice.setFlashMode(Parameters.FLASH_MODE_TORCH);
        mLedBlinkerHandler.sendEmptyMessageDelayed(MSG_LIGHT_OFF, 100);
    }

    /**
     * Forces the flash off and cancels the pending off message so it cannot fire later. Then it
     * stops any file playback.
     */
    public void cancelPlayAndBlink(int soundIndex) {
        mCameraDevice.setFlashMode(Parameters.FLASH_MODE_OFF);
        mLedBlinkerHandler.removeMessages(MSG_LIGHT_OFF);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Builds a path for every sound name but passes only the video one, as shutter sound type 1.
     */
    private void updateVideoSound(CameraDevice camera) {
        if (mPlayMode >= 0) {
            String[] file = new String[CameraConfig.SOUND_NAMES.length];
            for (int i = 0; i < CameraConfig.SOUND_NAMES.length; i++) {
                file[i] = CameraConfig.SOUND_PATHS[mPlayMode] + CameraConfig.SOUND_NAMES[i];
            }
            camera.setShutterSound(1, file[SOUND_VIDEO]);
        } else {
            camera.setShutterSound(1, "/system/media/audio/camera/sound0/no_sound.m4a");
        }
    }

    public void setCameraDevice(CameraDevice camera){
        mCameraDevice = camera;
    }
}
