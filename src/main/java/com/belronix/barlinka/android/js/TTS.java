/*
 * Holds one shared TextToSpeech engine. init shuts down any engine already held before creating a
 * new one, and stop nulls the field so a second stop does nothing.
 */
package com.belronix.barlinka.android.js;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/** The app's text-to-speech engine. */
public class TTS {
    private static TextToSpeech engine;

    public static void init(Context context) {
        stop();
        engine = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
    }

    public static void stop() {
        if (engine != null) {
            engine.stop();
            engine.shutdown();
            engine = null;
        }
    }
}
