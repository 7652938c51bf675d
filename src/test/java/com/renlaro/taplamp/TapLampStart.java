/*
 * Runs the app's main activity under Robolectric as a user would: it sets up MainActivity, answers
 * the pending permission request with allow, and, if the app asked to start a service, builds that
 * service and runs its start command. It then prints the screen's title, label and button
 * captions, the requested permissions, toasts, service and notification state, and destroys the
 * service. Nothing is asserted.
 */
package com.renlaro.taplamp;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.renlaro.taplamp.services.TapLampService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;


//Starts Tap Lamp in its host (Robolectric) as a user would and prints what the screen and the app show.
//Run: mvn -q test -Dtest=TapLampStart
@RunWith(RobolectricTestRunner.class)
public class TapLampStart {

    @Test
    public void start() {
        Device.give(true, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Context app = RuntimeEnvironment.getApplication();

        //The user answers the camera permission request with "allow"
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Device.answerPermissions(activity, true);
        Device.idleFor(3000);

        //Android runs the service that the app started
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Stays null when no service start was recorded, so no service is built and the destroy at
        // the end is skipped.
        ServiceController<TapLampService> service = null;
        if (started != null) {
            // Delivers the recorded intent with flags 0 and start id 1.
            service = Robolectric.buildService(TapLampService.class, started).create().startCommand(0, 1);
            // Runs tasks queued on the main looper so work posted during the start command
            // finishes before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Tap Lamp main screen");
        System.out.println("  title:   " + activity.getSupportActionBar().getTitle());
        System.out.println("  label:   " + ((TextView) activity.findViewById(R.id.T_auto)).getText());
        for (int id : new int[]{R.id.B_TapOn, R.id.B_StrobeOn, R.id.B_lamp})
            System.out.println("  button:  " + ((Button) activity.findViewById(id)).getText());
        System.out.println("  asked:   " + String.join(", ", request.requestedPermissions));
        for (String toast : Device.toasts())
            System.out.println("  toast:   " + toast);
        System.out.println("  service: " + (started == null ? "not started" : started.getComponent().getShortClassName() + " started"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Robolectric's shadow returns null for an id with no posted notification, which prints
        // "none".
        System.out.println("  notification 121: " + (shadowOf(notifications).getNotification(121) != null ? "posted" : "none"));
        // Calls the service's onDestroy so it does not outlive the test.
        if (service != null)
            service.destroy();
    }
}
