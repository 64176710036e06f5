/*
 * Runs when sign-out is confirmed. It marks the settings fragment as signing out, shows the wait
 * dialog and cancels downloads. When an account of the app's type exists, it also starts the
 * playback upload that sign-out waits for.
 */
package app.player;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lansano.kos.sync.SyncIntentService;
import com.lansano.kos.ui.SettingsActivity;
import com.lansano.rap.pc.app.R;

public class ConfirmSignOutListener implements DialogInterface.OnClickListener
{
	public final SettingsActivity.SettingsFragment.SettingsSignOutHost owner;

	public ConfirmSignOutListener(SettingsActivity.SettingsFragment.SettingsSignOutHost owner)
	{
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Sign-out finishes after two signals: the CANCEL of the downloads and the type 1 sync
		// complete of the playback upload started here.
		this.owner.settings.signingOut = true;
		this.owner.showDialog("dialog_wait", true);
		this.owner.settings.cancelDownloads();

		Activity activity = this.owner.settings.getActivity();
		// Looks up the accounts of the app's account type; the upload is only ever for the first
		// one.
		Account[] accounts = AccountManager.get(activity).getAccountsByType(activity.getString(R.string.account_type));
		// With no account of that type, no upload is started.
		if (accounts.length > 0)
		{
			// The account and the sync type travel as extras on the upload action to
			// SyncIntentService.
			Intent upload = new Intent(activity, SyncIntentService.class);
			upload.setAction("com.lansano.kos.sync.action.UPLOAD");
			upload.putExtra("com.lansano.kos.sync.extra.ACCOUNT", accounts[0]);
			upload.putExtra("SYNC_TYPE", 1);
			activity.startService(upload);
		}
	}
}
