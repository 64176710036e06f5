/*
 * When the sign-out confirmation is dismissed, for any reason, reports the settings screen to
 * analytics again, using the host's settings fragment for the activity.
 */
package app.player;

import android.content.DialogInterface;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.SettingsActivity;

public class SignOutDismissListener implements DialogInterface.OnDismissListener
{
	/**
	 * Host of the sign-out dialogs; its settings fragment supplies the activity needed for
	 * analytics.
	 */
	public final SettingsActivity.SettingsFragment.SettingsSignOutHost owner;

	public SignOutDismissListener(SettingsActivity.SettingsFragment.SettingsSignOutHost owner)
	{
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// The settings screen is shown again once the confirmation closes.
		AnalyticsTracker.getInstance(this.owner.settings.getActivity()).trackScreen("Settings");
	}
}
