/*
 * Connects the Android sync framework to the app's own sync logic. Each sync request the framework
 * sends is forwarded to a single SyncRunner built when the adapter is created.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

/**
 * Handle the transfer of data between a server and an
 * app, using the Android sync adapter framework.
 */

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public final SyncRunner syncRunner;

    public SyncAdapter(Context context,
                       boolean autoInitialize) {
        super(context, autoInitialize);
        syncRunner = new SyncRunner(context);
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle data,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        // AbstractThreadedSyncAdapter calls this on a background thread. Only the account, extras
        // and result object are passed on; the authority and provider client are ignored.
        syncRunner.performSync(account, data, syncResult);
    }

}
