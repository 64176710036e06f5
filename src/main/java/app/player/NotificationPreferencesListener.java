/*
 * Opens the system's notification settings page for this app when its preference is tapped.
 */
package app.player;

import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;

import com.lansano.kos.ui.SettingsActivity;

public class NotificationPreferencesListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settings;

	public NotificationPreferencesListener(SettingsActivity.SettingsFragment settings)
	{
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		// The system page reads the package name to know which app's notification settings to
		// show.
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, this.settings.getActivity().getPackageName());
		this.settings.startActivity(intent);
		// True marks the click as handled, so the preference does nothing further with it.
		return true;
	}
}
