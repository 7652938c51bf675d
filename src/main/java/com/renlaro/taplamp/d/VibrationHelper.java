/*
 * Singleton that vibrates the device for 300 ms, and does nothing when the public enabled flag is
 * false.
 */
package com.renlaro.taplamp.d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public class VibrationHelper {
    public boolean enabled = true;
    //Vibration Helper
    private static final VibrationHelper instance = new VibrationHelper();

    private VibrationHelper() {

    }

    public static VibrationHelper getInstance() {
        return instance;
    }

    public void vibrate(final Context context) {
        if (!enabled)
            return;
        // The call is posted to the main looper, and any exception from getting or using the
        // vibrator is swallowed so a failure never reaches the caller.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Vibrator vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrate.vibrate(300L);
                } catch (Exception e) {

                }
            }
        });
    }
}
