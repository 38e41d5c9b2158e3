/*
 * Shows a two-button yes/no question on the handler's thread and reports the answer as a boolean.
 * The builder comes from YesNoDialog_ThemeBuilderAllocator with the light device-default theme,
 * falling back to a plain builder. The resource overload resolves the title and delegates.
 */
package com.symeren.squatsscales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

class YesNoDialog {
    interface OnSelectListener {
        void onSelect(boolean yes);
    }

    /// <summary>Yes/no question; null button labels take the platform's yes and no. Back answers no.</summary>
    static void showEx(final Activity activity, Handler handler, final int dialog_id, final String title, final String msg, final String btn_yes, final String btn_no, final OnSelectListener ev_Click) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = YesNoDialog_ThemeBuilderAllocator.allocate(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                // A null result from the allocator is covered here, so the dialog still shows with
                // the activity's default theme.
                if (builder == null) builder = new AlertDialog.Builder(activity);
                if (dialog_id != 0) builder.setIcon(dialog_id);
                builder.setTitle(title).setMessage(msg);
                // One listener serves both buttons. For example, a press on the negative button
                // gives which == BUTTON_NEGATIVE, so onSelect(false).
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ev_Click.onSelect(which == DialogInterface.BUTTON_POSITIVE);
                    }
                };
                // For instance, btn_yes "Exit" labels the button Exit, while null uses the
                // platform's yes string.
                builder.setPositiveButton(btn_yes != null ? btn_yes : activity.getString(android.R.string.yes), onClick);
                builder.setNegativeButton(btn_no != null ? btn_no : activity.getString(android.R.string.no), onClick);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ev_Click.onSelect(false);
                    }
                });
                builder.show();
            }
        });
    }

    /// <summary>The title comes from the string resource msg_id and the message is summary.</summary>
    static void showEx(Activity activity, Handler handler, int dialog_id, int msg_id, String btn_yes, String btn_no, String summary, OnSelectListener ev_Click) {
        // The argument order differs: summary comes last here but is passed as msg, after the
        // title and before the labels.
        showEx(activity, handler, dialog_id, activity.getString(msg_id), summary, btn_yes, btn_no, ev_Click);
    }
}
