package com.symeren.squatsscales;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

class ExceptionLogger {
    /// <summary>Logs the stack trace and appends it, with the time, to a file in the external files folder. Never throws.</summary>
    static void Log(Context context, Exception ex) {
        try {
            String trace = Log.getStackTraceString(ex);
            TLog.e(trace);
            FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null), "exceptions.txt"), true);
            try {
                writer.write(new Date() + "\n" + trace + "\n");
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            TLog.logException(e);
        }
    }
}
