/*
 * An empty activity that the function buttons open with address and screen extras.
 */
package lornevik.fyre.ui;

import android.app.Activity;

public class HomeActivity extends Activity {
}
