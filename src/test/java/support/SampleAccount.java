package support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.lansano.kos.sync.SyncIntentService;
import com.lansano.rap.pc.app.R;

import org.robolectric.Robolectric;

/**
 * The stub server's sample account (free subscription), signed in and synced as the app does it.
 */
public final class SampleAccount {

    public static final String EMAIL = "sample@example.com";
    public static final String PASSWORD = "lectures";

    /** Adds the account with a token the stub server issued, as sign-in leaves it. */
    public static Account add(Context context) throws Exception {
        // The token has to come from a real sign-in, so the server must be up first.
        StubServer.start();
        Account account = new Account(EMAIL, context.getString(R.string.account_type));
        // No password or user data is stored with the account; only the token below.
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        AccountManager.get(context).setAuthToken(account, context.getString(R.string.auth_token_type),
                StubServer.signIn(EMAIL, PASSWORD));
        return account;
    }

    /** Runs one of SyncIntentService's actions for the account on this thread. */
    public static void sync(Context context, Account account, String action, int syncType) {
        Intent intent = new Intent(context, SyncIntentService.class).setAction(action)
                .putExtra("com.lansano.kos.sync.extra.ACCOUNT", account);
        // A syncType of 0 leaves the "SYNC_TYPE" extra out entirely instead of sending 0.
        if (syncType != 0) {
            intent.putExtra("SYNC_TYPE", syncType);
        }
        // Calling onHandleIntent directly runs the sync synchronously on the caller's thread.
        Robolectric.buildService(SyncIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** Adds the account and runs the first sync: the first page of episodes is stored. */
    public static Account addAndSync(Context context) throws Exception {
        Account account = add(context);
        // A plain SYNC with no type is the sync the sign-in screen starts.
        sync(context, account, "com.lansano.kos.sync.action.SYNC", 0);
        return account;
    }
}
