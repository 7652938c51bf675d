/*
 * Singleton that plays a one-second alert tone on the music stream, with its loudness scaled from
 * the current music volume; setting the public enabled flag to false makes playBeep return at
 * once.
 */
package com.renlaro.taplamp.a;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class SoundPlayer {
    public boolean enabled = true;
    private static final SoundPlayer instance = new SoundPlayer();

    private SoundPlayer() {

    }

    public static SoundPlayer getInstance() {
        return instance;
    }

    public void playBeep(final Context context) {
        if (!enabled)
            return;
        // The work is posted to the main looper, so the tone and its delayed release run there
        // whichever thread calls playBeep; any failure inside is swallowed.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    AudioManager audManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int streamType = AudioManager.STREAM_MUSIC;
                    int volLevel = audManager.getStreamVolume(streamType);
                    // Tone volume is 10 + 6 × music volume, so a music volume of 5 gives 40.
                    ToneGenerator tn = new ToneGenerator(AudioManager.STREAM_MUSIC, 10 + (volLevel * 6));
                    tn.startTone(ToneGenerator.TONE_CDMA_ABBR_ALERT, 1000);
                    // The generator is released after the same 1000 ms that the tone lasts, so it
                    // is freed once the tone ends.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tn.release();
                        }
                    }, 1000);
                } catch (Exception e) {

                }
            }
        });
    }
}
