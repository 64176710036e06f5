/*
 * Deletes the app's stored account data and finds the device account to act on. handleAccount
 * looks up the first device account of the app's type and passes it to the subclass's onAccount.
 * When this object is used as an account manager callback, run deletes every stored account with
 * its playbacks and subscription in one database transaction. It then records a sign-out in the
 * sync state. The future's result is never read, so the cleanup runs whether or not the call
 * succeeded.
 */
package app.account;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.ContextWrapper;

import app.sync.SyncStateStore;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.dao.Subscription;
import com.lansano.rap.pc.app.R;

import de.greenrobot.dao.AbstractDao;

import java.util.List;

public abstract class SignOutCallback<T> extends ContextWrapper implements AccountManagerCallback<T> {

    @Override
    public void run(AccountManagerFuture<T> future) {
        DaoSession daoSession = DataProvider.get(this).getDaoSession();
        // The transaction makes the deletions all-or-nothing. If any delete throws, endTransaction
        // runs without setTransactionSuccessful and the work is rolled back.
        daoSession.getDatabase().beginTransaction();
        try {
            AbstractDao accountDao = daoSession.getAccountDao();
            AbstractDao playbackDao = daoSession.getPlaybackDao();
            AbstractDao subscriptionDao = daoSession.getSubscriptionDao();
            for (Account account : (List<Account>) accountDao.loadAll()) {
                // Child rows are removed before their parent account row, so none are left
                // referring to a deleted account.
                for (Playback playback : account.getPlaybacks()) {
                    playbackDao.delete(playback);
                }
                Subscription subscription = account.getSubscription();
                if (subscription != null) {
                    subscriptionDao.delete(subscription);
                }
                accountDao.delete(account);
            }
            daoSession.getDatabase().setTransactionSuccessful();

        } finally {
            daoSession.getDatabase().endTransaction();
        }

        // This runs only after the transaction has ended and no exception has escaped it.
        new SyncStateStore(this).resolveSyncStatus(SyncStateStore.SyncAction.SIGN_OUT);
    }

    public SignOutCallback(Context base) {
        super(base);
    }

    public abstract void onAccount(AccountManager accountManager, android.accounts.Account account);

    public void handleAccount() {
        AccountManager accountManager = AccountManager.get(this);
        android.accounts.Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
        // With no account of this type, onAccount is never called; with several, only the first is
        // used.
        if (accounts.length > 0) {
            onAccount(accountManager, accounts[0]);
        }
    }

}
