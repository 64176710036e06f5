/*
 * Logs a tap on the licence preference to analytics without consuming the click. The licence
 * screen itself is opened elsewhere, by the preference's own intent.
 */
package app.player;

import android.preference.Preference;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.SettingsActivity;

public class OpenLicenseListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settings;

	public OpenLicenseListener(SettingsActivity.SettingsFragment settings)
	{
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		AnalyticsTracker.getInstance(this.settings.getActivity()).trackEvent("Settings", "Licence", null, 0L);
		// Not handled, so the preference's intent opens LicenseActivity.
		return false;
	}
}
