/*
 * Dialog button handler whose click does nothing; the constructor takes a MainActivity but stores
 * nothing.
 */
package app.player;

import android.content.DialogInterface;

import com.lansano.kos.ui.MainActivity;

/** Does nothing when clicked */
public class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener(MainActivity activity) { }

    @Override public void onClick(DialogInterface dialog, int which) { }
}
