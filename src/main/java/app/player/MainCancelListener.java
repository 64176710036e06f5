package app.player;

import android.content.DialogInterface;

import com.lansano.kos.ui.MainActivity;

/**
 * Calls back into the main activity when its dialog is cancelled.
 */
public class MainCancelListener implements DialogInterface.OnCancelListener {

    public final MainActivity activity;

    public MainCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog leads to the warning again through the activity.
        activity.showTlsWarning();
    }
}
