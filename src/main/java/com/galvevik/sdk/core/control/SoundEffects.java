package com.galvevik.sdk.core.control;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The short beep played when a contactless card has been read. Safe to call from any thread.
 */
public class SoundEffects {
    private static SoundEffects instance;
    private ToneGenerator toneGenerator;

    public static synchronized SoundEffects getInstance() {
        if (instance == null) instance = new SoundEffects();
        return instance;
    }

    public synchronized void init(Context context) {
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
    }

    public synchronized void playSoundBeep() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }
}
