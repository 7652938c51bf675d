/*
 * Tests the receivers behind the notification buttons and the restarts after boot or after the
 * service stops. The notification test builds TapLampService so notification 121 is posted, then
 * clicks its inflated views through Device.notification, which sends the buttons' broadcasts;
 * press idles the main looper so they are delivered. The receiver's strobe thread and the camera
 * it holds are read through reflection. tearDown destroys a built service before resetting statics
 */
package com.renlaro.taplamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.services.TapLampService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = Device.prefs();
    private ServiceController<TapLampService> service;

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        Device.reset();
    }

    private void press(int button) {
        Device.notification(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Thread strobeThread() {
        // The strobe thread is a static of the receiver class, so every receiver instance shares
        // it
        return ReflectionHelpers.getStaticField(NotificationIntentReceiver.class, "strobeThread");
    }

    private Camera receiverCamera() {
        // Takes the first receiver registered for the strobe action and reads its camera field;
        // null means it holds no camera at that moment
        Object receiver = shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("notification_strobe1")).get(0);
        return ReflectionHelpers.getField(receiver, "camera");
    }

    @Test
    public void notificationButtonsSwitchAutoLampAndStrobe() throws Exception {
        Device.give(true, true);
        // Auto on and strobe speed 4 are stored before the service starts and posts the
        // notification
        prefs.putBoolean(true, "Tap Lamp Service State");
        prefs.putInt(4, "Tap Lamp Strobe Val");
        service = Robolectric.buildService(TapLampService.class).create().startCommand(0, 1);

        press(R.id.B_NAuto);
        assertFalse(prefs.getBoolean("Tap Lamp Service State", true));
        // Each press flips auto, with the matching toast
        assertEquals("Automatic feature turned off", ShadowToast.getTextOfLatestToast());
        press(R.id.B_NAuto);
        assertTrue(prefs.getBoolean("Tap Lamp Service State", false));
        assertEquals("Automatic feature turned on", ShadowToast.getTextOfLatestToast());

        press(R.id.B_NLamp);
        assertTrue(prefs.getBoolean("Tap Lamp Lamp State", false));
        // The preference changes on the press, and the torch follows within 300 ms of looper time
        Device.idleFor(300);
        assertTrue(Device.torch());
        press(R.id.B_NLamp);
        assertFalse(prefs.getBoolean("Tap Lamp Lamp State", true));
        Device.idleFor(300);
        assertFalse(Device.torch());

        press(R.id.B_NStrobe);
        assertTrue(NotificationIntentReceiver.strobing);
        assertTrue(prefs.getBoolean("Tap Lamp Strobe State", false));
        Thread first = strobeThread();
        Camera lit = null;
        // Polls up to 300 rounds, each about 10 ms of real time plus 10 ms of looper time, until
        // the receiver's camera is in torch mode
        for (int i = 0; i < 300 && lit == null; i++) {
            Thread.sleep(10);
            Device.idleFor(10);
            Camera camera = receiverCamera();
            if (camera != null && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()))
                lit = camera;
        }
        assertNotNull(lit);
        // Then waits until the receiver holds no camera, so the stop press lands in an off phase
        for (int i = 0; i < 300 && receiverCamera() != null; i++) {
            Thread.sleep(10);
            Device.idleFor(10);
        }
        press(R.id.B_NStrobe); //stopped after a toggle that turned the torch off
        assertFalse(NotificationIntentReceiver.strobing);
        assertFalse(prefs.getBoolean("Tap Lamp Strobe State", true));
        // After the stop, 700 ms of idling and the join let the thread finish its last round; 200
        // ms more run its posts, after which the lit camera is released and the field cleared
        Device.idleFor(700);
        first.join(); //the strobe thread's last round
        Device.idleFor(200);
        assertTrue(shadowOf(lit).isReleased());
        assertNull(receiverCamera());

        press(R.id.B_NStrobe);
        first = strobeThread();
        press(R.id.B_NStrobe);
        press(R.id.B_NStrobe); //off and on again within one round: the first thread ends
        first.join(2000);
        assertFalse(first.isAlive());
        // A last press stops the second thread, which is joined so it does not run on into the
        // next test
        press(R.id.B_NStrobe);
        strobeThread().join();
    }

    @Test
    public void bootStartsTheServiceAndAStoppedServiceRestartsWhileAutoIsOn() {
        prefs.putBoolean(false, "Tap Lamp Service State");
        // Boot with auto stored off: nothing starts at once, and the service start comes after
        // 5000 ms
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.startedService());
        Device.idleFor(5000);
        assertEquals(TapLampService.class.getName(), Device.startedService());

        // With auto off, servicestopped starts nothing; once auto is on, the same broadcast
        // restarts the service at once. The boot start was already taken off the queue above, so
        // each null here concerns only the latest broadcast
        app.sendBroadcast(new Intent("servicestopped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.startedService());
        prefs.putBoolean(true, "Tap Lamp Service State");
        app.sendBroadcast(new Intent("servicestopped"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TapLampService.class.getName(), Device.startedService());
    }
}
