/*
 * Drives MainActivity's Bluetooth calls under Robolectric by playing the device's side through
 * shadows: a scan report, an accepted link with a notifying serial characteristic, incoming
 * packets and a dropped link. The helpers follow BleHelper's path. found must come before the link
 * helpers, and linkUp before send, because send uses the gatt that Connect created. The tests
 * check the device list, status strings, packet validation and disconnect cleanup.
 */
package com.symeren.squatsscales;

import static com.symeren.squatsscales.MainActivityTest.adapter;
import static com.symeren.squatsscales.MainActivityTest.launch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    static final String ADDR = "00:11:22:33:44:55";
    /**
     * 19 characters long, and the validation test builds a 20-character packet by appending one
     * digit.
     */
    static final String PACKET = "  1 23456  01234 78";

    /// <summary>The scan reports a device with this name (null for none).</summary>
    static BluetoothDevice found(String addr, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(addr);
        shadowOf(device).setName(name);
        // getSingleLeScanCallback expects exactly one registered scan callback, the one the
        // activity's Init started. The rssi -60 and the empty record are ignored by BleHelper.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    /// <summary>The scale accepts the link: it offers its serial output, which notifies.</summary>
    static BluetoothGattCharacteristic linkUp(BluetoothDevice device) {
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The client configuration descriptor lets BleHelper write the enable-notification value,
        // which the connect test reads back.
        serial.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(serial);
        BluetoothGatt gatt = gatt(device);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(serial);
        // Reporting the connection triggers BleHelper's connected branch, which starts discovery
        // of the service registered above.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return serial;
    }

    static BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /// <summary>The scale notifies one packet, as the platform delivers it.</summary>
    static void send(BluetoothDevice device, BluetoothGattCharacteristic serial, String packet) {
        byte[] bytes = packet.getBytes();
        // The value is stored on the characteristic too, since BleHelper's handler reads it with
        // getValue.
        serial.setValue(bytes);
        shadowOf(gatt(device)).getGattCallback().onCharacteristicChanged(gatt(device), serial, bytes);
    }

    @Test
    public void deviceListHoldsNamedDevices() {
        MainActivity activity = launch().get();
        assertEquals("", activity.GetDeviceList(""));
        found(ADDR, "Scale A");
        found("00:11:22:33:44:66", "Scale B");
        found("00:11:22:33:44:77", null);
        String list = activity.GetDeviceList("");
        String a = Base64.encodeToString("Scale A".getBytes(), Base64.DEFAULT) + "@" + ADDR;
        String b = Base64.encodeToString("Scale B".getBytes(), Base64.DEFAULT) + "@00:11:22:33:44:66";
        // The unnamed device is left out. Names are encoded with Base64.DEFAULT, which ends each
        // encoding with a newline, and the two entries may come in either order.
        assertTrue(list, list.equals(a + "," + b) || list.equals(b + "," + a));
    }

    @Test
    public void connectReportsStatusThroughTheLink() throws Exception {
        MainActivity activity = launch().get();
        assertEquals("0", activity.Connect("not an address"));
        BluetoothDevice device = found(ADDR, "Scale");
        assertEquals("1", activity.Connect(ADDR));
        assertEquals("Connecting", activity.GetDeviceStatus(ADDR));
        BluetoothGattCharacteristic serial = linkUp(device);
        assertEquals("Connected", activity.GetDeviceStatus(ADDR));
        // The last bytes written to the gatt are the descriptor's enable value, which shows
        // notifications were switched on.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt(device)).getLatestWrittenBytes());
        send(device, serial, PACKET);
        assertEquals("Running", activity.GetDeviceStatus(ADDR));
        // After two seconds without a packet the status falls from Running to Delay.
        Thread.sleep(2000);
        assertEquals("Delay", activity.GetDeviceStatus(ADDR));
        shadowOf(gatt(device)).notifyDisconnection(ADDR);
        assertEquals("Disconnected", activity.GetDeviceStatus(ADDR));
        assertTrue(shadowOf(gatt(device)).isClosed());
    }

    @Test
    public void pumpValuesPassesOnlyValidPackets() {
        MainActivity activity = launch().get();
        BluetoothDevice device = found(ADDR, "Scale");
        activity.Connect(ADDR);
        BluetoothGattCharacteristic serial = linkUp(device);
        send(device, serial, PACKET);
        assertEquals(PACKET, activity.PumpValues(ADDR));

        send(device, serial, PACKET + "9");
        // A 20-character packet is rejected and reported with a toast that states its length.
        assertEquals("", activity.PumpValues(ADDR));
        MainActivityTest.idle();
        assertEquals("packet length invalid: 20", ShadowToast.getTextOfLatestToast());
        // Three 19-character packets with a letter or a space where a digit belongs. Each is
        // rejected without another toast, so the count stays at 1.
        for (String bad : new String[]{"  1 2x456  01234 78", "  1 23456" + "   " + "1234 78", "  1 2 456  01234 78"}) {
            send(device, serial, bad);
            assertEquals(bad, "", activity.PumpValues(ADDR));
        }
        MainActivityTest.idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void disconnectForgetsTheLink() {
        MainActivity activity = launch().get();
        // No link exists yet, so Disconnect answers "0".
        assertEquals("0", activity.Disconnect(ADDR));
        BluetoothDevice device = found(ADDR, "Scale");
        activity.Connect(ADDR);
        send(device, linkUp(device), PACKET);
        assertEquals("1", activity.Disconnect(ADDR));
        assertEquals("Disconnected", activity.GetDeviceStatus(ADDR));
        // The packet sent before the disconnect is no longer returned.
        assertEquals("", activity.PumpValues(ADDR));
        assertTrue(shadowOf(gatt(device)).isClosed());
    }
}
