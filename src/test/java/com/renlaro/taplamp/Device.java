/*
 * Robolectric helpers shared by the test classes here. give fakes the hardware before a test
 * starts anything, and answerPermissions stands in for the user. The rest advance the main looper
 * or read back what the app did to the torch, toasts, started services and notification views.
 * reset undoes the statics a test may have changed, and each test class calls it from its @After.
 * Helpers that wait mix real sleeps, for work on other threads, with looper idling, for work
 * posted to the main thread
 */
package com.renlaro.taplamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.renlaro.taplamp.a.SoundPlayer;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.d.VibrationHelper;
import com.renlaro.taplamp.services.TapLampService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

//The phone the app runs on under Robolectric: a back camera with flash, and the sensors asked for
class Device {
    /**
     * Maximum range given to the fake accelerometer; the x readings the service tests send, 16 and
     * 9, lie below it
     */
    static final float ACCEL_RANGE = 19.6f;
    /**
     * Read once when the class is first loaded, which the test classes' field setup does before
     * any test body runs, so reset can put back the handler that was there before any activity
     * installed its CrashHandler
     */
    private static final Thread.UncaughtExceptionHandler DEFAULT_HANDLER = Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Registers camera "0" with both the camera2 CameraManager and the legacy Camera list, so
     * either API finds it; the flash feature and the accelerometer follow the flags, while a
     * proximity sensor is always added
     */
    static void give(boolean flash, boolean accelerometer) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        if (accelerometer) {
            Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadowOf(accel).setMaximumRange(ACCEL_RANGE);
            shadowOf(sensors).addSensor(accel);
        }
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        // Records the torch as off so torch() has a state to read before the app touches the
        // camera; the checked exception is rethrown unchecked so callers need no throws clause
        try {
            cameras.setTorchMode("0", false);
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    //The user answers the last permission request; Android hands the answer to the activity
    static void answerPermissions(Activity activity, boolean granted) {
        // Needs a request to have been made, and answers only the latest one
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A grant in the shadow application makes later permission checks pass, as a real grant
        // would
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else //denied once, not for good
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true);
        // Every requested permission gets the same answer, e.g. two names give {GRANTED, GRANTED}
        // or {DENIED, DENIED}
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The "@android:requestPermissions:" who-string is the one Activity routes to
        // onRequestPermissionsResult, so the activity gets the answer as if from the system dialog
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
    }

    //Statics that outlive a test in Robolectric's sandbox
    static void reset() {
        MainActivity.strobing = false;
        NotificationIntentReceiver.strobing = false;
        TapLampService.shakeThreshold = 0.7f;
        SoundPlayer.getInstance().enabled = true;
        VibrationHelper.getInstance().enabled = true;
        // Clears the camera fields MainActivity keeps as statics, so none carry over into the next
        // test
        ReflectionHelpers.setStaticField(MainActivity.class, "cameraManager", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "cameraId", "");
        ReflectionHelpers.setStaticField(MainActivity.class, "camera", null);
        ReflectionHelpers.setStaticField(TapLampService.class, "notificationManager", null);
        // Without this, the next CrashHandler would capture the previous test's handler as the one
        // to chain to
        Thread.setDefaultUncaughtExceptionHandler(DEFAULT_HANDLER);
    }

    static PreferenceStore prefs() {
        return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs every message due within it;
     * this is how tests check delays such as the 2000 ms before the service starts
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String startedService() {
        // getNextStartedService removes the intent it returns, so each started service is reported
        // once and null means none is pending
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    //Runs the main looper until the condition holds, for at most two seconds of real time
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 10 ms sleep give about two seconds; idle() runs only messages already due
        // and does not move the looper's clock
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more so a condition met in the last round still counts
        return condition.getAsBoolean();
    }

    static boolean torchTurns(boolean on) throws InterruptedException {
        // False if the torch has not reached the wanted state within waitFor's limit
        return waitFor(() -> torch() == on);
    }

    //The view that notification 121 shows, as the status bar inflates it
    static View notification(int id) {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call inflates a fresh copy of the RemoteViews; clicking a view from it sends that
        // button's pending intent, which the tests use as a tap on the notification
        return shadowOf(notifications).getNotification(121).contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Reads each shadow's private text field; the list keeps the order in which the toasts
        // were shown, oldest first
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        return texts;
    }

    static boolean torch() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // Camera "0" is the only one give registers
        return shadowOf(cameras).getTorchMode("0");
    }
}
