/*
 * Supplies an AlertDialog.Builder tied to an activity and theme resource; callers must handle a
 * null result before building a dialog.
 */
package com.symeren.squatsscales;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;

class YesNoDialog_ThemeBuilderAllocator {
    // Themed builders need API 11; older versions get null.
    @SuppressLint("ObsoleteSdkInt")
    static AlertDialog.Builder allocate(Activity activity, int theme) {
        // The lint suppression covers builds whose minimum SDK already makes this check always
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AlertDialog.Builder(activity, theme);
        }
        return null;
    }
}
