package com.renlaro.taplamp.tools;

import android.app.Activity;

import com.renlaro.taplamp.b.Logger;

//Logs an uncaught exception, finishes the activity and hands the exception on to the handler installed before
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Activity activity = null;
    private Thread.UncaughtExceptionHandler previousHandler = null;

    public CrashHandler(Activity activity) {
        this.activity = activity;
        // The default handler at construction time; every exception this handler sees is passed on
        // to it.
        this.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Logger.getInstance().log("Uncaught exception " + throwable);
        activity.finish();
        // Chained after finish, since the previous handler may end the process.
        if (previousHandler != null)
            previousHandler.uncaughtException(thread, throwable);
    }
}
