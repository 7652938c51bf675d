/*
 * Drives MainActivity through Robolectric and checks what the user would see and what the app
 * changes: button states, toasts, stored preferences, the torch, permission requests, started
 * services and the notification. Each test fakes the hardware with Device.give and may seed
 * preferences before start builds the activity; clicks and menu actions follow, and Device.idleFor
 * or Device.waitFor let delayed or threaded work happen before asserting. The strobe runs on a
 * thread the activity keeps, so those tests join it through reflection before the torch is read.
 * tearDown resets the statics through Device so no test leaks state into the next
 */
package com.renlaro.taplamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renlaro.taplamp.a.SoundPlayer;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.d.VibrationHelper;
import com.renlaro.taplamp.services.TapLampService;
import com.renlaro.taplamp.tools.CrashHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Toast expected with each camera request, at launch and on every repeat after a denial
     */
    private static final String ASK = "Flash light tool comes with camera so we need the cammera permission";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written before start so the activity launches with those values, and read afterwards to
     * check what it saved
     */
    private final PreferenceStore prefs = Device.prefs();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so static flags and camera fields always
        // start clean
        Device.reset();
    }

    private void start() {
        // setup() takes the activity through create, start, postCreate, resume and visible; idling
        // then runs what those steps posted for now, but nothing delayed
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // Unchecked cast: a wrong T throws ClassCastException at the caller's assignment
        return (T) activity.findViewById(id);
    }

    private boolean pressed(int buttonId) {
        // A button counts as pressed only when its text has exactly the colorPrimaryDark color;
        // any other color reads as not pressed
        return ((Button) view(buttonId)).getCurrentTextColor() == app.getResources().getColor(R.color.colorPrimaryDark);
    }

    @Test
    public void mainScreenOpensStyledFromPrefsAndAsksForTheCamera() {
        Device.give(true, true);
        // Auto is stored off, yet the assertions below find it on and saved: launching turns auto
        // on
        prefs.putBoolean(false, "Tap Lamp Service State");
        prefs.putBoolean(true, "Tap Lamp Lamp State");
        // Expected back as progress 7 on a bar whose maximum is 10
        prefs.putInt(7, "Tap Lamp Strobe Val");
        start();

        Toolbar toolbar = view(R.id.toolbar);
        assertEquals("Tap Lamp", toolbar.getTitle());
        assertNotNull(activity.getSupportActionBar());
        assertTrue(prefs.getBoolean("Tap Lamp Service State", false));
        assertEquals("AUTO", ((TextView) view(R.id.T_auto)).getText().toString());
        assertEquals("AUTO", ((Button) view(R.id.B_TapOn)).getText().toString());
        assertTrue(pressed(R.id.B_TapOn));
        assertTrue(pressed(R.id.B_lamp));
        assertFalse(pressed(R.id.B_StrobeOn));
        SeekBar strobeBar = view(R.id.SL_Strobe);
        assertEquals(10, strobeBar.getMax());
        assertEquals(7, strobeBar.getProgress());
        // Without a grant the camera permission is asked for during launch, together with the ASK
        // toast
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ASK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedAnswerTakesTheCameraAndStartsTheServiceAfterTwoSeconds() throws Exception {
        Device.give(true, true);
        start();
        Device.answerPermissions(activity, true);
        assertEquals("Tap Lamp started successfully!", ShadowToast.getTextOfLatestToast());

        view(R.id.B_lamp).performClick();
        assertTrue(Device.torchTurns(true));
        // No service yet right after the grant; its start waits for 2000 ms of looper time
        assertNull(Device.startedService());
        Device.idleFor(2000);
        assertEquals(TapLampService.class.getName(), Device.startedService());
    }

    @Test
    public void deniedAnswerAsksAgainAfterThreeSeconds() {
        Device.give(true, true);
        start();
        Device.answerPermissions(activity, false);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tap Lamp requires the camera(Flash light) permission"));
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        // 2900 + 100 = 3000 ms: the same request object remains after 2900 ms, and a new one is
        // made once 3000 ms have passed
        Device.idleFor(2900);
        assertSame(first, shadowOf(activity).getLastRequestedPermission());
        Device.idleFor(100);
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        assertEquals(ASK, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedAtStartStartsWithoutAsking() throws Exception {
        Device.give(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        // With the permission already held no request is made at all
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Device.idleFor(2000);
        assertEquals(TapLampService.class.getName(), Device.startedService());
    }

    @Test
    public void noFlashFinishesAndNoAccelerometerStartsNoService() {
        // The first launch has the flash but no accelerometer; its last toast is the
        // missing-sensor one
        Device.give(true, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        List<String> toasts = Device.toasts();
        assertTrue(toasts.get(toasts.size() - 1).startsWith("Since accelerometer sensor is not available"));
        // The second launch, without the flash, finishes at once; startedService reads the queue
        // of both launches, so null after 2000 ms shows neither started the service
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();
        assertTrue(activity.isFinishing());
        assertTrue(Device.toasts().contains("No flashlight found on your phone! Sorry."));
        Device.idleFor(2000);
        assertNull(Device.startedService());
    }

    @Test
    public void lampButtonSwitchesTheTorch() throws Exception {
        Device.give(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();

        view(R.id.B_lamp).performClick();
        assertTrue(Device.torchTurns(true));
        assertTrue(prefs.getBoolean("Tap Lamp Lamp State", false));
        assertTrue(pressed(R.id.B_lamp));

        // Turning off updates the preference and the button at once, while the torch stays lit
        // until exactly 300 ms later: still on at 299, off at 300
        view(R.id.B_lamp).performClick();
        assertFalse(prefs.getBoolean("Tap Lamp Lamp State", true));
        assertFalse(pressed(R.id.B_lamp));
        Device.idleFor(299);
        assertTrue(Device.torch());
        Device.idleFor(1);
        assertFalse(Device.torch());
    }

    @Test
    public void strobeBlinksAtTheSavedSpeedUntilStopped() throws Exception {
        Device.give(true, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start();
        ((SeekBar) view(R.id.SL_Strobe)).setProgress(0);
        // Progress 0 is saved straight away as the strobe speed
        assertEquals(0, prefs.getInt("Tap Lamp Strobe Val", -1));

        NotificationIntentReceiver.strobing = true; //the notification's strobe runs: the button is ignored
        view(R.id.B_StrobeOn).performClick();
        assertFalse(MainActivity.strobing);
        NotificationIntentReceiver.strobing = false;

        view(R.id.B_StrobeOn).performClick();
        assertTrue(MainActivity.strobing);
        assertTrue(pressed(R.id.B_StrobeOn));
        // At progress 0 the first flash is expected no sooner than 350 ms, measured in real time
        // with System.nanoTime since the strobe runs on its own thread
        long began = System.nanoTime();
        assertTrue(Device.torchTurns(true));
        assertTrue(System.nanoTime() - began >= 350_000_000L);
        assertTrue(Device.torchTurns(false));

        view(R.id.B_StrobeOn).performClick();
        assertFalse(MainActivity.strobing);
        ((Thread) ReflectionHelpers.getField(activity, "strobeThread")).join();
        // The join waits for the strobe thread's last round; idling 500 ms then runs anything it
        // posted, after which the torch must be off
        Device.idleFor(500);
        assertFalse(Device.torch());

        view(R.id.B_StrobeOn).performClick();
        assertTrue(MainActivity.strobing);
        // Three quick clicks turn the strobe off and on inside one round; the first thread must
        // end within 2000 ms rather than keep running beside the new one
        Thread first = ReflectionHelpers.getField(activity, "strobeThread");
        view(R.id.B_StrobeOn).performClick();
        view(R.id.B_StrobeOn).performClick(); //off and on again within one round: the first thread ends
        first.join(2000);
        assertFalse(first.isAlive());

        assertTrue(Device.torchTurns(true));
        assertTrue(Device.torchTurns(false));
        controller.pause().stop(); //stopped after a toggle that turned the torch off: it stays off
        assertFalse(MainActivity.strobing);
        ((Thread) ReflectionHelpers.getField(activity, "strobeThread")).join();
        // Joined and then idled so the last round's posts have run before the torch is read
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.torch());
    }

    @Test
    public void autoButtonSwitchesShakeDetection() {
        Device.give(true, true);
        start();
        Button auto = view(R.id.B_TapOn);
        TextView label = view(R.id.T_auto);

        // The first click turns auto off: label emptied, button unpressed, a toast, and no service
        // queued
        auto.performClick();
        assertFalse(prefs.getBoolean("Tap Lamp Service State", true));
        assertEquals("", label.getText().toString());
        assertFalse(pressed(R.id.B_TapOn));
        assertEquals(app.getString(R.string.shake_service_turned_off), ShadowToast.getTextOfLatestToast());
        assertNull(Device.startedService());

        // The null above shows nothing was queued before, so the service start seen after this
        // click comes from the click itself
        auto.performClick();
        assertTrue(prefs.getBoolean("Tap Lamp Service State", false));
        assertEquals("AUTO", label.getText().toString());
        assertTrue(pressed(R.id.B_TapOn));
        assertEquals(app.getString(R.string.shake_service_turned_on), ShadowToast.getTextOfLatestToast());
        assertEquals(TapLampService.class.getName(), Device.startedService());
    }

    @Test
    public void informationShowsTheHelpPage() throws Exception {
        Device.give(true, true);
        start();
        Toolbar toolbar = view(R.id.toolbar);
        // Fires the menu item as if the user had picked it from the toolbar menu
        toolbar.getMenu().performIdentifierAction(R.id.info, 0);

        // Showing the help panel hides the settings panel with GONE, while its close button later
        // leaves it INVISIBLE
        assertEquals(View.VISIBLE, view(R.id.linearLayout4).getVisibility());
        assertEquals(View.GONE, view(R.id.linearLayout5).getVisibility());
        // The WebView loads the page from the app's assets; the next line checks that asset really
        // contains the app name
        assertEquals("file:android_asset/information.html", shadowOf((android.webkit.WebView) view(R.id.WV_information)).getLastLoadedUrl());
        // The \A delimiter makes Scanner read the whole stream as one token
        assertTrue(new Scanner(app.getAssets().open("information.html")).useDelimiter("\\A").next().contains("Tap Lamp"));
        view(R.id.B_voila).performClick();
        assertEquals(View.INVISIBLE, view(R.id.linearLayout4).getVisibility());
    }

    @Test
    public void settingsSaveNotificationsBeepAndSensitivity() {
        Device.give(true, true);
        start();
        Toolbar toolbar = view(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
        assertEquals(View.VISIBLE, view(R.id.linearLayout5).getVisibility());
        assertEquals(View.GONE, view(R.id.linearLayout4).getVisibility());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        CheckBox notiBox = view(R.id.CB_NotiTool);
        // The box starts checked; two clicks bring it back on with notification 121 posted, and a
        // third turns it off, with the notification gone after 500 ms
        assertTrue(notiBox.isChecked());
        notiBox.performClick();
        notiBox.performClick();
        assertTrue(prefs.getBoolean("Tap Lamp Notifications", false));
        assertNotNull(shadowOf(notifications).getNotification(121));
        notiBox.performClick();
        assertFalse(prefs.getBoolean("Tap Lamp Notifications", true));
        Device.idleFor(500);
        assertNull(shadowOf(notifications).getNotification(121));

        // The one box switches both the sound and the vibration flags
        view(R.id.CB_beep).performClick();
        assertFalse(prefs.getBoolean("Tap Lamp Beep And Vibrate", true));
        assertFalse(SoundPlayer.getInstance().enabled);
        assertFalse(VibrationHelper.getInstance().enabled);

        // Progress maps to sensitivity in twentieths: 6/20 = 0.3 and 10/20 = 0.5
        SeekBar sens = view(R.id.SL_Sens);
        assertEquals(20, sens.getMax());
        assertEquals(6, sens.getProgress()); //the default sensitivity 0.3
        sens.setProgress(10);
        // The threshold follows the bar while it moves, but the preference is written only in
        // onStopTrackingTouch, called here by hand since setProgress ends no touch
        assertEquals(0.5f, TapLampService.shakeThreshold, 0f);
        shadowOf(sens).getOnSeekBarChangeListener().onStopTrackingTouch(sens);
        assertEquals(0.5f, prefs.getFloat("Tap Lamp sens", 0f), 0f);

        view(R.id.B_SDone).performClick();
        assertEquals(View.INVISIBLE, view(R.id.linearLayout5).getVisibility());
    }

    @Test
    public void uncaughtExceptionReachesCrashHandlerAndThePreviousHandler() throws Exception {
        final List<Throwable> handed = new ArrayList<>();
        // Installed before start so the activity's CrashHandler captures it as the previous
        // handler; it records what reaches it
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handed.add(throwable));
        start();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        final RuntimeException crash = new RuntimeException("crash");
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join returns once the thread has died, which is after its uncaught handler has run, so
        // the asserts see the outcome
        thread.join();
        assertTrue(activity.isFinishing());
        // Chained exactly once, with the very exception thrown
        assertEquals(1, handed.size());
        assertSame(crash, handed.get(0));
    }
}
