/*
 * Shows a single-choice list dialog on the handler's thread and reports the tapped row's index and
 * text.
 */
package com.symeren.squatsscales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.ArrayList;

class SelectDialog {
    interface OnSelectListener {
        void onSelect(int index, String selected);
    }

    interface OnCancelListener {
        void onCancel();
    }

    /// <summary>Single-choice list with last_index checked; a tap closes it. Cancellable only with ev_Cancel.</summary>
    static void show(final Activity activity, Handler handler, final String msg, final ArrayList<String> items, final int last_index, final OnSelectListener ev_Click, final OnCancelListener ev_Cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(msg);
                // An index outside the list checks nothing.
                int checked = last_index < items.size() ? last_index : -1;
                // With three items, last_index 1 checks the second row, while last_index 3 becomes
                // -1, so no row starts checked.
                builder.setSingleChoiceItems(items.toArray(new String[0]), checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the listener runs, and the text is read
                        // from items at tap time.
                        dialog.dismiss();
                        ev_Click.onSelect(which, items.get(which));
                    }
                });
                // Because cancelling is off when ev_Cancel is null, the cancel listener below only
                // fires when it has a target.
                builder.setCancelable(ev_Cancel != null);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ev_Cancel.onCancel();
                    }
                });
                builder.show();
            }
        });
    }
}
