/*
 * Runs TapLampService under Robolectric and feeds it sensor readings through the shadow
 * SensorManager, checking the torch, played tones, vibration, stored preferences, sent broadcasts
 * and the posted notification. Shakes are handled on a thread of the service, so sense sleeps in
 * real time before idling the main looper, and results are awaited with Device.waitFor rather than
 * asserted at once. Delays on the main looper, such as the one-second light after a strobe or the
 * five-second proximity off, are stepped with Device.idleFor. tearDown destroys the service if a
 * test has not, then resets the statics
 */
package com.renlaro.taplamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.services.TapLampService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TapLampServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = Device.prefs();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private ServiceController<TapLampService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        Device.reset();
    }

    private void start(boolean accelerometer) {
        Device.give(true, accelerometer);
        // Creates the service and sends one start with flags 0 and start id 1
        service = Robolectric.buildService(TapLampService.class).create().startCommand(0, 1);
    }

    //The phone reports these values; the service's shake thread looks every 10 ms
    private void sense(int type, float... values) throws InterruptedException {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
        // 50 ms give the shake thread about five looks; idling then runs what it posted to the
        // main looper
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        // Actions of every broadcast the app sent, in sending order
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }

    @Test
    public void shakeSwitchesTheTorchWithBeepAndVibration() throws Exception {
        start(true);
        ReflectionHelpers.setField(service.get(), "timeoutMillis", 100L); //30 s on the phone
        // 16, 8, 4 halves from axis to axis and counts as a shake: the torch comes on, a tone
        // plays and 16 is stored as the upper peak
        sense(Sensor.TYPE_ACCELEROMETER, 16f, 8f, 4f);
        assertTrue(Device.torchTurns(true));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(Device.waitFor(() -> shadowOf(vibrator).getMilliseconds() == 300L)); //the buzz comes after the beep
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(prefs.getBoolean("Max_Range_is_upper_peak", false));
        // 150 ms outlasts the 100 ms timeout set above
        Thread.sleep(150);
        assertTrue(Device.torchTurns(false)); //the timeout turns the lamp off
        assertTrue(Device.waitFor(() -> ShadowToneGenerator.getPlayedTones().size() == 2));

        // Negated values count too: the lamp comes back on, with a third tone
        sense(Sensor.TYPE_ACCELEROMETER, -16f, -8f, -4f);
        assertTrue(Device.torchTurns(true));
        assertTrue(Device.waitFor(() -> ShadowToneGenerator.getPlayedTones().size() == 3));

        service.destroy();
        service = null;
        // Destroying a running service broadcasts "servicestopped", which the receiver tests show
        // restarts the service while auto is on
        assertTrue(broadcasts().contains("servicestopped"));
    }

    @Test
    public void onlyShakesWithinTheRangeAndRatiosCount() throws Exception {
        start(true);
        sense(Sensor.TYPE_ACCELEROMETER, 9f, 4.5f, 2.25f); //the lower peak counts until the upper one is found
        assertTrue(Device.torchTurns(true));
        assertFalse(prefs.getBoolean("Max_Range_is_upper_peak", false));
        // After 9 was counted, 16 is taken as the upper peak: this shake switches the lamp off and
        // stores the flag
        sense(Sensor.TYPE_ACCELEROMETER, 16f, 8f, 4f);
        assertTrue(Device.torchTurns(false));
        assertTrue(prefs.getBoolean("Max_Range_is_upper_peak", false));
        Thread.sleep(500); //the service rests after a switch

        // Each rejected reading breaks the counted pattern: 9/4.5/2.25 now lies under the upper
        // peak, 16/19/4 has y above x, 16/4/4 has y at a quarter of x, 16/8/14 has z above y; zero
        // readings sit between them
        float[][] notShakes = {{9f, 4.5f, 2.25f}, {0f, 0f, 0f}, {16f, 19f, 4f}, {0f, 0f, 0f}, {16f, 4f, 4f},
                {0f, 0f, 0f}, {16f, 8f, 14f}, {0f, 0f, 0f}};
        for (float[] values : notShakes)
            sense(Sensor.TYPE_ACCELEROMETER, values);
        assertFalse(Device.torch());
    }

    @Test
    public void shakesDoNothingWhileAutoIsOff() throws Exception {
        start(true);
        // The preference is read while the service runs: with auto off a shake plays no tone and
        // lights nothing, and turning it back on works without a restart
        prefs.putBoolean(false, "Tap Lamp Service State");
        sense(Sensor.TYPE_ACCELEROMETER, 16f, 8f, 4f);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Device.torch());
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());

        prefs.putBoolean(true, "Tap Lamp Service State");
        sense(Sensor.TYPE_ACCELEROMETER, -16f, -8f, -4f);
        assertTrue(Device.torchTurns(true));
    }

    @Test
    public void shakeWhileStrobingStopsTheStrobeThenLightsAfterASecond() throws Exception {
        start(true);
        // With both strobe flags set, the shake clears them and the light comes 1000 ms later on
        // the looper: off at 999, on at 1000
        MainActivity.strobing = true;
        NotificationIntentReceiver.strobing = true;
        sense(Sensor.TYPE_ACCELEROMETER, 16f, 8f, 4f);
        assertTrue(Device.waitFor(() -> ShadowToneGenerator.getPlayedTones().size() == 1)); //the beep follows the delayed light
        assertFalse(MainActivity.strobing);
        assertFalse(NotificationIntentReceiver.strobing);
        Device.idleFor(999);
        assertFalse(Device.torch());
        Device.idleFor(1);
        assertTrue(Device.torch());
    }

    @Test
    public void somethingNearTurnsTheLampOffAfterFiveSeconds() throws Exception {
        start(true);
        prefs.putBoolean(true, "Tap Lamp Lamp State");
        sense(Sensor.TYPE_ACCELEROMETER, 16f, 8f, 4f);
        assertTrue(Device.torchTurns(true));
        // A proximity reading of 0 turns the lamp off after 5000 ms: still on at 4000, off at
        // 5000, with the preference cleared
        sense(Sensor.TYPE_PROXIMITY, 0f);
        Device.idleFor(4000);
        assertTrue(Device.torch());
        Device.idleFor(1000);
        assertFalse(Device.torch());
        assertFalse(prefs.getBoolean("Tap Lamp Lamp State", true));
    }

    @Test
    public void withoutAnAccelerometerTheServiceStopsItself() {
        start(false);
        // Without an accelerometer the service stops itself during start, and destroying it sends
        // no "servicestopped"
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = null;
        assertFalse(broadcasts().contains("servicestopped"));
    }

    @Test
    public void notificationCarriesTheButtonsAndOpensTheApp() {
        start(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(121);
        // The notification uses notification_layout, and tapping it opens MainActivity
        assertEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        MainActivity.strobing = true; //the app's strobe runs, so the receiver leaves the strobe alone
        // The three clicks send broadcasts in button order, each addressed explicitly to
        // NotificationIntentReceiver
        int[] buttons = {R.id.B_NAuto, R.id.B_NLamp, R.id.B_NStrobe};
        for (int button : buttons)
            Device.notification(button).performClick();
        List<String> actions = broadcasts();
        assertEquals(List.of("notification_auto", "notification_lamp", "notification_strobe1"), actions);
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            assertEquals(NotificationIntentReceiver.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void noNotificationWhenItIsSwitchedOff() {
        // Stored before start so the service already finds notifications off when it is created
        prefs.putBoolean(false, "Tap Lamp Notifications");
        start(true);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(121));
    }
}
