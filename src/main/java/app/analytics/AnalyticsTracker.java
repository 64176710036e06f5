package app.analytics;

import android.content.Context;

import app.media.session.MediaInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.lansano.kos.dao.Media;
import com.lansano.rap.pc.app.R;

/**
 * Wraps an optional analytics tracker; every tracking call is a no-op when no tracking id is
 * configured.
 */
public class AnalyticsTracker {
	public Tracker tracker = null;

	public static AnalyticsTracker instance;
	
	/**
	 * An empty analytics_tracking_id resource leaves tracker null, which disables all tracking
	 * methods below.
	 */
	public AnalyticsTracker(Context context) {
		if (context.getString(R.string.analytics_tracking_id).isEmpty()) {
			// No analytics tracking, do nothing.
			return;
		}
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
		String trackingId = context.getString(R.string.analytics_tracking_id);
		Tracker newTracker = analytics.newTracker(trackingId);
		tracker = newTracker;

		// Report uncaught exceptions through the tracker, passing them on to the existing handler.
		newTracker.enableExceptionReporting(true);
	}
	
	/**
	 * Not synchronized, so two threads calling this at once may each build a tracker and install a
	 * crash handler.
	 */
	public static AnalyticsTracker getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsTracker(context);
		}
		return instance;
	}
	
	/**
	 * Formats a label for display on analytics reports.
	 * 
	 * A commentary is labelled as:
	 * EpisodeTitle: ParentChapterTitle EditionTitle Commentary
	 * 
	 * Anything else as:
	 * EpisodeTitle: Title
	 * 
	 * Extras get " Extra" appended.
	 * 
	 * @param media Media to create an analytics label for
	 * @return The label
	 */
	public static String formatMedia(Media media) {
		return formatLabel(new MediaInfo(media));
	}
	
	/**
	 * Returns null for a null mediaInfo. Example: episode "E1", title "Intro", extra set gives
	 * "E1: Intro Extra".
	 */
	public static String formatLabel(MediaInfo mediaInfo) {
		String label = null;
		
		if (mediaInfo != null) {
			if (mediaInfo.showEdition) {
				label = String.format(
					"%s: %s %s Commentary", 
					mediaInfo.episodeTitle,
					mediaInfo.parentChapterTitle,
					mediaInfo.editionTitle
				);
			}
			else {
				label = String.format("%s: %s", mediaInfo.episodeTitle, mediaInfo.title);
			}
			
			if (mediaInfo.extra) {
				label = String.format("%s Extra", label);
			}
		}
		
		return label;
	}
	
	public void trackEventSimple(String category, String action) {
		trackEvent(category, action, null, 0L);
	}
	
	/**
	 * Category, action, label and value fill the &ec, &ea, &el and &ev hit fields; value 0 is
	 * still sent as "0".
	 */
	public void trackEvent(String category, String action, String label, long value) {
		if (tracker == null) {
			return;
		}
		
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		builder.set("&ec", category);
		builder.set("&ea", action);
		builder.set("&el", label);
		builder.set("&ev", Long.toString(value));
		
		tracker.send(builder.build());
	}
	
	public void trackScreen(String screenName) {
		if (tracker == null) {
			return;
		}
		
		// The screen name is set on the tracker before the hit is sent, so it is also carried by
		// later hits.
		tracker.set("&cd", screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
