// Stand-in for the Unity engine's player view, which is a host program that is not rebuilt here.
// It is a plain empty view with only the members that the project calls; the engine's own
// rendering and game run nowhere in this build.
package com.unity3d.player;

import android.app.Activity;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Activity activity) {
        super(activity);
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public void resume() {
    }

    public void pause() {
    }
}
