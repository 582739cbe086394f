package lornevik.fyre.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lornevik.fyre.stubs.MugStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothLeService service;
    private MugStandIn mug;

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        mug = new MugStandIn(app);
        service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    private MenuActivity open(String address) {
        Intent intent = new Intent(app, MenuActivity.class).putExtra("DeviceAddress", address);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        idle(2000);
        return menu;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void opensTheMenuForTheMug() {
        open(MugStandIn.ADDRESS);

        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, mug.getLatestWrittenBytes());
    }
}
