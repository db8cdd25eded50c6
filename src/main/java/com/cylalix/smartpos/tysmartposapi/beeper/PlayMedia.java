/*
 * Makes each tone on demand as a sine wave in a short static AudioTrack and plays it; the one
 * shared instance holds at most one track, which is freed before the next tone starts or when
 * releaseMediaPlayer is called.
 */
package com.cylalix.smartpos.tysmartposapi.beeper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * The beeper: plays a 750 Hz or 1500 Hz tone made here as 16-bit PCM.
 */
public class PlayMedia {

    private static final int SAMPLE_RATE = 8000;
    private static PlayMedia instance;

    private AudioTrack mediaPlayer;

    public static synchronized PlayMedia getInstance() {
        if (instance == null)
            instance = new PlayMedia();
        return instance;
    }

    public void playShort750Hz(Context context) {
        play(750, 200);
    }

    public void playLong1500Hz(Context context) {
        play(1500, 500);
    }

    private synchronized void play(int frequency, int durationMs) {
        releaseMediaPlayer();
        // At 8000 samples a second, 200 ms gives 1600 samples and 500 ms gives 4000.
        short[] samples = new short[SAMPLE_RATE * durationMs / 1000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
        }
        // The buffer size is in bytes, two per 16-bit sample; static mode needs the whole tone
        // written before play.
        mediaPlayer = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples.length * 2, AudioTrack.MODE_STATIC);
        mediaPlayer.write(samples, 0, samples.length);
        mediaPlayer.play();
    }

    public synchronized void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
