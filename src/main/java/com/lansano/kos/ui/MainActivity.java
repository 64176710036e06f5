/*
 * A launcher that, when the installed store app's label is not "Market", asks Play services to
 * update the security provider before moving on, showing progress only if that takes over 200 ms.
 * Success launches the next screen; a user-fixable failure opens the Play services dialog with
 * request code 1, whose result reruns the check from onPostResume, and other failures show a TLS
 * warning. launchNextScreen finishes this activity, routes to sign-in or the episode list by
 * account and sync state, then starts download clean-up and scan.
 */
package com.lansano.kos.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import app.player.MainCancelListener;
import app.player.MainDismissListener;
import app.player.NoOpClickListener;
import app.player.ShowProgressTask;
import app.sync.SyncStateStore;

import com.lansano.kos.download.DownloadService;
import com.lansano.rap.pc.app.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Main (launcher) activity, this activity starts the app.
 */
public class MainActivity extends Activity implements ProviderInstaller.ProviderInstallListener
{
    public static final int DEFAULT_FLAG = 0;
    /**
     * Set after the resolution request returns, so the check runs again in onPostResume, when the
     * activity can show dialogs.
     */
    public boolean fromResolutionResult = false;

    public Handler handler;

    /**
     * This class only ever dismisses progressDialog, and dismissProgress tolerates null;
     * progressTimer holds the pending delayed task so it can be cancelled.
     */
    public ProgressDialog progressDialog = null;
    public ScheduledFuture progressTimer;
    public AlertDialog tlsWarningDialog;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        handler = new Handler(getMainLooper());
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        // Retries once per returned result, since the flag is cleared right after.
        if (fromResolutionResult)
        {
            ProviderInstaller.installIfNeededAsync(this, this);
        }

        fromResolutionResult = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1 is the request code passed to showErrorDialogFragment in onProviderInstallFailed.
        if (requestCode == 1)
        {
            // run the check again once the activity resumes
            fromResolutionResult = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        PackageManager pm = getPackageManager();
        // Stays false when the store package is missing, which skips the provider check and goes
        // straight to the next screen.
        boolean isFromGooglePlay = false;
        try {
            String storeLabel = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(pm).toString();
            isFromGooglePlay = !storeLabel.equals("Market");
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (isFromGooglePlay) {
            ProviderInstaller.installIfNeededAsync(this, this);
            // Any earlier timer is cancelled first, so only one delayed dialog task is pending.
            cancelProgressTimer();
            // The progress dialog appears only if the check is still running after 200 ms, so fast
            // checks show nothing. The executor is shut down at once: the task still runs, and its
            // thread ends after it.
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            progressTimer = executor.schedule(new ShowProgressTask(this),
                    200L, TimeUnit.MILLISECONDS);
            executor.shutdown();
        } else {
            launchNextScreen();
        }
    }

    @Override
    public void onStop() {
        // Dismissing here also runs MainDismissListener, since a dialog's dismiss listener fires
        // on dismiss() too.
        if (tlsWarningDialog != null && tlsWarningDialog.isShowing()) {
            tlsWarningDialog.dismiss();
        }
        dismissProgress();
        super.onStop();
    }

    @Override
    public void onProviderInstalled() {
        // Stops a dialog that has not appeared yet, closes one that has, then moves on.
        cancelProgressTimer();
        dismissProgress();
        launchNextScreen();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        cancelProgressTimer();
        dismissProgress();
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        if (availability.isUserResolvableError(errorCode)) {
            // The same request code 1 is matched in onActivityResult; cancelling the dialog goes
            // to MainCancelListener.
            availability.showErrorDialogFragment(this, errorCode, 1, new MainCancelListener(this));
        } else {
            showTlsWarning();
        }
    }

    /**
     * cancel(false) lets a task that has already started finish; clearing the field makes repeat
     * calls do nothing.
     */
    public final void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel(false);
            progressTimer = null;
        }
    }

    public final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public final void launchNextScreen() {
        // finish only marks the activity to close; the rest of this method still runs and starts
        // the next activity and services from it.
        finish();

        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType(getString(R.string.account_type));

        Intent nextActivity;
        // Three routes: an account with no synced data goes to first-run sign-in, an account with
        // data goes to the episode list, and no account opens sign-in in add-account mode with the
        // account and token types.
        if (accounts.length > 0) {
            SyncStateStore syncState = new SyncStateStore(this);
            if (syncState.getSyncStatus() == SyncStateStore.SyncStatus.NO_DATA) {
                nextActivity = new Intent(this, SignInActivity.class);
                nextActivity.putExtra("APP_FIRST_RUN", true);
            } else {
                nextActivity = new Intent(this, AllEpisodesActivity.class);
            }
        } else {
            // Prompt to add an account
            String accountType = getString(R.string.account_type);
            String tokenType = getString(R.string.auth_token_type);
            nextActivity = new Intent(this, SignInActivity.class);
            nextActivity.putExtra("APP_FIRST_RUN", true);
            nextActivity.putExtra("ACCOUNT_TYPE", accountType);
            nextActivity.putExtra("AUTH_TYPE", tokenType);
            nextActivity.putExtra("IS_ADDING_ACCOUNT", true);
        }

        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        nextActivity.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(nextActivity);
        // Clean-up is sent before scan, each as its own startService call to DownloadService.
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.setAction("com.lansano.kos.download.CLEAN_UP");
        startService(downloadIntent);
        Intent scanIntent = new Intent(this, DownloadService.class);
        scanIntent.setAction("com.lansano.kos.download.SCAN");
        startService(scanIntent);
    }

    public final void showTlsWarning() {
        // Built once and reused, so repeated failures show the same dialog instead of creating new
        // ones.
        if (tlsWarningDialog == null) {

            tlsWarningDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.main_tls_warning_title)
                    .setMessage(R.string.main_tls_warning_message)
                    .setPositiveButton(R.string.main_tls_warning_close, new NoOpClickListener(this))
                    .create();

            tlsWarningDialog.setOnDismissListener(new MainDismissListener(this));
        }
        tlsWarningDialog.show();
    }
}
