/*
 * Shows a toast with a chosen text, length and placement, either at once or posted to a handler.
 * Show is the shortcut for one at the default position.
 */
package com.symeren.squatsscales;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.widget.Toast;

class Toaster implements Runnable {
    private final Context mContext;
    private final Handler mHandler;
    private final String mText;
    private final boolean mLongDuration;
    private final boolean mCenter;

    Toaster(Context context, Handler handler, String text, boolean longDuration, boolean center) {
        mContext = context;
        mHandler = handler;
        mText = text;
        mLongDuration = longDuration;
        mCenter = center;
    }

    /// <summary>Shows at once without a handler, otherwise posts the toast to the handler.</summary>
    void DoShow() {
        // With a null handler the toast is made on the calling thread, which must have a Looper
        // for Toast to work.
        if (mHandler == null) run();
        else mHandler.post(this);
    }

    @Override
    public void run() {
        Toast toast = Toast.makeText(mContext, mText, mLongDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        if (mCenter) toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    static void Show(Context context, Handler handler, String text, boolean longDuration) {
        new Toaster(context, handler, text, longDuration, false).DoShow();
    }
}
