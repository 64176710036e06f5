/*
 * Logs a Cancel event for the sign-out confirmation dialog when that dialog is cancelled, reaching
 * the tracker through the owner's settings fragment activity.
 */
package app.player;

import android.content.DialogInterface;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.SettingsActivity;

public class SignOutCancelListener implements DialogInterface.OnCancelListener
{
	public final SettingsActivity.SettingsFragment.SettingsSignOutHost owner;

	public SignOutCancelListener(SettingsActivity.SettingsFragment.SettingsSignOutHost owner)
	{
		this.owner = owner;
	}

	@Override
    public void onCancel(DialogInterface dialog)
    {
		AnalyticsTracker.getInstance(this.owner.settings.getActivity()).trackEvent("Sign Out Confirmation Dialog", "Cancel", null, 0);
    }
}
