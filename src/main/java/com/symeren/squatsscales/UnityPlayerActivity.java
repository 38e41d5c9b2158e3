package com.symeren.squatsscales;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {
    // Created on demand by CreateUnityPlayer; MainActivity adds it to its layout.
    protected UnityPlayer mUnityPlayer;
    protected boolean mUnityPlayerVisible;

    protected void CreateUnityPlayer() {
        mUnityPlayer = new UnityPlayer(this);
    }
}
