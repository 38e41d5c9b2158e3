/*
 * Builds text-entry and message dialogs on the handler's thread and reports the answer through a
 * listener. Both kinds share Allocate for icon, title and message. The overloads taking a resource
 * id resolve the string with activity.getString and delegate. The text dialog can also close
 * itself after a delay by pressing its own OK button, so an unanswered prompt yields the field's
 * current text.
 */
package com.symeren.squatsscales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;

class TextDialog {
    interface OnSelectListener {
        void onSelect(String selected);
    }

    interface OnCancelListener {
        void onCancel();
    }

    /// <summary>Asks for a text that starts as msg; OK gives the field's text. Cancellable only with ev_Cancel.</summary>
    static void show(final Activity activity, final Handler handler, final int dialog_id, final String title, final String msg, final String summary, final int autoclose_seconds, final OnSelectListener ev_Click, final OnCancelListener ev_Cancel) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The field is final so the OK listener can read whatever the user typed at the
                // moment of the press.
                final EditText edit = new EditText(activity);
                edit.setText(msg);
                AlertDialog.Builder builder = Allocate(activity, dialog_id, title, summary);
                builder.setView(edit);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with any AlertDialog button, the press also dismisses the dialog.
                        ev_Click.onSelect(edit.getText().toString());
                    }
                });
                builder.setCancelable(ev_Cancel != null);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ev_Cancel.onCancel();
                    }
                });
                // show returns the dialog, which is kept so the delayed close can check it and
                // click its button.
                final AlertDialog dialog = builder.show();
                // Zero or a negative value turns auto-close off.
                if (autoclose_seconds > 0) {
                    // Closes as if OK were pressed, unless the dialog was answered before.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The click runs through the OK listener, so ev_Click gets the field's
                            // text. With autoclose_seconds 2 the delay is 2 * 1000L = 2000 ms,
                            // computed in long so large counts do not overflow int.
                            if (dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        }
                    }, autoclose_seconds * 1000L);
                }
            }
        });
    }

    /// <summary>The field's starting text comes from the string resource msg_id.</summary>
    static void show(Activity activity, Handler handler, int dialog_id, int msg_id, String title, String summary, int autoclose_seconds, OnSelectListener ev_Click, OnCancelListener ev_Cancel) {
        show(activity, handler, dialog_id, title, activity.getString(msg_id), summary, autoclose_seconds, ev_Click, ev_Cancel);
    }

    /// <summary>Shows summary with an OK button only; OK gives onSelect(null).</summary>
    static void showMessage(final Activity activity, Handler handler, final int dialog_id, final String title, final String summary, final OnSelectListener ev_Click) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = Allocate(activity, dialog_id, title, summary);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ev_Click.onSelect(null);
                    }
                });
                // Back and outside touches are ignored, so OK is the only way out.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /// <summary>The title comes from the string resource msg_id.</summary>
    static void showMessage(Activity activity, Handler handler, int dialog_id, int msg_id, String summary, OnSelectListener ev_Click) {
        showMessage(activity, handler, dialog_id, activity.getString(msg_id), summary, ev_Click);
    }

    private static AlertDialog.Builder Allocate(Activity activity, int dialog_id, String title, String summary) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // A dialog_id of 0 means no icon, and any other value is used as a drawable resource id.
        if (dialog_id != 0) builder.setIcon(dialog_id);
        return builder.setTitle(title).setMessage(summary);
    }
}
