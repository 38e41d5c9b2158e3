/*
 * Checks MainActivity's life cycle under Robolectric: start-up settings and the delayed Unity
 * player, refusal without external storage, screen-on handling across screen broadcasts, lock
 * screen and stop, exit, the Unity update queue and vibration. launch sets the storage and
 * Bluetooth preconditions before building the activity, and the static helpers are shared with the
 * other test classes. Broadcasts and posted work only take effect after the main looper is idled,
 * which broadcast and idle do.
 */
package com.symeren.squatsscales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /// <summary>Starts MainActivity as Android does, on a device with mounted storage and Bluetooth on.</summary>
    static ActivityController<MainActivity> launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(adapter()).setEnabled(true);
        // setup runs create, start and resume and makes the activity visible, so tests begin with
        // a running activity.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static void broadcast(String action) {
        // Delivered through the application so the activity's registered receiver gets it, and
        // idling then runs onReceive.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        idle();
    }

    @Test
    public void startAttachesTheUnityPlayerAfter500ms() {
        MainActivity activity = launch().get();
        assertTrue(keepsScreenOn(activity));
        assertEquals(MainActivity.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getExternalFilesDir(null).isDirectory());
        assertTrue(activity.getExternalCacheDir().isDirectory());
        // The player is not made during start-up but by work posted with a delay.
        assertNull(activity.mUnityPlayer);

        // Advancing the clock by 500 ms runs the delayed attach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(activity.mLayoutMain, activity.mUnityPlayer.getParent());
        assertEquals(View.VISIBLE, activity.mUnityPlayer.getVisibility());
        assertTrue(activity.mUnityPlayerVisible);
    }

    @Test
    public void startWithoutStorageToastsAndFinishes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Only create is run, as the activity gives up there.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("External storage is not ready.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenOffAndStopReleaseAndUnlockResumes() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(keepsScreenOn(activity));

        // Resume under the lock screen waits for the user to unlock.
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Restricted input mode makes the keyguard report the screen as locked.
        shadowOf(km).setinRestrictedInputMode(true);
        controller.pause().resume();
        assertFalse(keepsScreenOn(activity));
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(keepsScreenOn(activity));

        // A stop cancels the deferred resume.
        controller.pause().resume();
        // The resume just above is deferred again since the keyguard still reports locked, and
        // this stop drops that wait before any unlock.
        controller.pause().stop();
        assertFalse(keepsScreenOn(activity));
        broadcast(Intent.ACTION_USER_PRESENT);
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void exitApplicationFinishesAndUnregisters() {
        MainActivity activity = launch().get();
        // The call returns an empty string at once, but finishing happens in posted work, hence
        // the idle.
        assertEquals("", activity.ExitApplication(""));
        idle();
        assertTrue(activity.isFinishing());
        // After exit, no receiver registered by the activity remains.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void onUnityUpdateEmptiesTheQueue() {
        MainActivity activity = launch().get();
        // A command is queued directly, and one update empties the queue and answers "".
        activity.Iop_CmdStack.add("cmd");
        assertEquals("", activity.OnUnityUpdate(0));
        assertTrue(activity.Iop_CmdStack.isEmpty());
    }

    @Test
    public void notifyVibratesForTheGivenTime() {
        MainActivity activity = launch().get();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // false with 0 ms leaves the vibrator idle, while true with 300 runs it for exactly 300
        // ms.
        activity.App_Notify(false, 0);
        assertFalse(shadowOf(vibrator).isVibrating());
        activity.App_Notify(true, 300);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }
}
