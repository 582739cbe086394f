/*
 * Presents a menu screen that drives a Bluetooth LE device through BluetoothLeService and a GATT
 * connection that the activity opens itself. onCreate reads a device address from the launching
 * intent and binds the service. The binding callback initializes the service, connects to that
 * address and registers this activity for the service's callbacks. Once the link reports
 * connected, service discovery stores the write characteristic and enables notifications on it.
 * Most function buttons then turn a fixed hex string into bytes, write it to that characteristic
 * and open HomeActivity with a screen label. When the service is missing or reports
 * STATE_DISCONNECTED, the buttons show a dialog that leads back to BLEConnectActivity.
 */
package lornevik.fyre.ui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import lornevik.fyre.R;
import lornevik.fyre.util.MyBounceInterpolator;

import java.util.UUID;

/**
 * Implements BluetoothLeService.ServiceCallbacks so the bound service can reach this screen
 * through Opendialogue after onServiceConnected registers it.
 */
public class MenuActivity extends Activity implements View.OnClickListener, BluetoothLeService.ServiceCallbacks {
    private static final String TAG = "MenuActivity";
    /**
     * Lookup table indexed by a nibble value 0..15, so bytesToHex produces uppercase digits.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Built in onContentChanged as a fade that repeats in reverse without end once started.
     */
    private Animation BlinkAnim;
    /**
     * Latest notification payload as uppercase hex, overwritten by onCharacteristicChanged on the
     * GATT callback thread.
     */
    String Response = "";

    /**
     * Normally shows "SELECT A FUNCTION"; connection banners replace it for 1500 ms and then
     * restore that text.
     */
    private TextView tvMessage;


    /**
     * The function buttons are made visible one after another by the bounce chain in
     * setAnimationToAllButton, and every one routes to onClick.
     */
    private Button btBoil;
    private Button btBrewCoffee;
    private Button btPerfectCup;
    private Button btBlackTea;
    private Button btGreenTea;
    private Button btSetTemp;
    private Button btFreezeDried;
    private Button btConnect;

    private ImageView ivInfo;


    /**
     * Assigned only in onServiceConnected, before connectDevice runs, so it is non-null whenever
     * mGatt is.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Empty until onCreate reads the "DeviceAddress" extra; passed to getRemoteDevice and
     * forwarded to SetTempActivity and HomeActivity.
     */
    String mDeviceAddress = "";
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onClick treats null the
     * same as a disconnected state.
     */
    private BluetoothLeService mBluetoothLeService;
    /**
     * Set only in onServicesDiscovered; while null, writeCode shows the reconnect dialog instead
     * of writing.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic;
    /**
     * Service looked up by onServicesDiscovered after discovery completes.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * The same characteristic both receives command writes and has notifications enabled on it.
     */
    public final static UUID CHARACTERISTIC_WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that setCharacteristicNotification writes with ENABLE_NOTIFICATION_VALUE so the
     * peripheral starts sending notifications.
     */
    public final static UUID CHARACTERISTIC_DESCRIPTOR_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Searched for across every discovered service by findCharacteristic each time a notification
     * arrives.
     */
    public final static UUID CHARACTERISTIC_READ_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

    /**
     * Returned by connectGatt in connectDevice; each exit path closes and disconnects it when
     * non-null.
     */
    private BluetoothGatt mGatt;
    /**
     * Holds the last configuration descriptor written by setCharacteristicNotification.
     */
    private BluetoothGattDescriptor descriptor;
    private Button btProductList;
    /**
     * Guards the "Device Connected" banner; it starts true, and the shown code only ever clears
     * it.
     */
    private boolean showConnectedMessage = true;


    /**
     * Parses pairs of hex characters into bytes, high nibble first. For example "1A0F" has length
     * 4 and gives two bytes, 0x1A and 0x0F. An odd length makes charAt(i + 1) throw on the last
     * pair, and an empty string gives an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // Character.digit gives 0..15 for a hex character and -1 otherwise, and the cast keeps
            // only the low 8 bits. For example "FF" gives 15 << 4 plus 15, which is 255 and is
            // stored as the byte -1.
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Produces two uppercase hex characters per byte, so {0x0A, -1} becomes "0AFF", and an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps a signed byte to 0..255, so -1 becomes 255 and yields 'F','F'. Without
            // the mask, v >>> 4 on a negative int would index far past the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_menu);
        setAnimationToAllButton();
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        // Without extras nothing is bound, so mBluetoothLeService stays null and every device
        // button falls through to the disconnected dialog.
        if (extras != null) {
            mDeviceAddress = extras.getString("DeviceAddress");

            doBindService();
        }
    }

    /**
     * One animation instance per button, so each one can carry its own end listener that starts
     * the next button.
     */
    private Animation BounceMenu1;
    private Animation BounceMenu2;
    private Animation BounceMenu3;
    private Animation BounceMenu4;
    private Animation BounceMenu5;
    private Animation BounceMenu6;
    private Animation BounceMenu7;
    private Animation BounceMenu8;
    private MyBounceInterpolator interpolator;

    /**
     * Only btBoil is started directly. Each animation's end makes the next button visible and
     * starts its animation, in the order Boil, BrewCoffee, PerfectCup, BlackTea, GreenTea,
     * SetTemp, FreezeDried, Connect. With 100 ms per step, btConnect starts about 700 ms after
     * btBoil.
     */
    private void setAnimationToAllButton() {
        btBoil.setVisibility(View.VISIBLE);
        btBoil.startAnimation(BounceMenu1);
        // Attaching the listener after startAnimation still catches the end, because the animation
        // only advances on later frames.
        BounceMenu1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btBrewCoffee.setVisibility(View.VISIBLE);
                btBrewCoffee.startAnimation(BounceMenu2);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });

        BounceMenu2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btPerfectCup.setVisibility(View.VISIBLE);
                btPerfectCup.startAnimation(BounceMenu3);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        BounceMenu3.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btBlackTea.setVisibility(View.VISIBLE);
                btBlackTea.startAnimation(BounceMenu4);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        BounceMenu4.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btGreenTea.setVisibility(View.VISIBLE);
                btGreenTea.startAnimation(BounceMenu5);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        BounceMenu5.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btSetTemp.setVisibility(View.VISIBLE);
                btSetTemp.startAnimation(BounceMenu6);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        BounceMenu6.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btFreezeDried.setVisibility(View.VISIBLE);
                btFreezeDried.startAnimation(BounceMenu7);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        // BounceMenu8 gets no listener, so the chain stops once btConnect has bounced.
        BounceMenu7.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                btConnect.setVisibility(View.VISIBLE);
                btConnect.startAnimation(BounceMenu8);
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // This one interpolator instance is shared by all eight menu animations.
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);

        BounceMenu1 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu2 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu3 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu4 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu5 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu6 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu7 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu8 = AnimationUtils.loadAnimation(this, R.anim.bounce);
        BounceMenu1.setInterpolator(interpolator);
        BounceMenu2.setInterpolator(interpolator);
        BounceMenu3.setInterpolator(interpolator);
        BounceMenu4.setInterpolator(interpolator);
        BounceMenu5.setInterpolator(interpolator);
        BounceMenu6.setInterpolator(interpolator);
        BounceMenu7.setInterpolator(interpolator);
        BounceMenu8.setInterpolator(interpolator);
        // Each step lasts 100 ms, which sets the pace of the staggered reveal.
        BounceMenu1.setDuration(100);
        BounceMenu2.setDuration(100);
        BounceMenu3.setDuration(100);
        BounceMenu4.setDuration(100);
        BounceMenu5.setDuration(100);
        BounceMenu6.setDuration(100);
        BounceMenu7.setDuration(100);
        BounceMenu8.setDuration(100);

        bounceivBtStatus = AnimationUtils.loadAnimation(this, R.anim.bounce);

        MyBounceInterpolator bounceInterpolator = new MyBounceInterpolator(0.2, 20);

        bounceivBtStatus.setInterpolator(bounceInterpolator);
        tvMessage = findViewById(R.id.tvSelectFunction);
        btBoil = findViewById(R.id.btBoil);
        btBrewCoffee = findViewById(R.id.btBrewCoffee);
        btPerfectCup = findViewById(R.id.btPerfectCup);
        btBlackTea = findViewById(R.id.btBlackTea);
        btGreenTea = findViewById(R.id.btGreenTea);
        btSetTemp = findViewById(R.id.btSetTemp);
        ivInfo = findViewById(R.id.ivInfo);
        btFreezeDried = findViewById(R.id.btFreezeDried);
        btConnect = findViewById(R.id.btConnect);
        btProductList = findViewById(R.id.btProductList);
        btBoil.setOnClickListener(this);
        ivInfo.setOnClickListener(this);
        btBrewCoffee.setOnClickListener(this);
        btPerfectCup.setOnClickListener(this);
        btBlackTea.setOnClickListener(this);
        btGreenTea.setOnClickListener(this);
        btFreezeDried.setOnClickListener(this);
        btSetTemp.setOnClickListener(this);
        btConnect.setOnClickListener(this);
        btProductList.setOnClickListener(this);
        // Alpha goes from 0 to 1 over 500 ms after a 20 ms offset and then reverses; with INFINITE
        // repeats it fades in and out until cleared.
        BlinkAnim = new AlphaAnimation(0.0f, 1.0f);
        BlinkAnim.setDuration(500); // You can manage the time of the blink with this parameter
        BlinkAnim.setStartOffset(20);
        BlinkAnim.setRepeatMode(Animation.REVERSE);
        BlinkAnim.setRepeatCount(Animation.INFINITE);
    }

    private Animation bounceivBtStatus;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btBoil:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    // The second argument is the screen label that writeCode forwards to
                    // HomeActivity as the "screen" extra.
                    writeCode("082A0700000000000031", "1");
                }
                break;
            case R.id.btBrewCoffee:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    writeCode("082A0900000000000033", "2");
                }
                break;
            case R.id.btPerfectCup:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    writeCode("082A0D00000000000037", "3");
                }
                break;
            case R.id.btBlackTea:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    writeCode("082A0A00000000000034", "4");
                }

                break;
            case R.id.btGreenTea:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    writeCode("082A0B00000000000035", "5");
                }

                break;
            case R.id.btSetTemp:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    // Set temperature writes nothing here; it hands the device address to
                    // SetTempActivity.
                    Intent intentSetTemp = new Intent(MenuActivity.this, SetTempActivity.class);
                    intentSetTemp.putExtra("DeviceAddress", mDeviceAddress);
                    startActivity(intentSetTemp);
                }
                break;
            case R.id.btFreezeDried:
                if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
                    mConnectManually();
                } else {
                    writeCode("082A0C00000000000036", "6");
                }

                break;
            // Info and the product list open without any connection check.
            case R.id.ivInfo:
                Intent intentInfo = new Intent(MenuActivity.this, InfoActivity.class);
                startActivity(intentInfo);
                break;
            case R.id.btConnect:
                mConnectManually();
                break;
            case R.id.btProductList:
                // Opens the page through ACTION_VIEW, so whichever app handles web links displays
                // it.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/collections/all"));
                startActivity(i);
                break;

        }
    }

    /**
     * Does not connect by itself. When disconnected it shows a non-cancelable dialog whose OK
     * leads to BLEConnectActivity; otherwise it briefly shows an already-connected banner.
     */
    private void mConnectManually() {
        if (mBluetoothLeService == null || mBluetoothLeService.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
            builder.setMessage("Device is Disconnected.").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // Before leaving, the dialog tears down this activity's GATT and binding, so
                    // the connect screen starts without them.
                    if (mGatt != null) {
                        mGatt.close();
                        mGatt.disconnect();

                    }
                    doUnbindService();
                    Intent connectIntent = new Intent(MenuActivity.this, BLEConnectActivity.class);
                    startActivity(connectIntent);
                    finish();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            tvMessage.setText("Device Already connected");
            // After 1500 ms the banner is replaced by the prompt, and clearAnimation stops any
            // blink that messageBlinkAnimation started.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvMessage.setText("SELECT A FUNCTION");
                    tvMessage.clearAnimation();
                }
            }, 1500);
        }
    }


    /**
     * Set true as soon as bindService is requested. Several exit paths call doUnbindService, and a
     * second unbindService on the same connection would throw IllegalArgumentException; this flag
     * makes the later calls no-ops.
     */
    boolean mIsBound;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGatt != null) {
            if (mBluetoothAdapter.isEnabled()) {
                mGatt.close();
                mGatt.disconnect();
            }
        }
        doUnbindService();
    }

    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new AlertDialog.Builder(MenuActivity.this)
                .setMessage("Are you sure you want to exit?").setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mGatt != null) {
                            mGatt.close();
                            mGatt.disconnect();

                        }
                        doUnbindService();
                        finish();

                    }
                }).setNegativeButton("No", null).show();
    }

    /**
     * Completes the start-up begun in onCreate: it initializes the service, opens the GATT link
     * and registers this activity for the service's callbacks.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service fails to initialize, the screen closes before any connection is
            // attempted.
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            // Connect to the device whose address was passed in
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
            // The GATT connection is started before setCallbacks, so the service can only reach
            // this activity after the connection request has been made.
            connectDevice(device);
            mBluetoothLeService.setCallbacks(MenuActivity.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes later button presses take the disconnected path.
            mBluetoothLeService = null;
        }
    };

    public void doBindService() {
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts BluetoothLeService if it is not already running; binding
        // completes asynchronously in mServiceConnection.
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mIsBound = true;
    }

    public void doUnbindService() {
        // Only a connection registered by doBindService is released, and the flag is reset so
        // repeated calls are harmless.
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mServiceConnection);
            mIsBound = false;

        }
    }


    private void connectDevice(BluetoothDevice device) {
        // autoConnect false asks for a direct connection attempt. The callbacks run on a binder
        // thread, not the UI thread, which is why view updates below are posted to the main
        // looper.
        mGatt = device.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Only a successful change into STATE_CONNECTED is handled; a failing status or
                // any other new state is ignored here.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothGatt.STATE_CONNECTED) {
                        // Discovery must finish before mWriteCharacteristic exists. writeCode
                        // shows the disconnected dialog until onServicesDiscovered has found the
                        // mug's service.
                        gatt.discoverServices();
                        // tvMessage may only be touched on the main thread, so the banner work is
                        // posted there from the GATT thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (showConnectedMessage) {
                                    tvMessage.setText("Device Connected");
                                    // Cleared before showing, so the message appears at most once
                                    // per time showConnectedMessage is set.
                                    showConnectedMessage = false;
                                    messageBlinkAnimation();
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            tvMessage.setText("SELECT A FUNCTION");
                                            tvMessage.clearAnimation();
                                        }
                                    }, 1500);

                                }
                            }
                        });

                    }
                }

            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // If the expected service is absent, mWriteCharacteristic stays null and writeCode
                // keeps showing the reconnect dialog.
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (service == null) {
                    return;
                }

                mWriteCharacteristic = service.getCharacteristic(CHARACTERISTIC_WRITE_UUID);
                setCharacteristicNotification(mWriteCharacteristic);
            }

            void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
                // Skips everything until both the adapter and the GATT exist.
                if (mBluetoothAdapter == null || mGatt == null) {
                    return;
                }
                // Enabling notifications locally is only half the job; the descriptor write below
                // asks the peripheral itself to send them.
                mGatt.setCharacteristicNotification(characteristic, true);
                // The descriptor is written only for the write characteristic, and only when it
                // advertises PROPERTY_NOTIFY.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 &&
                        CHARACTERISTIC_WRITE_UUID.equals(characteristic.getUuid())) {
                    descriptor = characteristic.getDescriptor(CHARACTERISTIC_DESCRIPTOR_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mGatt.writeDescriptor(descriptor);
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                // Each notification's bytes are stored as hex, so for example bytes {0x0A, 0x2F}
                // become "0A2F".
                Response = bytesToHex(characteristic.getValue());
                findCharacteristic(CHARACTERISTIC_READ_UUID);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });


            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    characteristic.getUuid().equals(mWriteCharacteristic.getUuid());
                    bytesToHex(characteristic.getValue());
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
            }
        });
    }


    private void showAlertDialogue(String Message) {
        // Shows a single non-cancelable message whose OK button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
        builder.setMessage(Message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * s is a hex command and num the label that HomeActivity receives as "screen". A write is
     * possible only after discovery has set mWriteCharacteristic; otherwise the user is sent back
     * to BLEConnectActivity.
     */
    private void writeCode(String s, String num) {
        byte[] command = hexStringToByteArray(s);
        if (mWriteCharacteristic != null) {

            int charaProp = mWriteCharacteristic.getProperties();
            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                mWriteCharacteristic.setValue(command);
                // WRITE_TYPE_NO_RESPONSE sends the value without waiting for an acknowledgement
                // from the peripheral.
                mWriteCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mGatt.setCharacteristicNotification(mWriteCharacteristic, true);
                mGatt.writeCharacteristic(mWriteCharacteristic);
                // HomeActivity is started straight after the write is issued, without waiting for
                // onCharacteristicWrite.
                Intent home = new Intent(this, HomeActivity.class);
                home.putExtra("DeviceAddress", mDeviceAddress);
                home.putExtra("screen", num);
                startActivity(home);
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
            builder.setMessage("Hearth Mug disconnected, Please connect again").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // finish leads to onDestroy, which closes the GATT and unbinds the service for
                    // this path.
                    startActivity(new Intent(MenuActivity.this, BLEConnectActivity.class));
                    finish();


                }
            });
            // Skipping show while finishing keeps the dialog from attaching to a window that is
            // being torn down.
            if (!isFinishing()) {
                AlertDialog alert = builder.create();
                alert.show();
            }


        }
    }

    /**
     * Returns false when no GATT exists. Otherwise it returns whether the read was started; the
     * value itself arrives later in onCharacteristicRead.
     */
    protected boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (mGatt == null) {
            return false;
        }
        return mGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns the first match in the order that getServices lists the services. It returns null
     * when there is no GATT, when discovery has not filled the service list yet, or when no
     * service holds that UUID.
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID characteristicUUID) {
        if (mGatt == null) return null;

        for (BluetoothGattService bluetoothGattService : mGatt.getServices()) {
            BluetoothGattCharacteristic characteristic =
                    bluetoothGattService.getCharacteristic(characteristicUUID);
            if (characteristic != null) return characteristic;
        }
        return null;
    }


    /**
     * Each call creates a fresh 400 ms fade that repeats in reverse indefinitely; the delayed
     * runnables end it with clearAnimation.
     */
    private void messageBlinkAnimation() {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(400); // You can manage the time of the blink with this parameter
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        tvMessage.startAnimation(anim);
    }


    @Override
    public void Opendialogue() {
        // Posting to the main looper lets BluetoothLeService call this from any thread, since the
        // dialog must be built on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
                builder.setMessage("Hearth Mug disconnected, Please connect again").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        // With Bluetooth still enabled, the user is sent to BLEConnectActivity
                        // after the GATT and binding are released. With it disabled, the app goes
                        // to SplashActivity instead and skips that teardown.
                        if (bluetoothAdapter.isEnabled()) {
                            dialog.dismiss();
                            if (mGatt != null) {
                                mGatt.close();
                                mGatt.disconnect();

                            }
                            doUnbindService();
                            Intent connectIntent = new Intent(MenuActivity.this, BLEConnectActivity.class);
                            startActivity(connectIntent);
                            finish();
                        } else {
                            startActivity(new Intent(MenuActivity.this, SplashActivity.class));
                            finish();
                        }

                    }
                });
                if (!isFinishing()) {
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });
    }
}
