/*
 * Logs a tap on the download-over-cellular setting to analytics and leaves the setting's own click
 * handling to run.
 */
package app.player;

import android.preference.Preference;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.SettingsActivity;

public class DownloadCellListener implements Preference.OnPreferenceClickListener
{
	public final SettingsActivity.SettingsFragment settings;

	public DownloadCellListener(SettingsActivity.SettingsFragment settings)
	{
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// Only logged here; DownloadService reloads the queue when the preference changes.
		AnalyticsTracker.getInstance(this.settings.getActivity()).trackEvent("Settings", "Download Over Cellular", null, 0L);
		// False does not consume the click, so the Preference goes on with its default handling.
		return false;
	}
}
