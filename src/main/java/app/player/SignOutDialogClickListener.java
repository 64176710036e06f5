/*
 * Logs a Cancel event for the sign-out confirmation dialog on any button click, whichever button
 * was pressed, reaching the tracker through the owner's settings fragment activity.
 */
package app.player;

import android.content.DialogInterface;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.SettingsActivity;

public class SignOutDialogClickListener implements DialogInterface.OnClickListener
{
	public final SettingsActivity.SettingsFragment.SettingsSignOutHost owner;

	public SignOutDialogClickListener(SettingsActivity.SettingsFragment.SettingsSignOutHost owner)
	{
		this.owner = owner;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AnalyticsTracker.getInstance(this.owner.settings.getActivity()).trackEvent("Sign Out Confirmation Dialog", "Cancel", null, 0);
	}
}
