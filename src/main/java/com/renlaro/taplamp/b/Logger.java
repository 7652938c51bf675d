/*
 * Singleton logger whose methods accept a message or a float and discard it, so logging calls
 * produce no output.
 */
package com.renlaro.taplamp.b;

public class Logger {
    private static final Logger instance = new Logger();

    private Logger() {

    }

    public static Logger getInstance() {
        return instance;
    }

    //Logging is disabled
    public void logValue(float val) {
    }

    //Logging is disabled
    public void log(String msg) {
    }
}
