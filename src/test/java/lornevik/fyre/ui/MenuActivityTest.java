/*
 * Drives MenuActivity under Robolectric against MugStandIn. setUp enables the shadow adapter,
 * creates the mug, whose interceptor answers connectGatt to its address, and starts
 * BluetoothLeService, registering its binder so the activity's bindService returns this same
 * instance. open builds the menu with a DeviceAddress extra and runs the paused main looper for 2
 * s of shadow time, letting the mug's posted connection and the activity's setup finish. Tests
 * then click views, read the latest dialog, and check started intents, the GATT shadow and the
 * service state.
 */
package lornevik.fyre.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.UUID;

import lornevik.fyre.R;
import lornevik.fyre.stubs.MugStandIn;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /** An address that no mug answers, so the link stays down. */
    private static final String SILENT_ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;
    private BluetoothLeService service;
    private MugStandIn mug;
    private ActivityController<MenuActivity> controller;

    @Before
    public void setUp() {
        // The adapter starts enabled. One test turns it off to reach the branch that returns to
        // SplashActivity.
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Must exist before open, since its interceptor is what answers the activity's
        // connectGatt.
        mug = new MugStandIn(app);
        service = Robolectric.setupService(BluetoothLeService.class);
        // Without this, bindService would not deliver a binder. With it, the state asserted later
        // is the one the activity's link updates.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }

    private MenuActivity open(String address) {
        Intent intent = new Intent(app, MenuActivity.class).putExtra("DeviceAddress", address);
        // setup() runs create, start and resume. The idle that follows lets posted connection work
        // run.
        controller = Robolectric.buildActivity(MenuActivity.class, intent).setup();
        idle(2000);
        return controller.get();
    }

    private static void idle(long millis) {
        // idleFor advances the shadow clock and runs tasks that come due, so idle(0) runs only
        // what is already queued, such as click or broadcast handlers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void click(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        idle(0);
    }

    private static String message(MenuActivity menu) {
        return ((TextView) menu.findViewById(R.id.tvSelectFunction)).getText().toString();
    }

    private static AlertDialog dialog(String expectedMessage) {
        // Takes whichever dialog was shown last, so each check must follow the action that opened
        // it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(expectedMessage, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    private boolean gattClosed(String address) {
        // get(0) is the first GATT opened to the address. Each test opens the menu only once.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts().get(0);
        return shadowOf(gatt).isClosed();
    }

    private static void assertStarted(MenuActivity menu, Class<?> activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls walk through
        // successive starts.
        assertEquals(activity.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private void assertLeftForBleConnect(MenuActivity menu) {
        assertStarted(menu, BLEConnectActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void opensTheMenuForTheMug() {
        MenuActivity menu = open(MugStandIn.ADDRESS);

        // CONNECTED here comes from the mug's ACL broadcast, so the service's receiver was
        // registered before the posted connection ran. The last bytes written are the descriptor's
        // enable-notification value, so that write followed discovery.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getConnectionState());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, mug.getLatestWrittenBytes());
        for (int id : new int[]{R.id.btBoil, R.id.btBrewCoffee, R.id.btPerfectCup, R.id.btBlackTea,
                R.id.btGreenTea, R.id.btSetTemp, R.id.btFreezeDried, R.id.btConnect}) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
    }

    @Test
    public void functionButtonsSendTheirCommandAndOpenHome() {
        MenuActivity menu = open(MugStandIn.ADDRESS);
        // Each row holds the button id, the expected write as uppercase hex, and the expected
        // "screen" extra.
        Object[][] functions = {
                {R.id.btBoil, "082A0700000000000031", "1"},
                {R.id.btBrewCoffee, "082A0900000000000033", "2"},
                {R.id.btPerfectCup, "082A0D00000000000037", "3"},
                {R.id.btBlackTea, "082A0A00000000000034", "4"},
                {R.id.btGreenTea, "082A0B00000000000035", "5"},
                {R.id.btFreezeDried, "082A0C00000000000036", "6"},
        };
        for (Object[] function : functions) {
            click(menu, (Integer) function[0]);

            assertEquals(function[1], MenuActivity.bytesToHex(mug.getLatestWrittenBytes()));
            assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE,
                    menu.findCharacteristic(MenuActivity.CHARACTERISTIC_WRITE_UUID).getWriteType());
            // Pops this iteration's HomeActivity intent, so each row checks its own start.
            Intent home = shadowOf(menu).getNextStartedActivity();
            assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
            assertEquals(MugStandIn.ADDRESS, home.getStringExtra("DeviceAddress"));
            assertEquals(function[2], home.getStringExtra("screen"));
        }
    }

    @Test
    public void functionButtonWithoutTheMugServiceAsksToReconnect() {
        // The connection now offers only a battery service, so the write characteristic is
        // missing. Boil then shows the reconnect dialog instead of writing.
        mug.hideService();
        MenuActivity menu = open(MugStandIn.ADDRESS);
        click(menu, R.id.btBoil);

        press(dialog("Hearth Mug disconnected, Please connect again"), DialogInterface.BUTTON_POSITIVE);

        assertLeftForBleConnect(menu);
    }

    @Test
    public void buttonsWithoutAnAddressLeaveForBleConnect() {
        // No extra and no idle, so no link is opened and buttons report a disconnect.
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        click(menu, R.id.btBoil);

        press(dialog("Device is Disconnected."), DialogInterface.BUTTON_POSITIVE);

        assertLeftForBleConnect(menu);
    }

    @Test
    public void setTempOpensItsScreenAndSendsNothing() {
        MenuActivity menu = open(MugStandIn.ADDRESS);
        click(menu, R.id.btSetTemp);

        Intent setTemp = shadowOf(menu).getNextStartedActivity();
        assertEquals(SetTempActivity.class.getName(), setTemp.getComponent().getClassName());
        assertEquals(MugStandIn.ADDRESS, setTemp.getStringExtra("DeviceAddress"));
        // Still the descriptor value, proving SetTemp wrote nothing to the mug.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, mug.getLatestWrittenBytes());
    }

    @Test
    public void deviceButtonsWhileDisconnectedLeaveForBleConnect() {
        // No interceptor answers this address, so no connection or ACL broadcast arrives and the
        // service stays disconnected.
        MenuActivity menu = open(SILENT_ADDRESS);
        for (int id : new int[]{R.id.btBoil, R.id.btBrewCoffee, R.id.btPerfectCup, R.id.btBlackTea,
                R.id.btGreenTea, R.id.btSetTemp, R.id.btFreezeDried, R.id.btConnect}) {
            click(menu, id);
            // Dismissing stays on the menu. Only the positive button closes the GATT, unbinds and
            // leaves.
            dialog("Device is Disconnected.").dismiss();
        }
        click(menu, R.id.btConnect);

        press(dialog("Device is Disconnected."), DialogInterface.BUTTON_POSITIVE);

        assertTrue(gattClosed(SILENT_ADDRESS));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertLeftForBleConnect(menu);
    }

    @Test
    public void connectWhileConnectedShowsANoteForAWhile() {
        MenuActivity menu = open(MugStandIn.ADDRESS);
        click(menu, R.id.btConnect);

        // The note replaces the prompt and reverts within 1500 ms of shadow time.
        assertEquals("Device Already connected", message(menu));
        idle(1500);
        assertEquals("SELECT A FUNCTION", message(menu));
    }

    @Test
    public void infoAndProductListOpenTheirPages() {
        MenuActivity menu = open(MugStandIn.ADDRESS);

        click(menu, R.id.ivInfo);
        assertStarted(menu, InfoActivity.class);
        click(menu, R.id.btProductList);
        Intent shop = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals(Uri.parse("https://shop.example/collections/all"), shop.getData());
    }

    @Test
    public void backAsksBeforeExiting() {
        MenuActivity menu = open(MugStandIn.ADDRESS);

        menu.onBackPressed();
        // The negative button keeps the menu. The positive one closes the GATT, unbinds and
        // finishes.
        press(dialog("Are you sure you want to exit?"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(menu.isFinishing());

        menu.onBackPressed();
        press(dialog("Are you sure you want to exit?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(gattClosed(MugStandIn.ADDRESS));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void destroyingTheMenuClosesTheLink() {
        open(MugStandIn.ADDRESS);

        // Destruction alone, with no dialog, closes the link and unbinds.
        controller.destroy();

        assertTrue(gattClosed(MugStandIn.ADDRESS));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void droppedLinkWithBluetoothOnLeavesForBleConnect() {
        MenuActivity menu = open(MugStandIn.ADDRESS);
        // dropLink reports a GATT disconnection and broadcasts ACL_DISCONNECTED. idle(0) delivers
        // the broadcast, which flips the state and opens the dialog through the callback.
        mug.dropLink();
        idle(0);

        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getConnectionState());
        press(dialog("Hearth Mug disconnected, Please connect again"), DialogInterface.BUTTON_POSITIVE);

        assertTrue(gattClosed(MugStandIn.ADDRESS));
        assertLeftForBleConnect(menu);
    }

    @Test
    public void droppedLinkWithBluetoothOffGoesBackToSplash() {
        MenuActivity menu = open(MugStandIn.ADDRESS);
        mug.dropLink();
        idle(0);
        // Bluetooth is turned off after the dialog is up. The destination follows the adapter
        // state when the button is pressed, here SplashActivity.
        shadowOf(adapter).setEnabled(false);

        press(dialog("Hearth Mug disconnected, Please connect again"), DialogInterface.BUTTON_POSITIVE);

        assertStarted(menu, SplashActivity.class);
        assertTrue(menu.isFinishing());
    }

    @Test
    public void notificationsAreKeptAndCharacteristicsFound() {
        MenuActivity menu = open(MugStandIn.ADDRESS);

        // Delivered synchronously through the GATT callback, so Response is set before the next
        // line.
        mug.sendNotification(new byte[]{0x08, 0x2A, (byte) 0xBE});

        assertEquals("082ABE", menu.Response);
        assertEquals(MenuActivity.CHARACTERISTIC_WRITE_UUID,
                menu.findCharacteristic(MenuActivity.CHARACTERISTIC_WRITE_UUID).getUuid());
        // A UUID that matches no characteristic gives null.
        assertNull(menu.findCharacteristic(UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb")));
    }

    @Test
    public void hexConvertsBothWays() {
        // 0x80 and 0xFF check that negative bytes convert as two uppercase digits each. An empty
        // string gives an empty array.
        byte[] bytes = {0x08, 0x2A, 0x07, 0x00, (byte) 0x80, (byte) 0xFF};

        assertArrayEquals(bytes, MenuActivity.hexStringToByteArray("082A070080FF"));
        assertEquals("082A070080FF", MenuActivity.bytesToHex(bytes));
        assertEquals(0, MenuActivity.hexStringToByteArray("").length);
    }
}
