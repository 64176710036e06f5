/*
 * Hosts a preference screen for account sign-out, app version, download over cellular, licenses
 * and notification settings, and reports screen views, back presses and navigation to an analytics
 * tracker. Sign-out waits for two broadcasts: a download-cancel one over the local broadcast
 * manager and a sync-complete one whose SYNC_TYPE extra is 1. The fragment records each arrival as
 * a bit in signOutSignals under a lock, and once both bits are set it removes the account through
 * AccountManager. The removal callback then clears credentials, closes the wait dialog and
 * finishes the activity with result code 2. The signingOut flag and the signal bits are kept
 * across recreation in the instance state bundle, and the receivers are registered only between
 * onStart and onStop.
 */
package com.lansano.kos.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.player.ConfirmSignOutListener;
import app.player.DialogHostContext;
import app.player.DownloadCellListener;
import app.player.NotificationPreferencesListener;
import app.player.OpenLicenseListener;
import app.player.SignOutCancelListener;
import app.player.SignOutDialogClickListener;
import app.player.SignOutDismissListener;
import app.player.SignOutPreferenceListener;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.download.DownloadService;
import com.lansano.rap.pc.app.R;

import support.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings activity.
 */
public class SettingsActivity extends AppCompatActivity
{
    /**
     * Cleared in onCreate when the activity is recreated from saved state, so the onStart that
     * follows does not report the screen a second time. onStart then sets it back to true so later
     * starts are reported again.
     */
    public boolean trackOnStart = true;
    
    @Override
    public void onBackPressed() 
    {
        // The event is logged before the default back handling runs.
        AnalyticsTracker.getInstance(this).trackEvent("Settings", "Back Button", null, 0L);

        super.onBackPressed();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        
        Toolbar toolbar = findViewById(R.id.app_bar);
        
        // The toolbar from the layout becomes the support action bar, so the title and up arrow
        // set below appear on it.
        setSupportActionBar(toolbar);
        
        ActionBar actionBar = getSupportActionBar();
        
        if(actionBar != null)
        {
            actionBar.setTitle(R.string.title_activity_settings);
            
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        
        if(toolbar != null)
        {
            // The up arrow logs its own event and finishes this activity directly.
            toolbar.setNavigationOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v) 
                    {
                        AnalyticsTracker.getInstance(SettingsActivity.this)
                                .trackEvent("Settings", "Navigate Up", null, 0L);
                        
                        finish();
                    }
                }
            );
        }
        
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing SettingsFragment, and adding another would put a second one in the
        // frame.
        if (savedInstanceState == null) 
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new SettingsFragment())
                    .commit();
        }
        else
            trackOnStart = false;
    }
    @Override
    public void onStart() 
    {
        super.onStart();

        // Example: a rotation calls onCreate with a bundle, which sets the flag to false. The next
        // onStart skips tracking and sets it back to true, so a later return to this screen is
        // tracked.
        if(trackOnStart)
            AnalyticsTracker.getInstance(this).trackScreen("Settings");
        else
            trackOnStart = true;
    }
    public static class SettingsFragment extends PreferenceFragment 
    {
        /**
         * The action matches the one cancelDownloads puts on the service intent. Because the
         * filter is registered with LocalBroadcastManager, only in-process local broadcasts reach
         * cancelReceiver.
         */
        public static final IntentFilter cancelFilter =
                new IntentFilter("com.lansano.kos.download.CANCEL");
        /**
         * Unlike cancelFilter, this filter is registered on the activity context in onStart, as an
         * ordinary broadcast receiver.
         */
        public static final IntentFilter syncFilter =
                new IntentFilter("com.hippo.kos.pc.ACTION_SYNC_COMPLETE");
        public final BroadcastReceiver cancelReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                // A cancel broadcast that arrives when no sign-out is in progress is ignored and
                // does not add to the marked signals.
                if (signingOut)
                    finishSignOut(SettingsFragment.this, 1);
            }
        };
        public final BroadcastReceiver syncReceiver = new BroadcastReceiver() 
        {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                // Only sync type 1 counts as the sign-out signal. Other types, or a missing extra,
                // which reads as the default 0, are ignored.
                if (intent.getIntExtra("SYNC_TYPE", 
                    0) == 1 && signingOut)
                    finishSignOut(SettingsFragment.this, 2);
            }
        };
        /**
         * Bit set of signals received during sign-out: 1 for download cancel, 2 for sync complete,
         * 3 for both. It is saved under "pendingSignOuts" and read back in onCreate.
         */
        public int signOutSignals = 0;

        /**
         * Gates both receivers and the cancel re-send in onStart. It is saved under "isSigningOut"
         * and read back in onCreate, onActivityCreated and onCreateView.
         */
        public boolean signingOut = false;
        // Dialogs
        public DialogHostContext dialogs = 
            new SettingsSignOutHost(getActivity());

        /**
         * Supplies the two sign-out dialogs by key. The listeners attached to them are built with
         * this host, and the sign-out callback later looks up the wait dialog through the host's
         * dialogs map.
         */
        public class SettingsSignOutHost extends DialogHostContext
        {
            /**
             * Gives the listeners built with this host a reference to the enclosing fragment.
             */
            public final SettingsFragment settings = SettingsFragment.this;

            public SettingsSignOutHost(Context base)
            {
                super(base);
            }

            @Override
            public AlertDialog createDialog(String dialogKey) 
            {
                switch (dialogKey) 
                {
                    case "dialog_confirmation":
                        // The app name is passed as the format argument of the confirmation
                        // message.
                        final String message = getActivity().getString(
                                R.string.sign_out_confirmation_message, 
                                getActivity().getString(R.string.app_name));
                        AlertDialog dialog = 
                                new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.sign_out_confirmation_title)
                                .setMessage(message)
                                .setPositiveButton(
                                        R.string.sign_out_confirmation_yes, 
                                        new ConfirmSignOutListener(this))
                                .setNegativeButton(
                                        android.R.string.cancel, 
                                        new SignOutDialogClickListener(this))
                                .setOnCancelListener(
                                        new SignOutCancelListener(this))
                                .create();
                        
                        // The dismiss listener is set on the built dialog because it is attached
                        // after create().
                        dialog.setOnDismissListener(
                                new SignOutDismissListener(this));
                        
                        return dialog;
                    case "dialog_wait":
                        // An indeterminate spinner that cannot be closed with back or by touching
                        // outside, so it stays up until the sign-out callback dismisses it or
                        // onStop dismisses all dialogs.
                        ProgressDialog progress = 
                        new ProgressDialog(getActivity());
                        progress.setProgressStyle(
                                ProgressDialog.STYLE_SPINNER);
                        progress.setIndeterminate(true);
                        progress.setTitle(R.string.sign_out_signing_out);
                        progress.setMessage(
                                getActivity().getString(
                                        R.string.sign_out_please_wait)
                                );
                        progress.setCancelable(false);
                        progress.setCanceledOnTouchOutside(false);
                        return progress;
                }
                // Any key other than the two handled above yields no dialog.
                return null;
            }
            @Override
            public List<String> dialogKeys() 
            {
                // Each call builds a new anonymous list holding the confirmation key first and
                // then the wait key.
                return new ArrayList<String>() 
                {
                    {
                        add("dialog_confirmation");
                        add("dialog_wait");
                    }
                };
            }
            @Override
            public void onDialogShown(String dialogKey) 
            {
                switch (dialogKey) 
                {
                    // Only the confirmation dialog is reported as a screen view; showing the wait
                    // dialog is not tracked.
                    case "dialog_confirmation":
                        AnalyticsTracker.getInstance(getActivity())
                                .trackScreen(
                                        "Sign Out Confirmation Dialog");
                        break;
                }
            }
        }

        /**
         * Adds the sign-out cleanup to the account callback. run receives the AccountManagerFuture
         * once the account operation completes.
         */
        public abstract class SignOutCallback<T>
                extends app.account.SignOutCallback<T> 
        {
            @Override
            public void run(AccountManagerFuture<T> future) 
            {
                super.run(future);
                // After the account callback runs, the wait dialog is closed and the activity, if
                // the fragment still has one, finishes with result code 2, whatever the outcome of
                // the future.
                CommonUtils.setCredentials(null);

                // The lookup is by key and gives null if the wait dialog was never created, which
                // the check below handles.
                AlertDialog waiting = 
                        dialogs.dialogs.get("dialog_wait");

                if (waiting != null && waiting.isShowing())
                    waiting.dismiss();

                // A fragment detached meanwhile, e.g. by a rotation, has no activity to finish.
                if (getActivity() == null)
                    return;
                getActivity().setResult(2);
                getActivity().finish();
            }

            public SignOutCallback(Context context) 
            {
                super(context);
            }
        }
        /**
         * Removes the account passed to onAccount and registers itself as the completion callback.
         * With a null handler, AccountManager delivers run on the main thread.
         */
        public class RemoveAccountTask 
            extends SignOutCallback<Bundle>
        {
            public RemoveAccountTask(Context context) 
            {
                super(context);
            }
            @Override
            public void onAccount(AccountManager accountManager, 
                    android.accounts.Account account) 
            {
                accountManager.removeAccount(account, null, this, null);
            }
        }

        // Removes the account once both the cancel and the sync broadcasts have arrived
        public static void finishSignOut(SettingsFragment fragment, int signal) 
        {
            synchronized (fragment) 
            {
                // Sign-out needs two signals, the download-cancel broadcast (1) and the
                // sync-complete broadcast with type 1 (2), in either order. Each call marks its
                // own signal, so a repeated one is not counted twice, and the account is removed
                // once both are marked. Locking on the fragment keeps two receivers from both
                // missing the other's mark and skipping removal.
                if ((fragment.signOutSignals |= signal) == 3) 
                {
                    // Trace: the cancel arrives first, 0|1 = 1, so nothing happens. The sync
                    // arrives next, 1|2 = 3, so this branch runs and the bits go back to 0 before
                    // removal starts.
                    fragment.signOutSignals = 0;
                    
                    (fragment.new RemoveAccountTask(fragment.getActivity()))
                            .handleAccount();
                    
                    // Logged when removal is started, before the future reports any result.
                    AnalyticsTracker.getInstance(fragment.getActivity())
                            .trackEvent("Settings", "Sign Out Success", null, 0L);
                }
            }
        }
        // Methods of SettingsFragment class
        @Override
        public void onCreate(Bundle savedInstanceState) 
        {
            super.onCreate(savedInstanceState);
            // The preferences must be loaded from XML first; the findPreference calls below look
            // them up by key in this hierarchy.
            addPreferencesFromResource(R.xml.pref_general);
            // Hook up sign out preference click listeners
            Preference signOutPreference = findPreference("account_sign_out");

            // Get all Accounts.
            List<Account> accounts = DataProvider.get(getActivity())
                    .getDaoSession().getAccountDao().loadAll();
            // Example: with no stored accounts the summary is the unknown text. With accounts, the
            // first one's full name is formatted into the description.
            signOutPreference.setSummary(
                    accounts.size() == 0 ? 
                    getString(R.string.pref_description_sign_out_unknown)
                    : getString(R.string.pref_description_sign_out, 
                            accounts.get(0).getFullName())
            );

            signOutPreference.setOnPreferenceClickListener(
                    new SignOutPreferenceListener(this));
            // Set version name in About section
            Preference aboutPreference = findPreference("about_version");
            // Reads the version name with flags 0. A NameNotFoundException falls back to the
            // unknown-version string.
            PackageManager packageManager = getActivity().getPackageManager();
            try 
            {
                aboutPreference.setSummary(
                        packageManager.getPackageInfo(
                                getActivity().getPackageName(), 
                                0
                        ).versionName
                );
            }
            catch (PackageManager.NameNotFoundException exception) 
            {
                aboutPreference.setSummary(R.string.about_unknown_version);
            }
            // Set click listener on download over cellular preference
            findPreference("download_cell").setOnPreferenceClickListener(
                    new DownloadCellListener(this));
            // Launch license activity when license preference clicked
            Preference licensePreference = findPreference("about_license");
            // The preference both carries the LicenseActivity intent and has OpenLicenseListener
            // as its click listener.
            licensePreference.setIntent(
                    new Intent(getActivity(), LicenseActivity.class));
            licensePreference.setOnPreferenceClickListener(
                    new OpenLicenseListener(this));
            // Hook up an OnPreferenceClickListener
            // for Application notification preferences menu item
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                findPreference(
                        "notification_preferences").setOnPreferenceClickListener(
                                new NotificationPreferencesListener(this));

            // Both values come from the same bundle written in onSaveInstanceState. Later restore
            // steps read signingOut again and get the same value.
            if (savedInstanceState != null) 
            {
                signingOut = savedInstanceState.getBoolean("isSigningOut");
                signOutSignals = savedInstanceState.getInt("pendingSignOuts");
            }
        }
        public final void cancelDownloads() 
        {
            // Starts DownloadService with the same action string that cancelFilter matches.
            Intent cancel = 
                    new Intent(getActivity(), DownloadService.class);
            
            cancel.setAction("com.lansano.kos.download.CANCEL");
            getActivity().startService(cancel);
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) 
        {
            super.onActivityCreated(savedInstanceState);

            if (savedInstanceState != null) 
            {
                signingOut = savedInstanceState.getBoolean("isSigningOut");
            }
            
            // On first creation the bundle is null, and it is passed on as is.
            dialogs.restoreDialogs(savedInstanceState);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, 
                ViewGroup container, Bundle savedInstanceState) 
        {
            View view = super.onCreateView(inflater, 
                    container, savedInstanceState);

            if (savedInstanceState != null)
                signingOut = savedInstanceState.getBoolean("isSigningOut");
            
            return view;
        }
        @Override
        public void onSaveInstanceState(Bundle outState) 
        {
            // The sign-out flag and the signals already marked are saved so the restore paths can
            // read them back. They are written before super so the keys are present in the bundle.
            outState.putBoolean("isSigningOut", signingOut);
            outState.putInt("pendingSignOuts", signOutSignals);
            dialogs.saveDialogs(outState);
            super.onSaveInstanceState(outState);
        }
        @Override
        public void onStart() 
        {
            super.onStart();

            // Receivers are registered in onStart and unregistered in onStop. Broadcasts sent
            // while the fragment is stopped are not received, but bits already set in
            // signOutSignals stay in place.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    cancelReceiver, cancelFilter);
            getActivity().registerReceiver(syncReceiver,
                    syncFilter);
            
            // While sign-out is pending, each start sends the cancel request again, for example
            // after a recreation that happened between the two signals.
            if (signingOut)
                cancelDownloads();
        }
        @Override
        public void onStop() 
        {
            // Unregistering mirrors the registrations in onStart on the same managers. Dismissing
            // all dialogs here closes the wait and confirmation dialogs whenever the fragment
            // stops.
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(cancelReceiver);
            getActivity().unregisterReceiver(syncReceiver);
            dialogs.dismissAll();

            super.onStop();
        }
    }
}
