/*
 * Restarts TapLampService when it receives the custom "servicestopped" action that the service's
 * onDestroy sends, or the boot-completed broadcast, but only if the stored "Tap Lamp Service
 * State" preference is true.
 */
package com.renlaro.taplamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renlaro.taplamp.b.Logger;
import com.renlaro.taplamp.c.PreferenceStore;
import com.renlaro.taplamp.services.TapLampService;

public class ServiceRestartReceiver extends BroadcastReceiver {
    //If Tap Lamp service is stopped, this will be restarted
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.getInstance().log("Tap lamp Service stopped" + intent.getAction());
        if (intent.getAction() != null) {
            if (intent.getAction().equals("servicestopped") || intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                Intent pushIntent = new Intent(context, TapLampService.class);
                // This preference defaults to false here, so when no value was ever saved the
                // service stays stopped after boot or shutdown.
                if (PreferenceStore.getInstance(context).getBoolean("Tap Lamp Service State", false)) {
                    context.startService(pushIntent);
                }
            }
        }
    }
}
