/*
 * An empty activity that the menu returns to when Bluetooth is off.
 */
package lornevik.fyre.ui;

import android.app.Activity;

public class SplashActivity extends Activity {
}
