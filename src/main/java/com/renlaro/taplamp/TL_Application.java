/*
 * Keeps the running Application in a static field from onCreate on, so getInstance returns null
 * before that
 */
package com.renlaro.taplamp;

import android.app.Application;

public class TL_Application extends Application {
    private static TL_Application instance = null;

    public static TL_Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
