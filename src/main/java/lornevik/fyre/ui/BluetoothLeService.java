/*
 * Tracks whether a Bluetooth link is up by listening for the stack's ACL connected and
 * disconnected broadcasts, and calls one registered callback on each disconnect. A client binds,
 * gets the instance through LocalBinder, then calls initialize, which registers the receiver once.
 * Until initialize succeeds, the state stays disconnected. The state and callback are plain fields
 * written by the receiver on the main thread.
 */
package lornevik.fyre.ui;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by MenuActivity, which opens the GATT link itself. The service follows the mug's link
 * through the Bluetooth stack's ACL broadcasts and tells the registered callbacks when it drops.
 */
public class BluetoothLeService extends Service {
    /**
     * One binder for every bind, so all clients in the process reach this same instance.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Changes only through the receiver, so it reads DISCONNECTED until initialize has run and an
     * ACL_CONNECTED arrives.
     */
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * A single listener: setCallbacks replaces it, and null means a disconnect only updates the
     * state.
     */
    private ServiceCallbacks serviceCallbacks;
    /**
     * Guards against double registration and lets onDestroy unregister only a receiver that was
     * registered, since unregisterReceiver throws for an unknown receiver.
     */
    private boolean mListening;

    public interface ServiceCallbacks {
        void Opendialogue();
    }

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BroadcastReceiver mLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the two ACL actions, so anything else here is a disconnect.
            // EXTRA_DEVICE is not read, so events for any device change the state.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
            } else {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // Fires only on disconnects. A disconnect that arrives before setCallbacks is
                // recorded in the state and not replayed.
                if (serviceCallbacks != null) {
                    serviceCallbacks.Opendialogue();
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the device has no Bluetooth adapter.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Returns before registering, so on a device without an adapter nothing is tracked and the
        // state stays disconnected.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) {
            return false;
        }
        if (!mListening) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            registerReceiver(mLinkReceiver, filter);
            mListening = true;
        }
        return true;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void setCallbacks(ServiceCallbacks callbacks) {
        serviceCallbacks = callbacks;
    }

    @Override
    public void onDestroy() {
        if (mListening) {
            unregisterReceiver(mLinkReceiver);
        }
        super.onDestroy();
    }
}
