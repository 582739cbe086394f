/*
 * An empty activity that the menu starts when it must reconnect.
 */
package lornevik.fyre.ui;

import android.app.Activity;

public class BLEConnectActivity extends Activity {
}
