/*
 * Background service that toggles the camera flash when the phone is shaken. Accelerometer events
 * are copied into currentAccel on short-lived threads. A loop thread started from onStartCommand
 * diffs each reading against the previous one and asks isShake whether it fits the tap pattern;
 * once the accumulated change passes 10 it flips lampOn through setTorch. A 30 s Timer and a
 * proximity-driven 5 s countdown turn the lamp off again. onCreate sets up prefs, logger and
 * sensorMath, which the later calls rely on, and onDestroy ends the loop, releases the camera and
 * broadcasts the restart action.
 */
package com.renlaro.taplamp.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.renlaro.taplamp.MainActivity;
import com.renlaro.taplamp.NotificationIntentReceiver;
import com.renlaro.taplamp.R;
import com.renlaro.taplamp.TL_Application;
import com.renlaro.taplamp.a.SoundPlayer;
import com.renlaro.taplamp.b.Logger;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.c.SensorMath;
import com.renlaro.taplamp.d.VibrationHelper;

import java.util.Timer;
import java.util.TimerTask;

public class TapLampService extends Service {
    //Sensors
    private SensorManager sensorManager = null;
    private SensorEventListener accelListener = null;
    private SensorEventListener proximityListener = null;
    //Flash light
    private boolean lampOn = false;
    //Data
    private float[] currentAccel = new float[]{0.0f, 0.0f, 0.0f};
    /**
     * Holds the reading from the previous loop pass; the loop diffs it against currentAccel and
     * then overwrites it with the current values.
     */
    private float[] previousAccel = new float[]{0.0f, 0.0f, 0.0f};
    //Flags
    private volatile boolean running = true;
    private boolean active = true;
    //Threads
    private Thread sensorThread = null;
    //Camera
    private Camera camera = null;
    //Range found
    public boolean rangeFound = false;
    //Object near other MAY seem nearer, so this is to check if the device is being handled or not
    private boolean nearObject = false;
    //Auto flash light off
    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Delay before the Timer turns a shake-lit lamp off: 30000 ms is 30 s.
     */
    private long timeoutMillis = 30000; //ms
    //Variables to track threshold for tap/shake
    float shakeAmount = 0.0f;
    //Logger
    private Logger logger = null;
    //User preferences
    private PreferenceStore prefs = null;
    //Max Range of accelerometer
    private float maxRange = 0.0f;
    //Sensor available
    private boolean sensorAvailable = true;
    //Sensor Math
    private SensorMath sensorMath = null;
    //Notification Manager
    private static NotificationManager notificationManager = null;

    /**
     * Posts the control notification unless the "Tap Lamp Notifications" preference (default true)
     * is false. It is static and takes its Context from TL_Application, so it works without a
     * service instance, and it stores the NotificationManager for cancelNotification.
     */
    public static void showNotification() {
        boolean pref = PreferenceStore.getInstance(TL_Application.getInstance().getApplicationContext())
                .getBoolean("Tap Lamp Notifications", true);
        if (!pref) {
            return;
        }
        Context ctx = TL_Application.getInstance().getApplicationContext();
        notificationManager = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        // Tapping the notification body opens MainActivity; the request code is the current time
        // cut down to an int.
        PendingIntent intent = PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(),
                notificationIntent, 0);
        //Notification actions
        Intent autoI = new Intent(ctx, NotificationIntentReceiver.class).setAction("notification_auto");
        // Each button broadcasts its own action to NotificationIntentReceiver with its own request
        // code (0, 1, 2), so the three PendingIntents stay separate.
        PendingIntent autoPendingI = PendingIntent.getBroadcast(ctx, 0, autoI, 0);
        Intent lampI = new Intent(ctx, NotificationIntentReceiver.class).setAction("notification_lamp");
        PendingIntent lampPendingI = PendingIntent.getBroadcast(ctx, 1, lampI, 0);
        Intent strobeI = new Intent(ctx, NotificationIntentReceiver.class).setAction("notification_strobe1");
        PendingIntent strobePendingI = PendingIntent.getBroadcast(ctx, 2, strobeI, 0);
        //Notification actions in UI
        contentView.setOnClickPendingIntent(R.id.B_NAuto, autoPendingI);
        contentView.setOnClickPendingIntent(R.id.B_NLamp, lampPendingI);
        contentView.setOnClickPendingIntent(R.id.B_NStrobe, strobePendingI);
        //Notification
        Notification notification = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.tp_appicon_512)
                .setContent(contentView)
                .setContentIntent(intent)
                .setPriority(Notification.PRIORITY_MAX)
                .setAutoCancel(true)
                .build();
        // The assignment replaces every flag the builder set, leaving FLAG_ONGOING_EVENT as the
        // only one, so the notification cannot be swiped away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // The notification is posted under id 121, and cancelNotification must be given that same
        // id to remove it.
        notificationManager.notify(121, notification);
    }

    /**
     * Does nothing until showNotification has run in this process, because only showNotification
     * sets notificationManager.
     */
    public static void cancelNotification(int numId) {
        if (notificationManager != null)
            notificationManager.cancel(numId);
    }

    /**
     * An interruption is ignored, so the sleep may end early and the caller is not told.
     */
    private void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException interEx) {
        }
    }

    /**
     * Blocks until the given copy thread finishes. Any exception is swallowed, including the one
     * raised when no sensor event has arrived yet and t is null, and the loop carries on.
     */
    private void waitForThread(Thread t) {
        try {
            t.join();
        } catch (Exception e) {
        }
    }

    //Turn flash ON or OFF
    private void setTorch(final boolean on) {
        // Torch changes run on the main looper, so requests from the shake thread and the Timer
        // thread are handled one at a time there. On API 23 and above the work is handed to
        // MainActivity.setTorch; below that the legacy Camera API is used.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 23) {
                    MainActivity.setTorch(on);
                } else {
                    try {
                        if (camera == null) {
                            try {
                                // The camera is opened on first use; if opening fails, the request
                                // is logged and dropped.
                                camera = Camera.open(0);
                            } catch (Exception e) {
                                logger.log("Failed to get camera " + e);
                                return;
                            }
                        }
                        if (on) {
                            Camera.Parameters p = camera.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(p);
                            camera.startPreview();
                        } else {
                            Camera.Parameters p = camera.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(p);
                            camera.stopPreview();
                            // Turning the torch off also releases the camera and clears the field,
                            // so the next request to turn it on opens camera 0 again.
                            camera.release();
                            camera = null;
                        }
                    } catch (RuntimeException e) {
                        logger.log("Camera Error. Failed to Open. Error: " + e.getMessage());
                    }
                }
            }
        });
    }

    //Register the sensors needed for shake detection
    private void registerSensors() {
        // With no accelerometer, sensorAvailable becomes false and the service stops itself;
        // onStartCommand and onDestroy check that flag.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (accel == null) {
            logger.log("No accelerometer sensor available so stopping the Shake Lamp service");
            sensorAvailable = false;
            stopSelf();
            return;
        }
        //Sensor is available
        maxRange = accel.getMaximumRange(); //Accelerometer sensor range.
        accelListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(final SensorEvent event) {
                // Each event starts a thread that copies the three axes into the shared
                // currentAccel array; sensorThread keeps only the newest such thread, which the
                // loop joins.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        currentAccel[0] = event.values[0];
                        currentAccel[1] = event.values[1];
                        currentAccel[2] = event.values[2];
                    }
                };
                sensorThread = new Thread(r);
                sensorThread.start();
            }
        };
        proximityListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            @Override
            public void onSensorChanged(final SensorEvent event) {
                Logger.getInstance().logValue(event.values[0]);
                // A reading above 0 counts as uncovered. A reading of 0 or less marks the sensor
                // as covered and starts the 5 s auto-off check.
                if (event.values[0] > 0.0f) {
                    nearObject = false;
                } else {
                    nearObject = true;
                    scheduleAutoOff();
                }
            }
        };
        sensorManager.registerListener(accelListener, accel, SensorManager.SENSOR_DELAY_FASTEST);
        sensorManager.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void startShakeThread() {
        //Thread that will see if there is any shake
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Passes run about every 10 ms while running is true. Each pass first waits for
                // the newest copy thread, so currentAccel is fully written before it is read.
                while (running) {
                    if (active) {
                        sleep(10);
                        waitForThread(sensorThread);
                        // diff is the total change across x, y and z since the last pass: a move
                        // from (1,2,9) to (3,1,9) gives 2+1+0 = 3. The current values then become
                        // the new baseline.
                        float diff = Math.abs(sensorMath.sumAbsDiff(previousAccel, currentAccel));
                        sensorMath.copyArray(currentAccel, previousAccel);
                        //Replace this with accurate shake algorithm
                        if (isShake()) {
                            shakeAmount += diff;
                            if (shakeAmount > 10)
                            {
                                shakeAmount = 0;
                                // Here the preference defaults to true, unlike in
                                // ServiceRestartReceiver, so shakes still toggle the lamp when no
                                // value has been saved.
                                boolean serviceOn = prefs.getBoolean("Tap Lamp Service State", true);
                                // Lamp on: turn it off, give feedback and drop the pending 30 s
                                // timeout. Lamp off: turn it on at once, unless a strobe flag is
                                // set in MainActivity or NotificationIntentReceiver; in that case
                                // both flags are cleared and the torch is lit 1 s later.
                                if (lampOn && serviceOn) {
                                    if (lampOn) {
                                        setTorch(false);
                                        playFeedback();
                                        cancelTimeout();
                                    }
                                } else if (!lampOn && serviceOn) {
                                    if (!NotificationIntentReceiver.strobing && !MainActivity.strobing) {
                                        setTorch(true);
                                    } else {
                                        NotificationIntentReceiver.strobing = false;
                                        MainActivity.strobing = false;
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                setTorch(true);
                                            }
                                        }, 1000);
                                    }
                                    playFeedback();
                                    // Every shake that turns the lamp on arms the 30 s auto-off
                                    // timer.
                                    startTimeout();
                                }
                                // lampOn flips only when a toggle branch ran. The 500 ms pause
                                // that follows keeps the tail of the same shake from toggling the
                                // lamp again.
                                if (serviceOn) lampOn = !lampOn;
                                sleep(500);
                            }
                        } else {
                            shakeAmount = 0;
                        }
                    }
                }
                // Once running turns false, the thread asks the service to stop and then exits.
                stopSelf();
            }
        };
        Thread shake = new Thread(r);
        shake.setName("Tap Lamp - Sensor Value Change");
        shake.start();
    }

    //Sound and vibration
    private void playFeedback() {
        //Short beep sound and vibration
        SoundPlayer.getInstance().playBeep(getApplicationContext());
        VibrationHelper.getInstance().vibrate(getApplicationContext());
    }

    //Timeout task
    private class TimeoutTask extends TimerTask {
        protected TimeoutTask() {
        }

        @Override
        public boolean cancel() {
            return super.cancel();
        }

        /**
         * Runs on the Timer's own thread 30 s after startTimeout. It turns the torch off, gives
         * feedback, discards the timer and marks the lamp off, so the next shake turns it on
         * again.
         */
        @Override
        public void run() {
            setTorch(false);
            playFeedback();
            cancelTimeout();
            lampOn = false;
        }
    }

    //Start timeout timer
    private void startTimeout() {
        // Each call creates a new Timer and task in place of any earlier references; the task runs
        // once, after timeoutMillis.
        if (timer != null) {
            timer = null;
            timerTask = null;
        }
        timerTask = new TimeoutTask();
        timer = new Timer();
        timer.schedule(timerTask, timeoutMillis);
    }

    //Cancel timeout
    private void cancelTimeout() {
        // Cancels the pending auto-off and drops both references; when no timer is set it does
        // nothing.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * Decides from the x, y and z magnitudes whether the current reading is a tap. x must either
     * exceed 75% of maxRange or, while the peak is not yet known, lie between maxRange/2.66 and
     * maxRange/1.9. In addition y/x must lie in [0.4, shakeThreshold + 0.4], z/x must lie in (0.1,
     * 0.8), and the proximity sensor must be uncovered. For example, with maxRange 20 and
     * rangeFound false, x=9, y=6, z=3 passes: 9 is within 7.52–10.53, y/x ≈ 0.67 and z/x ≈ 0.33.
     */
    private boolean isShake() {
        float x = Math.abs(currentAccel[0]);
        float y = Math.abs(currentAccel[1]);
        float z = Math.abs(currentAccel[2]);
        boolean isShake = false;
        if (x > 0.75 * maxRange ||
                (!rangeFound && x <= (maxRange / 1.9) && x >= (maxRange / 2.66))) {
            if (y / x <= (shakeThreshold + 0.4f) && y / x >= 0.4) {
                isShake = true;
                Logger.getInstance().log(currentAccel[0] + " " + y / x + " " + z / x);
            }
        }
        //Our threshold is on the upper peak and range is found
        if (x > maxRange * 0.7 && !rangeFound) {
            PreferenceStore.getInstance(TL_Application.getInstance().getApplicationContext())
                    .putBoolean(true, "Max_Range_is_upper_peak");
            rangeFound = true;
        }
        if (isShake && z / x < 0.8 && z / x > 0.1 && !nearObject) { //Out of pocket // Phone is handled
            return true;
        } else {
            return false;
        }
    }

    /**
     * Offset for the upper bound of y/x in isShake: the default 0.7 gives a bound of 1.1. Because
     * it is public and static, a change made from another class applies to every instance.
     */
    public static float shakeThreshold = 0.7f;

    //Turn off flash after 5 seconds
    private void scheduleAutoOff() {
        // The countdown starts only when the lamp was lit by a shake or the stored "Tap Lamp Lamp
        // State" says it is on. The stored flag is read now, not when the countdown ends.
        final boolean lampStored = prefs.getBoolean("Tap Lamp Lamp State", false);
        if (!(lampOn || lampStored)) {
            return;
        }
        // After 5 s it acts only if the sensor is still covered. A shake-lit lamp is turned off
        // with feedback and its timeout cancelled; a lamp stored as on is switched off through
        // MainActivity and its preference is cleared.
        CountDownTimer auto = new CountDownTimer(5000, 1000) {
            @Override
            public void onFinish() {
                if (nearObject) {
                    if (lampOn) {
                        setTorch(false);
                        playFeedback();
                        cancelTimeout();
                        lampOn = false;
                    }
                    if (lampStored) {
                        MainActivity.setFlashlight(false);
                        prefs.putBoolean(false, "Tap Lamp Lamp State");
                    }
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        };
        auto.start();
    }

    //Overriden methods
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // Resets the flags and loads the helpers that onStartCommand uses. rangeFound is restored
        // from preferences, so a peak found in an earlier run keeps isShake on the upper branch.
        sensorMath = SensorMath.getInstance();
        active = true;
        running = true;
        lampOn = false;
        logger = Logger.getInstance();
        prefs = PreferenceStore.getInstance(TL_Application.getInstance().getApplicationContext());
        rangeFound = prefs.getBoolean("Max_Range_is_upper_peak", false);
        // On API 23 and above the torch is driven through MainActivity, which is given the
        // CameraManager here.
        if (Build.VERSION.SDK_INT >= 23) {
            //Camera Initialization as part of singleton instance
            MainActivity.initCamera((CameraManager) TL_Application.getInstance().getApplicationContext()
                    .getSystemService(Context.CAMERA_SERVICE));
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // sensorManager stays null if onStartCommand never ran.
        if (sensorManager != null) {
            sensorManager.unregisterListener(accelListener);
            sensorManager.unregisterListener(proximityListener);
        }
        // Clearing running ends the shake loop at its next check.
        active = false;
        running = false;
        if (timerTask != null) {
            timerTask.cancel();
        }
        cancelTimeout();
        // Only the path below API 23 opens camera, so this release frees a camera still held at
        // shutdown.
        if (camera != null)
            camera.release();
        super.onDestroy();
        // Sends the action that ServiceRestartReceiver restarts the service on. It is skipped when
        // there is no accelerometer, so the stopSelf in registerSensors does not lead to a
        // restart.
        if (sensorAvailable) {
            Intent broadcastIntent = new Intent("servicestopped");
            logger.log("Tap lamp Service stopped");
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command registers the listeners and, only when an accelerometer exists,
        // starts a shake thread and posts the notification.
        registerSensors();
        if (sensorAvailable) {
            startShakeThread();
            showNotification();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
