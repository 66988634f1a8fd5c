package com.belronix.barlinka.android.util;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.belronix.barlinka.android.service.DeviceInfo;

/** Sets up the app's sound player and plays the page's sounds. */
public class AppInitializer {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private static Activity activity;
    private static SoundPool soundPool;

    public static void init(Activity activity) {
        AppInitializer.activity = activity;
        if (soundPool != null) {
            soundPool.release();
        }
        soundPool = new SoundPool.Builder().setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .build();
    }

    /**
     * Loads the sound at url, one of the page's assets or a file path, and plays it once loaded
     * with SoundPool's volumes and loop count (-1 loops for ever).
     */
    public static void playAudio(String url, final float leftVolume, final float rightVolume, final int loop) {
        try {
            int soundId = url.startsWith(ASSET_PREFIX)
                    ? soundPool.load(activity.getAssets().openFd(url.substring(ASSET_PREFIX.length())), 1)
                    : soundPool.load(url, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    if (sampleId == soundId && status == 0) {
                        pool.play(sampleId, leftVolume, rightVolume, 1, loop, 1f);
                    }
                }
            });
        } catch (Exception e) {
            DeviceInfo.log("Audio", "playAudio[" + url + "] failed:" + ApiUtil.exceptionMessage(e));
        }
    }
}
