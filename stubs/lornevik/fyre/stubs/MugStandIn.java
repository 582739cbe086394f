/*
 * Stand-in for the Bluetooth LE mug, which is a device and is not rebuilt here. It plays the mug
 * over Robolectric's Bluetooth shadows: it answers the GATT connection, offers the ffe0 service
 * with its ffe1 characteristic, keeps what is written to it, sends notifications and can drop the
 * link, raising the ACL broadcasts that the Bluetooth stack would.
 */
package lornevik.fyre.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MugStandIn {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
            UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGattService offered = service;
    private BluetoothGatt gatt;

    public MugStandIn(Context context) {
        this.context = context;
        characteristic.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
        // Like a real peripheral, the mug answers after connectGatt has returned.
        shadowOf(device).setGattConnectionInterceptor(opened -> {
            gatt = opened;
            shadowOf(opened).addDiscoverableService(offered);
            shadowOf(opened).allowCharacteristicNotification(characteristic);
            new Handler(Looper.getMainLooper()).post(() -> {
                shadowOf(opened).notifyConnection(ADDRESS);
                broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
            });
        });
    }

    /** The next connection offers a battery service in place of the mug's service. */
    public void hideService() {
        offered = new BluetoothGattService(
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    public byte[] getLatestWrittenBytes() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    public void sendNotification(byte[] value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }

    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }
}
