/*
 * Collects an email and password, checks connectivity, and fetches an OAuth token on a background
 * task. On success it records the account and token with AccountManager and returns them to the
 * account authenticator caller. When launched with the APP_FIRST_RUN extra it instead starts an
 * initial sync and waits for a sync-complete broadcast, registered in onStart and unregistered in
 * onStop. That broadcast either opens MainActivity or shows a dialog and removes the account.
 * Failures surface through dialogManager's keyed dialogs, which are saved and restored with
 * instance state, while signInTask, firstStart and accountRemoved carry state between UI callbacks
 * and tasks.
 */
package com.lansano.kos.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.analytics.AnalyticsTracker;
import app.account.OAuthToken;
import app.account.SignOutCallback;
import app.account.XAuthClient;
import app.player.DialogHostContext;
import app.sync.SyncStateStore;

import com.lansano.kos.sync.SyncIntentService;
import com.lansano.rap.pc.app.R;

import support.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that accepts user credentials and attempts to retrieve a valid OAuth access token.
 */
public class SignInActivity extends AccountAuthenticatorActivity {

    /**
     * Matches the same action string that syncReceiver checks; the receiver is registered with
     * this filter in onStart.
     */
    public final static IntentFilter syncCompleteFilter = new IntentFilter("com.hippo.kos.pc.ACTION_SYNC_COMPLETE");

    /**
     * Receiver that waits for the initial account sync to complete.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only broadcasts received while this activity was started for first run are handled;
            // any other broadcast falls through both branches and is ignored.
            if (intent.getAction().equals("com.hippo.kos.pc.ACTION_SYNC_COMPLETE")
                    && getIntent().getBooleanExtra("APP_FIRST_RUN", false)
                    && !intent.getBooleanExtra("HAS_ERROR", false) ) {

                final AccountManager accountManager = AccountManager.get(SignInActivity.this);
                final String accountType = getString(R.string.account_type);

                Account[] accounts = accountManager.getAccountsByType(accountType);
                // With no account of this type stored, a successful sync broadcast does nothing
                // and the activity stays open.
                if (accounts.length > 0) {
                    configureAccountSync(SignInActivity.this, accounts[0]);
                    // Finishing before starting MainActivity keeps the sign-in screen off the back
                    // stack; the fade override replaces the default exit animation.
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    Intent mainActivity = new Intent(SignInActivity.this, MainActivity.class);
                    // REORDER_TO_FRONT brings an existing MainActivity in the task forward instead
                    // of stacking a new one, and NO_ANIMATION leaves the transition to the fade
                    // set above.
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(mainActivity);
                }
            } else if (intent.getAction().equals("com.hippo.kos.pc.ACTION_SYNC_COMPLETE")
                    && getIntent().getBooleanExtra("APP_FIRST_RUN", false)
                    && intent.getBooleanExtra("HAS_ERROR", false)) {
                dialogManager.showDialog("dialog_initial_sync_failed", true);
                showProgress(false);

                // accountRemoved stops repeated error broadcasts from removing the account more
                // than once per attempt; attemptSignIn resets it.
                if(!accountRemoved){
                    new RemoveAccountTask(SignInActivity.this).handleAccount();
                    accountRemoved = true;
                }
            }
        }
    };

    /**
     * Configure which Android account sync events trigger sync service
     * @param activity Activity used to look up the content authority
     * @param account Account on which to configure sync events
     */
    public static void configureAccountSync(SignInActivity activity, Account account) {
        // Marks the account syncable for the app's content authority, schedules a periodic sync,
        // and enables automatic sync, so sync runs without the app requesting it.
        final String authority = activity.getString(R.string.content_authority);

        Bundle extras = new Bundle();
        // The PERIODIC flag travels in the extras of each periodic sync request.
        extras.putBoolean("PERIODIC", true);

        ContentResolver.setIsSyncable(account, authority, 1);

        // The period is in seconds: 30 * 60 = 1800, so one sync every half hour.
        ContentResolver.addPeriodicSync(account, authority, extras, 30 * 60);
        ContentResolver.setSyncAutomatically(account, authority, true);
    }

    // UI references.
    public EditText emailField;
    public EditText passwordField;
    public Button signInButton;
    public View progressView;

    /**
     * accountType and authTokenType are fixed in onCreate and used when the successful result is
     * stored and returned.
     */
    public AccountManager accountManager;
    public XAuthClient authenticator;
    public String accountType;
    public String authTokenType;

    // Tracks whether the sign in task is running or not
    public SignInTask signInTask = null;

    //Tracks whether this is the first start or not
    public boolean firstStart = true;

    //Track whether the account has been removed due to a sync error
    public boolean accountRemoved = false;

    /**
     * Resolves the account type and token type from intent extras, falling back to string
     * resources, prefills the email from ACCOUNT_NAME, and wires the keyboard: Next on the email
     * field moves focus to the password, while the sign-in action or IME_NULL (Enter from a
     * hardware keyboard) on the password field calls attemptSignIn. A non-null savedInstanceState
     * means the activity was recreated, so firstStart is cleared for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        accountManager = AccountManager.get(this);
        authenticator = new XAuthClient(this);

        // Use the account type and auth token type passed to this intent if present,
        // otherwise put the defaults in place.
        accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
        if (accountType == null) {
            accountType = getString(R.string.account_type);
        }
        authTokenType = getIntent().getStringExtra("AUTH_TYPE");
        if (authTokenType == null) {
            authTokenType = getString(R.string.auth_token_type);
        }

        // If an account name has been passed, use it to populate username/email field
        String accountName = getIntent().getStringExtra("ACCOUNT_NAME");

        emailField = findViewById(R.id.email);
        emailField.addTextChangedListener(new SignInFieldWatcher());
        if(accountName != null) {
            emailField.setText(accountName);
        }

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    passwordField.requestFocus();
                    return true;
                }
                return false;
            }
        });

        passwordField = findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The sign-in action id comes from an integer resource so it matches the IME
                // option declared in the layout.
                if (id == getResources().getInteger(R.integer.sign_in_action) || id == EditorInfo.IME_NULL) {
                    attemptSignIn(signInButton);
                    return true;
                }
                return false;
            }
        });
        passwordField.addTextChangedListener(new SignInFieldWatcher());

        signInButton = findViewById(R.id.sign_in_button);
        progressView = findViewById(R.id.sign_in_progress);

        if(savedInstanceState != null) {
            firstStart = false;
        }
    }

    /**
     * Determine if both the email and password fields have been populated and if they have
     * enable the sign in button
     */
    public class SignInFieldWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // No-op
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // No-op
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Both fields share this watcher class, so any edit re-evaluates both: email "a" with
            // an empty password leaves the button disabled.
            signInButton.setEnabled(emailField.length() > 0 && passwordField.length() > 0);
        }
    }

    /**
     * Represents the possible status values as a result of attempting sign in
     */
    public enum SignInStatus {
        /**
         * No connected active network, so no request was made.
         */
        NETWORK_UNAVAILABLE,
        /**
         * The server request completed but fetchAccessToken returned no token.
         */
        AUTH_FAILED,
        /**
         * fetchAccessToken threw XAuthException.
         */
        AUTH_ERROR,
        /**
         * A token was obtained.
         */
        SUCCESS
    }

    /**
     * Represents the result of an attempted sign in.
     *
     * Instances of this class are returned by the {@link SignInTask}
     * when performing user authentication. Fields on this class are used
     * by the UI thread to drive changes to the UI.
     */
    public class SignInResult {

        /**
         * Only a SUCCESS result from doInBackground carries a non-null authToken; accountName is
         * the username as typed.
         */
        public final SignInStatus status;
        public final OAuthToken authToken;
        public final String accountName;

        public SignInResult(SignInStatus status, OAuthToken authToken, String accountName) {
            this.status = status;
            this.authToken = authToken;
            this.accountName = accountName;
        }
    }

    /**
     * Represents an asynchronous login/authentication task used to authenticate
     * the user.
     */
    public class SignInTask extends AsyncTask<Void, Void, SignInResult> {

        /**
         * Captured when the attempt starts, so edits made while the task runs do not affect it.
         */
        public final String username;
        public final String password;

        public SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        public SignInResult doInBackground(Void... voids) {
            // Runs off the UI thread; status starts as SUCCESS and is downgraded on each failure
            // path. getActiveNetworkInfo returns null when there is no network, hence the null
            // check.
            SignInStatus status = SignInStatus.SUCCESS;
            OAuthToken authToken = null;
            final ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                try {
                    authToken = authenticator.fetchAccessToken(username, password);
                    if (authToken == null) {
                        status = SignInStatus.AUTH_FAILED;
                    }
                    else {
                        // The token is handed to CommonUtils.setCredentials before the result
                        // reaches the UI thread.
                        CommonUtils.setCredentials(authToken);
                    }
                } catch (XAuthClient.XAuthException e) {
                    status = SignInStatus.AUTH_ERROR;
                }
            } else {
                status = SignInStatus.NETWORK_UNAVAILABLE;
            }

            return new SignInResult(status, authToken, username);
        }

        @Override
        public void onPostExecute(final SignInResult result) {
            // Clearing the task first reopens the double-click guard in attemptSignIn for every
            // outcome.
            signInTask = null;

            switch (result.status) {
            case NETWORK_UNAVAILABLE:
                showProgress(false);
                // Skipping the dialog while the activity is finishing avoids showing it on a
                // window that is going away; analytics are still recorded.
                if(!isFinishing()) {
                    dialogManager.showDialog("dialog_network_unavailable", true);
                }
                AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Network Unavailable", null, 0);
                break;
            case AUTH_FAILED:
                showProgress(false);
                showAuthFailed();
                break;
            case AUTH_ERROR:
                showProgress(false);
                if(!isFinishing()) {
                    dialogManager.showDialog("dialog_auth_error", true);
                }
                AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Sign In Error", null, 0);
                break;
            case SUCCESS:
                // doInBackground only reports SUCCESS with a token, but a null token is still
                // routed to the failure dialog here.
                if (result.authToken != null) {
                    // Construct an authToken intent we'll return to the caller
                    final Intent intent = new Intent();
                    // These AccountManager keys are what the authenticator caller reads from the
                    // returned result.
                    intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, result.accountName);
                    intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                    intent.putExtra(AccountManager.KEY_AUTHTOKEN, result.authToken.toString());

                    final Account account = new Account(result.accountName, accountType);

                    // If this sign in was triggered by a user adding an account it won't exist yet,
                    // and we'll have to add it explicitly.
                    if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false)) {
                        // Adds the account with no password and no user data; when the flag is
                        // absent, the account is assumed to exist already.
                        accountManager.addAccountExplicitly(account, null, null);
                    }

                    // Caches the token under authTokenType so later AccountManager token lookups
                    // for this account can return it.
                    accountManager.setAuthToken(account, authTokenType, result.authToken.toString());
                    // Set the result the authenticator activity will return to the calling activity
                    setAccountAuthenticatorResult(intent.getExtras());
                    setResult(RESULT_OK, intent);

                    // On first run the activity stays open with progress showing while the sync
                    // runs; syncReceiver then configures sync and leaves the screen. Otherwise the
                    // result set above is returned immediately by finishing.
                    if (getIntent().getBooleanExtra("APP_FIRST_RUN", false)) {
                        SyncIntentService.startSync(account, SignInActivity.this);
                    } else {
                        // Only configure the account if we're not doing an initial sync
                        // The sync receiver will do this if there's an initial sync
                        configureAccountSync(SignInActivity.this, account);
                        finish();
                    }
                    AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Sign In Success", null, 0);
                } else {
                    showAuthFailed();
                }
                break;
            }
        }

        @Override
        public void onCancelled() {
            signInTask = null;
            showProgress(false);
            AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Sign In Error", null, 0);
        }

        /**
         * Shared by AUTH_FAILED and a SUCCESS result without a token.
         */
        public final void showAuthFailed() {
            if(!isFinishing()) {
                dialogManager.showDialog("dialog_auth_failed", true);
            }
            AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Sign In Failure", null, 0);
        }
    }

    /**
     * SignOutCallback calls onAccount with an account; passing this as the AccountManagerCallback
     * lets it receive the removal result, and the null handler delivers that callback on the main
     * thread.
     */
    public class RemoveAccountTask extends SignOutCallback<Bundle> {

        public RemoveAccountTask(Context context) {
            super(context);
        }

        @Override
        public void onAccount(AccountManager accountManager, Account account) {
            accountManager.removeAccount(account, null, this, null);
        }
    }

    /**
     * Attempts to sign in by querying the web service, and getting a validation token back
     * to query the API with
     */
    public void attemptSignIn(View view) {
        // Guard against double clicking the sign in button
        if(signInTask != null) {
            return;
        }
        // Cleared so a failed initial sync after this new attempt can remove the account again.
        accountRemoved = false;

        AnalyticsTracker.getInstance(this).trackEvent("Sign In", "Sign In", null, 0);

        // Store values at the time of the sign in attempt.
        final String emailAddress = emailField.getText().toString();
        final String password = passwordField.getText().toString();

        //Remove keyboard to reduce UI obscuration and remove the input method window error
        final InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields share one window, so the email field's token hides the keyboard whichever
        // field has focus.
        inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
        showProgress(true);
        // signInTask is assigned before execute so a second tap during startup hits the guard.
        signInTask = new SignInTask(emailAddress, password);
        signInTask.execute((Void) null);
    }

    public void viewForgotPassword(View view) {
        // The forgot-password page URL comes from a string resource and opens in whatever app
        // handles ACTION_VIEW; the View parameter lets a layout onClick attribute call it.
        final Uri uri = Uri.parse(getString(R.string.uri_forgot_password));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AnalyticsTracker.getInstance(this).trackEvent("Sign In", "Forgot Password", null, 0);
        startActivity(intent);
    }

    public void viewSignUp(View view) {
        // Same pattern as viewForgotPassword with the sign-up URL.
        final Uri uri = Uri.parse(getString(R.string.uri_sign_up));
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        AnalyticsTracker.getInstance(this).trackEvent("Sign In", "Sign Up Now", null, 0);
        startActivity(intent);
    }

    /**
     * Shows the progress UI and hides the sign in form.
     */
    public void showProgress(final boolean show) {
        // Fades the button and progress view against each other over the platform's short
        // animation time and disables all input while progress shows, so a sign-in cannot be
        // restarted mid-request.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        signInButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        // Each listener reapplies the final visibility when its alpha animation ends, so the view
        // settles in the requested state after the fade.
        signInButton.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                signInButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

        progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        emailField.setEnabled(!show);
        passwordField.setEnabled(!show);
        signInButton.setEnabled(!show);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // dialogManager reads the same bundle that onSaveInstanceState filled through saveDialogs.
        dialogManager.restoreDialogs(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        dialogManager.saveDialogs(outState);
    }

    @Override
    public void onStop() {
        // Pairs with registerReceiver in onStart; sync-complete broadcasts sent while the activity
        // is stopped are not received.
        unregisterReceiver(syncReceiver);
        // Dialogs are dismissed before the activity stops; their state was already saved in
        // onSaveInstanceState.
        dialogManager.dismissAll();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        AnalyticsTracker.getInstance(this).trackEvent("Sign In", "Back Button", null, 0);
        super.onBackPressed();
    }

    @Override
    public void onStart(){
        super.onStart();

        // Registered on every start so a sync finishing while the screen is visible reaches
        // syncReceiver.
        registerReceiver(syncReceiver, syncCompleteFilter);

        //If we're doing an initial sync, then there will still be an account stored
        final Intent startIntent = getIntent();
        // A first run that already has an account means an earlier sign-in started the initial
        // sync and the activity came back.
        if(startIntent.getBooleanExtra("APP_FIRST_RUN", false)){
            final AccountManager accountManager = AccountManager.get(this);
            final String accountType = getString(R.string.account_type);
            final Account[] accounts = accountManager.getAccountsByType(accountType);
            if (accounts.length > 0) {
                final SyncStateStore syncState = new SyncStateStore(this);
                final SyncStateStore.SyncStatus syncStatus = syncState.getSyncStatus();
                // These three statuses mean the initial sync still has work to do; any other
                // status means data is ready, so the user goes straight to MainActivity.
                if(syncStatus.equals(SyncStateStore.SyncStatus.NO_DATA) ||
                        syncStatus.equals(SyncStateStore.SyncStatus.PARTIAL_DATA_NO_ACCOUNT) ||
                        syncStatus.equals(SyncStateStore.SyncStatus.ALL_DATA_NO_ACCOUNT)){

                    final Account account = accounts[0];
                    // Prevents a second sync for the same account, for example when the activity
                    // is started again while one is running.
                    if(!syncState.isSyncingAccount(account)) {
                        SyncIntentService.startSync(account, this);
                    }

                    // Display some UI, indicating some background activity
                    showProgress(true);

                    // Hide UI elements that the user shouldn't be interacting with anymore
                    emailField.setVisibility(View.INVISIBLE);
                    passwordField.setVisibility(View.INVISIBLE);
                    findViewById(R.id.forgot_password_button).setVisibility(View.INVISIBLE);
                    findViewById(R.id.sign_up_button).setVisibility(View.INVISIBLE);
                } else {
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    Intent mainActivity = new Intent(SignInActivity.this, MainActivity.class);
                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(mainActivity);
                }
            }
        }
        // After recreation onCreate cleared firstStart, so the screen view is not tracked twice;
        // setting it back to true means the next start without recreation is tracked again.
        if(firstStart) {
            AnalyticsTracker.getInstance(this).trackScreen("Sign In");
        } else {
            firstStart = true;
        }
    }

    /**
     * Keyed dialog host: createDialog builds a dialog for each key in dialogKeys and returns null
     * for an unknown key, and onDialogShown records analytics for the shown key.
     */
    public final DialogHostContext dialogManager = new DialogHostContext(this) {

        @Override
        public AlertDialog createDialog(String key) {
            AlertDialog dialog = null;

            switch (key) {
                case "dialog_network_unavailable":
                    dialog = buildDialog(
                            getString(R.string.sign_in_no_network_title),
                            getString(R.string.sign_in_no_network_message,
                                    getString(R.string.app_name)),
                            "Sign In Network Unavailable Dialog");
                    break;
                case "dialog_initial_sync_failed":
                    dialog = buildDialog(
                            getString(R.string.sign_in_error_title),
                            getString(R.string.sign_in_error_message),
                            "Initial Sync Failed Dialog");
                    break;
                case "dialog_auth_failed":
                    dialog = buildDialog(
                            getString(R.string.sign_in_failed_title),
                            getString(R.string.sign_in_failed_message),
                            "Sign In Failed Dialog");
                    break;
                case "dialog_auth_error":
                    dialog = buildDialog(
                            getString(R.string.sign_in_error_title),
                            getString(R.string.sign_in_error_message),
                            "Sign In Error Dialog");
                    break;
            }

            return dialog;
        }

        @Override
        public void onDialogShown(String key) {
            switch (key) {
                case "dialog_network_unavailable":
                    AnalyticsTracker.getInstance(this).trackScreen("Sign In Network Unavailable Dialog");
                    break;
                case "dialog_initial_sync_failed":
                    AnalyticsTracker.getInstance(SignInActivity.this).trackEvent("Sign In", "Initial Sync Failed", null, 0);
                    AnalyticsTracker.getInstance(SignInActivity.this).trackScreen("Initial Sync Failed Dialog");
                    break;
                case "dialog_auth_failed":
                    AnalyticsTracker.getInstance(this).trackScreen("Sign In Failed Dialog");
                    break;
                case "dialog_auth_error":
                    AnalyticsTracker.getInstance(this).trackScreen("Sign In Error Dialog");
                    break;
            }
        }

        @Override
        public List<String> dialogKeys() {
            // A new list is built on each call; its keys must match the cases handled in
            // createDialog.
            return new ArrayList<String>() {{
                add("dialog_auth_error");
                add("dialog_auth_failed");
                add("dialog_initial_sync_failed");
                add("dialog_network_unavailable");
            }};
        }

        /**
         * Correctly configure a standard shared dialog, analytics tracking is handled on dismiss.
         * @param title Title of the dialog
         * @param message Message of the dialog
         * @param trackerLabel Label to use for analytics tracking
         * @return Returns created dialog
         */
        public final AlertDialog buildDialog(final String title, final String message,
                                        final String trackerLabel) {
            // The OK button has no listener, so pressing it just dismisses the dialog.
            final AlertDialog dialog =
                    new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();

            // Runs on any dismissal, not only the OK button, logging the label and re-tracking the
            // sign-in screen as visible again.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    AnalyticsTracker.getInstance(SignInActivity.this).trackEventSimple(trackerLabel, "OK");
                    AnalyticsTracker.getInstance(SignInActivity.this).trackScreen("Sign In");
                }
            });

            return dialog;
        }

    };
}
