package app.analytics;

import android.content.Context;

import app.media.session.MediaInfo;

import c.b.a.b.b.c_2;
import c.b.a.b.b.e_2;
import c.b.a.b.b.g_2;
import c.b.a.b.b.h_2;
import c.b.a.b.b.k;
import c.b.a.b.b.m;
import c.b.a.b.f.m0;

import com.lansano.kos.dao.Media;
import com.lansano.rap.pc.app.R;

/**
 * Wraps an optional analytics tracker; every tracking call is a no-op when no tracking id is
 * configured.
 */
public class AnalyticsTracker {
	public k tracker = null;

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
		
		m analytics = m0.b(context).f();
		String trackingId = context.getString(R.string.analytics_tracking_id);
		k newTracker;
		synchronized (analytics) {
			newTracker = new k(analytics.d, trackingId, null);
			newTracker.c0();
		}
		tracker = newTracker;

		// Report uncaught exceptions through the tracker, passing them on to the existing handler.
		synchronized (newTracker) {
			// The handler is installed at most once per tracker; the previous default handler is
			// kept so crashes still reach it.
			if (newTracker.h == null) {
				Context trackerContext = newTracker.b_4.a;
				Thread.UncaughtExceptionHandler existingHandler = Thread.getDefaultUncaughtExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(newTracker.h = new c_2(newTracker, existingHandler, trackerContext));
				newTracker.J("Uncaught exceptions will be reported to Google Analytics");
			}
		}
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
		
		g_2<e_2> builder = new e_2();
		builder.b("&ec", category);
		builder.b("&ea", action);
		builder.b("&el", label);
		builder.b("&ev", Long.toString(value));
		
		tracker.f0(builder.a());
	}
	
	public void trackScreen(String screenName) {
		if (tracker == null) {
			return;
		}
		
		// The screen name is set on the tracker before the hit is sent, so it is also carried by
		// later hits.
		tracker.g0("&cd", screenName);
		tracker.f0(new h_2().a());
	}
}
