/*
 * Signs in through SignInActivity against the stub server started before each test, then runs the
 * first sync the activity queues. It checks the account, its token, its sync settings and the
 * screen the activity goes to next. Failure cases cover a wrong password and a sync refused after
 * sign-in. The sign-in runs off the main thread, so waitFor polls the main looper until the
 * activity clears signInTask. The last test calls AccountAuthenticator directly.
 */
package com.lansano.kos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import app.account.AccountAuthenticator;
import app.sync.SyncStateStore;

import com.lansano.kos.sync.SyncIntentService;
import com.lansano.rap.pc.app.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.SampleAccount;
import support.StubServer;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(context);
    private final String type = context.getString(R.string.account_type);
    private final String tokenType = context.getString(R.string.auth_token_type);
    /**
     * Set by signIn for the assertions that follow.
     */
    private SignInActivity activity;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    /** Opens sign-in as MainActivity does on a first launch and types the credentials. */
    private void signIn(String password) {
        Intent intent = new Intent(context, SignInActivity.class).putExtra("APP_FIRST_RUN", true)
                .putExtra("ACCOUNT_TYPE", type).putExtra("AUTH_TYPE", tokenType).putExtra("IS_ADDING_ACCOUNT", true);
        activity = Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(SampleAccount.EMAIL);
        // The button needs both fields: disabled with only the email, enabled with both, and
        // disabled again once the email is cleared.
        assertFalse(activity.signInButton.isEnabled());
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        assertTrue(activity.signInButton.isEnabled());
        ((EditText) activity.findViewById(R.id.email)).setText("");
        assertFalse(activity.signInButton.isEnabled());
        ((EditText) activity.findViewById(R.id.email)).setText(SampleAccount.EMAIL);
        activity.signInButton.performClick();
        // signInTask goes back to null once the task's result has been handled.
        waitFor(() -> activity.signInTask == null);
    }

    /** The sign-in task runs on a background thread and posts its result to the main looper. */
    private static void waitFor(BooleanSupplier done) {
        // Up to 200 rounds, 50 ms apart (about ten seconds), idling the main looper before each
        // sleep so posted results run; the final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure.
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    /** Runs the SyncIntentService start the activity asked for, on this thread. */
    private void runFirstSync() {
        Intent sync = shadowOf(context).getNextStartedService();
        assertEquals("com.lansano.kos.sync.action.SYNC", sync.getAction());
        // Runs the sync on a fresh service on this thread, then idles so the activity receives the
        // outcome.
        Robolectric.buildService(SyncIntentService.class, sync).create().get().onHandleIntent(sync);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sampleAccountSignsInAddsItsAccountAndRunsTheFirstSync() {
        signIn(SampleAccount.PASSWORD);
        Account[] added = accounts.getAccountsByType(type);
        assertEquals(1, added.length);
        // The token holds exactly one colon, with text on both sides of it.
        assertTrue(accounts.peekAuthToken(added[0], tokenType).matches("[^:]+:[^:]+"));

        runFirstSync();

        // After the first sync, the store counts as holding partial data.
        assertEquals(SyncStateStore.SyncStatus.PARTIAL_DATA, new SyncStateStore(context).getSyncStatus());
        String authority = context.getString(R.string.content_authority);
        assertEquals(1, ContentResolver.getIsSyncable(added[0], authority));
        assertTrue(ContentResolver.getSyncAutomatically(added[0], authority));
        // The periodic sync runs every 1800 seconds, half an hour.
        assertEquals(1800, ContentResolver.getPeriodicSyncs(added[0], authority).get(0).period);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheFailedDialogAndAddsNoAccount() {
        signIn("wrong");

        assertEquals(0, accounts.getAccountsByType(type).length);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.sign_in_failed_message), dialog.getMessage().toString());
        assertTrue(activity.signInButton.isEnabled());
    }

    @Test
    public void failedFirstSyncRemovesTheAccountAgain() {
        signIn(SampleAccount.PASSWORD);
        Account account = accounts.getAccountsByType(type)[0];
        // Replaces the stored token before the sync; the sync must then fail and the activity must
        // drop the account it added.
        accounts.setAuthToken(account, tokenType, "refused:token");

        runFirstSync();

        assertEquals(context.getString(R.string.sign_in_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, accounts.getAccountsByType(type).length);
        // The activity stays open after the failure.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void authenticatorRefusesASecondAccountAndHandsBackTheFirstsToken() throws Exception {
        Account account = SampleAccount.add(context);
        AccountAuthenticator authenticator = new AccountAuthenticator(context);

        // With an account already present, addAccount refuses with error code -1 and shows a
        // toast.
        Bundle refused = authenticator.addAccount(null, type, tokenType, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(context.getString(R.string.account_error_multiple), ShadowToast.getTextOfLatestToast());

        Bundle token = authenticator.getAuthToken(null, account, tokenType, null);
        // getAuthToken hands back the token already stored for the existing account.
        assertEquals(accounts.peekAuthToken(account, tokenType), token.getString(AccountManager.KEY_AUTHTOKEN));
    }
}
