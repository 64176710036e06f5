/*
 * Tapping the sign-out preference shows the confirmation dialog through the settings fragment's
 * dialog helper, and consumes the click.
 */
package app.player;

import android.preference.Preference;

import com.lansano.kos.ui.SettingsActivity;

public class SignOutPreferenceListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settings;

	public SignOutPreferenceListener(SettingsActivity.SettingsFragment settings)
	{
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		this.settings.dialogs.showDialog("dialog_confirmation", true);
		// True stops the preference from handling the click any further.
		return true;
	}
}
