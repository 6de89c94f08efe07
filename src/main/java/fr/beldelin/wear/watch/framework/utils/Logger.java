/*
 * Routes app log calls to the Android log under one tag taken from the application, prefixing each
 * message with the caller's tag. It can also keep recent lines in memory. That in-memory stack
 * exists only after activateStack finds the DEBUG preference true and until deactivateStack clears
 * it; while it is null, every level skips it.
 */
package fr.beldelin.wear.watch.framework.utils;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import fr.beldelin.wear.watch.framework.AbstractApplication;

import java.util.ArrayList;

public class Logger {

    public static ArrayList<String> logStack;

    public static void activateStack(Context context) {
        if ((PreferenceManager.getDefaultSharedPreferences(context)).getBoolean("DEBUG", false)) {
            logStack = new ArrayList<>();
        }
    }

    private static void addLogToStack(String priority, String tag, String message) {
        if (logStack != null) {
            // The size is checked before adding: once the list holds 201 lines, the oldest is
            // dropped first, so it never grows past 201.
            if (logStack.size() > 200) {
                logStack.remove(0);
            }
            logStack.add(priority + " " + tag + " - " + message);
        }
    }

    public static void v(String tag, String message) {
        addLogToStack("V", tag, message);
        String logTag = AbstractApplication.getInstance().getLogTag();
        // Verbose, debug and info lines reach the Android log only if that level is enabled for
        // the app tag; warnings and errors are always written.
        if (Log.isLoggable(logTag, Log.VERBOSE)) {
            Log.v(logTag, tag + " - " + message);
        }
    }

    public static void d(String tag, String message) {
        addLogToStack("D", tag, message);
        String logTag = AbstractApplication.getInstance().getLogTag();
        if (Log.isLoggable(logTag, Log.DEBUG)) {
            Log.d(logTag, tag + " - " + message);
        }
    }

    public static void i(String tag, String message) {
        addLogToStack("I", tag, message);
        String logTag = AbstractApplication.getInstance().getLogTag();
        if (Log.isLoggable(logTag, Log.INFO)) {
            Log.i(logTag, tag + " - " + message);
        }
    }

    public static void w(String tag, String message) {
        addLogToStack("W", tag, message);
        String logTag = AbstractApplication.getInstance().getLogTag();
        Log.w(logTag, tag + " - " + message);
    }

    public static void e(String tag, String message, Exception e) {
        addLogToStack("E", tag, message);
        String logTag = AbstractApplication.getInstance().getLogTag();
        // The exception goes to the Android log only; the stack keeps just the message.
        Log.e(logTag, tag + " - " + message, e);
    }

    public static void deactivateStack() {
        logStack = null;
    }
}
