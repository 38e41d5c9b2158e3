/*
 * Thin helpers that write to Android's log under one tag, plus enter and leave, which bracket
 * nested sections with opening and closing lines.
 */
package com.symeren.squatsscales;

import android.util.Log;

import java.util.ArrayDeque;

class TLog {
    private static final String TAG = "TLog";
    // Names opened by enter; leave closes the most recent one.
    private static final ArrayDeque<String> mNames = new ArrayDeque<String>();

    static void v(String msg) {
        Log.v(TAG, msg);
    }

    static void i(String msg) {
        Log.i(TAG, msg);
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }

    static synchronized void enter(String name) {
        mNames.push(name);
        Log.v(TAG, name + " {");
    }

    static synchronized void leave() {
        // The stack is shared by all threads. With nothing open, poll yields null and the line
        // reads "null }".
        String name = mNames.poll();
        Log.v(TAG, name + " }");
    }

    static void logException(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}
