/*
 * Handles broadcasts from the notification buttons and from device boot. It flips the auto and
 * lamp preferences, runs its own strobe thread on the legacy Camera API and starts TapLampService
 * 5000 ms after boot. stopStrobing clears its static strobing flag and MainActivity.strobing
 * together. Each side refuses to start a strobe while the other's flag is set. It uses the same
 * preference keys as MainActivity, so the notification and the screen show the same state.
 */
package com.renlaro.taplamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.renlaro.taplamp.b.Logger;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.services.TapLampService;

/**
 * Receives the intents and executes them
 */
public class NotificationIntentReceiver extends BroadcastReceiver {

    /**
     * Static so that a later broadcast can stop the thread started by an earlier one, and so
     * MainActivity can check it.
     */
    public static volatile boolean strobing = false;
    private static volatile Thread strobeThread = null; //The running strobe thread, set by startStrobe
    /**
     * Per-object camera handle, opened lazily by setFlashlight and released on "off".
     */
    private Camera camera = null;

    private void sleep(long milis){
        try {
            Thread.sleep(milis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Each toggle is posted to the main looper 200 ms later, using only the legacy Camera API. On
     * a RuntimeException it stops both strobes, logs the error and shows a toast.
     */
    private void setFlashlight(final boolean state, final Context context){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (camera == null) {
                        try {
                            camera = Camera.open(0);
                        } catch (Exception ex) {
                            Logger.getInstance().log("Failed to get camera " + ex);
                            return;
                        }
                    }
                    Camera.Parameters params = camera.getParameters();
                    if(state) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                    else{
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }

                }
                catch(RuntimeException e){
                    stopStrobing();
                    Logger.getInstance().log("Camera Error. Failed to Open. Error: " + e.getMessage());
                    Toast.makeText(context,"Error opening the flash Light",Toast.LENGTH_LONG).show();
                }
            }
        },200);

    }

    /**
     * Clearing both flags ends the strobe loop here and the one in MainActivity after each
     * finishes its current sleep.
     */
    public void stopStrobing(){
        strobing = false;
        MainActivity.strobing = false;
    }

    /**
     * Uses the same timing as MainActivity.startStrobe, (saved value × 50 + 350) ms per toggle.
     * The named thread is stored before start() so the identity check in the loop passes, and a
     * newer strobe replaces an older one.
     */
    public void startStrobe(final Context context){

        final PreferenceStore prefs = PreferenceStore.getInstance(context); //Get Preferences

        Runnable torchTogger = new Runnable() {
            @Override
            public void run() {
                strobing = true;
                boolean toggle = false;
                while(strobing && strobeThread == Thread.currentThread()) {
                    int strobeInterval = prefs.getInt("Tap Lamp Strobe Val",3);
                    strobeInterval = (strobeInterval * 50 ) + 350;
                    sleep(strobeInterval);
                    toggle = !toggle;
                    if(toggle) {
                        setFlashlight(true,context);
                    }
                    else{
                        setFlashlight(false,context);
                    }
                }
                setFlashlight(false,context);
            }
        };

        Thread r = new Thread(torchTogger);
        r.setName("Thread_strobe_at_receiver");
        strobeThread = r;
        r.start();

    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Flips the auto state. The default is false here, while MainActivity defaults it to true.
        if(intent.getAction() == "notification_auto") {
            boolean newVal = !PreferenceStore.getInstance(context).getBoolean("Tap Lamp Service State", false);
            PreferenceStore.getInstance(context).putBoolean(newVal, "Tap Lamp Service State");
            Toast.makeText(context,newVal ? "Automatic feature turned on" : "Automatic feature turned off",Toast.LENGTH_LONG).show();
        }


        if (intent.getAction() == "notification_lamp"){
            // Flips the saved lamp state and, 300 ms later, applies it through
            // MainActivity.setFlashlight, which chooses the camera API by platform version.
            final boolean lampOn = !PreferenceStore.getInstance(context).getBoolean("Tap Lamp Lamp State",false);
            PreferenceStore.getInstance(context).putBoolean(lampOn, "Tap Lamp Lamp State");
            Handler han = new Handler(Looper.getMainLooper());
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.setFlashlight(lampOn);
                }
            },300);
        }

        if (intent.getAction() == "notification_strobe1"){
            boolean val = PreferenceStore.getInstance(context).getBoolean("Tap Lamp Strobe State",false);
            // Does nothing while the activity's strobe runs; otherwise the saved strobe state is
            // flipped and this receiver's thread is started or stopped.
            if(!MainActivity.strobing) {
                val = !val;
                PreferenceStore.getInstance(context).putBoolean(val, "Tap Lamp Strobe State");
                if (val) {
                    strobing = true;
                    startStrobe(context);
                } else {
                    strobing = false;
                    stopStrobing();
                    //Turn the flash light off after a short delay
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            setFlashlight(false, context);
                        }
                    };
                    Handler han = new Handler(Looper.getMainLooper());
                    // Like the activity, it sends a final "off" 500 ms after stopping, to cover a
                    // toggle that was already posted.
                    han.postDelayed(r, 500);
                }

            }
        }

        // After boot or a quick power-on, the service is started 5000 ms later on the current
        // looper.
        if ( intent.getAction() == "android.intent.action.BOOT_COMPLETED" || intent.getAction() == "android.intent.action.QUICKBOOT_POWERON"){

            final Intent serviceIntent = new Intent(context, TapLampService.class);
            Handler han = new Handler(Looper.myLooper());
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    context.startService(serviceIntent);
                }
            },5000);

        }


    }

}
