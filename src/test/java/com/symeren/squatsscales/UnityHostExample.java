/*
 * Drives MainActivity through the same sequence of calls the game makes and prints each call with
 * its returned string, so the output reads as a transcript. Device status is printed before
 * linking, after linking and after data arrives, and values are pumped once after each sent
 * packet, so each answer shows how the preceding Bluetooth step changed the activity's state.
 */
package com.symeren.squatsscales;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/// <summary>The README's start: Android launches MainActivity under Robolectric, a scale is played through
/// Robolectric's Bluetooth shadows, and the Unity game's calls are made and their answers printed.
/// It asserts nothing; `mvn test` leaves it out.</summary>
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    static void print(String call, String answer) {
        System.out.println(call + " -> \"" + answer.replace("\n", "\\n") + "\"");
    }

    @Test
    public void playTheGame() throws Exception {
        MainActivity activity = MainActivityTest.launch().get();
        // Runs main-looper tasks due within half a second, so work the activity posted at launch
        // has run before the game's first call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Prints true only when the player view's direct parent is the activity's main layout.
        System.out.println("Unity player attached: " + (activity.mUnityPlayer.getParent() == activity.mLayoutMain));

        print("OnUnityUpdate(0)", activity.OnUnityUpdate(0));
        BluetoothDevice scale = BleTest.found(BleTest.ADDR, "Scale");
        print("GetDeviceList()", activity.GetDeviceList(""));
        print("Connect(" + BleTest.ADDR + ")", activity.Connect(BleTest.ADDR));
        print("GetDeviceStatus()", activity.GetDeviceStatus(BleTest.ADDR));
        BluetoothGattCharacteristic serial = BleTest.linkUp(scale);
        print("GetDeviceStatus()", activity.GetDeviceStatus(BleTest.ADDR));
        BleTest.send(scale, serial, BleTest.PACKET);
        print("GetDeviceStatus()", activity.GetDeviceStatus(BleTest.ADDR));
        print("PumpValues()", activity.PumpValues(BleTest.ADDR));
        BleTest.send(scale, serial, "  2 24460  01235 79");
        print("PumpValues()", activity.PumpValues(BleTest.ADDR));
        print("Disconnect()", activity.Disconnect(BleTest.ADDR));
        print("GetDeviceStatus()", activity.GetDeviceStatus(BleTest.ADDR));
        print("ExitApplication()", activity.ExitApplication(""));
        // Runs pending main-looper work so anything posted by ExitApplication runs before
        // isFinishing is read.
        MainActivityTest.idle();
        System.out.println("Activity finishing: " + activity.isFinishing());
    }
}
