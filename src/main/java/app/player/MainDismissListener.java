package app.player;

import android.content.DialogInterface;

import com.lansano.kos.ui.MainActivity;

/**
 * Clears the main activity's dialog and continues when it is dismissed.
 */
public class MainDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;

    public MainDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onDismiss(DialogInterface dialog) {
        // The dialog reference is cleared before continuing so a later call does not see a stale
        // dialog.
        activity.tlsWarningDialog = null;
        activity.launchNextScreen();
    }

}
