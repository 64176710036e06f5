package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.SyncInfo;

import com.lansano.rap.pc.app.R;

/**
 * Stores the sync state of the local data in shared preferences.
 */
public class SyncStateStore extends ContextWrapper {

    public SyncStateStore(Context context) {
        super(context);
    }

    /** Represents the current state of synced data on the phone. */
    public enum SyncStatus {
        NO_DATA,
        PARTIAL_DATA_NO_ACCOUNT,
        PARTIAL_DATA,
        ALL_DATA_NO_ACCOUNT,
        ALL_DATA
    }

    /** Represents user actions that can alter the synchronization state. */
    public enum SyncAction {
        SIGN_IN,
        SIGN_OUT,
        REFRESH,
        LOAD_MORE,
        LOAD_LAST,
    }

    /**
     * Updates the saved state of synchronization based on a user action.
     * @return the new sync state
     */
    public SyncStatus resolveSyncStatus(SyncAction action) {
        SyncStatus newStatus;
        SyncStatus status = getSyncStatus();
        switch (status) {
            case ALL_DATA:
                if (action == SyncAction.SIGN_OUT) {
                    newStatus = SyncStatus.ALL_DATA_NO_ACCOUNT;
                } else {
                    newStatus = status;
                }
                break;

            case ALL_DATA_NO_ACCOUNT:
                if (action == SyncAction.SIGN_IN) {
                    newStatus = SyncStatus.ALL_DATA;
                } else {
                    newStatus = status;
                }
                break;

            case PARTIAL_DATA:
                if (action == SyncAction.SIGN_OUT) {
                    newStatus = SyncStatus.PARTIAL_DATA_NO_ACCOUNT;
                } else if (action == SyncAction.LOAD_LAST) {
                    // Loading the last page with an account yields ALL_DATA, since PARTIAL_DATA
                    // implies signed in.
                    newStatus = SyncStatus.ALL_DATA;
                } else {
                    newStatus = status;
                }
                break;

            case PARTIAL_DATA_NO_ACCOUNT:
                if (action == SyncAction.SIGN_IN) {
                    newStatus = SyncStatus.PARTIAL_DATA;
                } else {
                    newStatus = status;
                }
                break;

            case NO_DATA:
                if (action == SyncAction.SIGN_IN) {
                    // Signing in with no data moves to PARTIAL_DATA, not ALL_DATA; only LOAD_LAST
                    // reaches the complete states.
                    newStatus = SyncStatus.PARTIAL_DATA;
                } else if (action == SyncAction.LOAD_LAST) {
                    newStatus = SyncStatus.ALL_DATA;
                } else {
                    newStatus = status;
                }
                break;

            default: newStatus = status;
        }

        saveSyncStatus(newStatus);
        return newStatus;
    }

    /** Indicates if all data has been loaded, with or without an account. */
    public boolean hasAllData() {
        SyncStatus status = getSyncStatus();
        return status == SyncStatus.ALL_DATA || status == SyncStatus.ALL_DATA_NO_ACCOUNT;
    }

    /** @return the current state of synced data on the phone */
    public SyncStatus getSyncStatus() {
        SharedPreferences prefs = getSharedPreferences("SyncPrefs", Context.MODE_PRIVATE);
        String preferenceKey = getString(R.string.pref_sync_status);
        int value = prefs.getInt(preferenceKey, 0);
        // The stored ordinal indexes values() directly, so reordering or removing constants
        // changes what saved data means; an out-of-range value throws. A missing key reads as 0,
        // which is NO_DATA.
        return SyncStatus.values()[value];
    }

    /**
     * Indicates if the sync framework is currently synchronizing
     * the given account with our provider.
     */
    public boolean isSyncingAccount(Account account) {
        String authority = getString(R.string.content_authority);
        // Only syncs running at this moment count; a sync that is pending or already finished
        // returns false.
        for (SyncInfo syncInfo : ContentResolver.getCurrentSyncs()) {
            if (syncInfo.account.equals(account) &&
                syncInfo.authority.equals(authority))
            {
                return true;
            }
        }

        return false;
    }

    public final void saveSyncStatus(SyncStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences("SyncPrefs", Context.MODE_PRIVATE);
        String preferenceKey = getString(R.string.pref_sync_status);
        // Stored as the enum ordinal, matching the index read back in getSyncStatus; apply()
        // writes asynchronously.
        prefs.edit().putInt(preferenceKey, newStatus.ordinal()).apply();
    }
}
