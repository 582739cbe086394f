/*
 * An empty activity that the menu's info icon opens.
 */
package lornevik.fyre.ui;

import android.app.Activity;

public class InfoActivity extends Activity {
}
