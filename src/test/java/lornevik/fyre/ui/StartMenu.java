/*
 * Prints the menu's startup screen under Robolectric, with the same setup as MenuActivityTest: an
 * enabled adapter, the mug answering connections to its address, and the service bound so the menu
 * receives it.
 */
package lornevik.fyre.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import lornevik.fyre.R;
import lornevik.fyre.stubs.MugStandIn;

/**
 * The app's start under Robolectric, the Android host here: binds the service as Android does and
 * opens the menu for the mug stand-in, then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMenu {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Kept only for the side effect of installing the connection interceptor on the mug's
        // device.
        new MugStandIn(app);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));

        Intent intent = new Intent(app, MenuActivity.class).putExtra("DeviceAddress", MugStandIn.ADDRESS);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        // Two seconds of shadow time let the mug's posted connection and the menu's setup finish
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        TextView message = menu.findViewById(R.id.tvSelectFunction);
        System.out.println(message.getText());
        // Only direct children of the message's parent are scanned, so buttons nested deeper are
        // not printed.
        ViewGroup screen = (ViewGroup) message.getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            View view = screen.getChildAt(i);
            if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
                System.out.println("[" + ((Button) view).getText() + "]");
            }
        }
        // True only once the mug's ACL_CONNECTED broadcast has reached the service's receiver.
        System.out.println("Mug link up: " + (service.getConnectionState() == BluetoothProfile.STATE_CONNECTED));
    }
}
