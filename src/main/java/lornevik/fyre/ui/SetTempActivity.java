/*
 * An empty activity that the set-temperature button opens with the address.
 */
package lornevik.fyre.ui;

import android.app.Activity;

public class SetTempActivity extends Activity {
}
