package app.player;

import android.app.ProgressDialog;

import com.lansano.kos.ui.MainActivity;
import com.lansano.rap.pc.app.R;

/** Shows the progress dialog of MainActivity's security provider check on the UI looper */
public class ShowProgressTask implements Runnable {

    public final MainActivity activity;

    public ShowProgressTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void run() {
        // Posts to the activity's handler so it may be run from any thread; the dialog is built
        // once and reused.
        activity.handler.post(new Runnable() {
            @Override public void run() {
                if (activity.progressDialog == null) {
                    activity.progressDialog = new ProgressDialog(activity);
                    activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    activity.progressDialog.setIndeterminate(true);
                    activity.progressDialog.setMessage(
                            activity.getString(R.string.sign_out_please_wait));
                    // The dialog cannot be cancelled by back or outside touch while the check runs.
                    activity.progressDialog.setCancelable(false);
                    activity.progressDialog.setCanceledOnTouchOutside(false);
                }
                activity.progressDialog.show();
            }
        });
    }
}
