/*
 * Turns the screen-off, screen-on and unlock broadcasts into calls on a ScreenListener. Register
 * subscribes the receiver to those three actions on the given context. Unregister must only follow
 * a Register, since the platform throws for a receiver it does not hold.
 */
package com.symeren.squatsscales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class ScreenReceiver extends BroadcastReceiver {
    interface ScreenListener {
        void OnScreenOff();

        void OnScreenOn();

        void OnUserPresent();
    }

    private final Context mContext;
    private final ScreenListener mListener;

    ScreenReceiver(Context context, ScreenListener listener) {
        mContext = context;
        mListener = listener;
    }

    void Register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(this, filter);
    }

    void Unregister() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored. The listener runs on the main thread, where the platform
        // delivers broadcasts registered without a handler.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) mListener.OnScreenOff();
        else if (Intent.ACTION_SCREEN_ON.equals(action)) mListener.OnScreenOn();
        else if (Intent.ACTION_USER_PRESENT.equals(action)) mListener.OnUserPresent();
    }
}
