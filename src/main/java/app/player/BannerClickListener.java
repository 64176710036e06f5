/*
 * Opens a banner's link in whatever app can view it, after logging the tap under the "All
 * Episodes" category with the link as the label.
 */
package app.player;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.ui.EpisodeListFragment;

/** Opens the banner's link */
public class BannerClickListener implements View.OnClickListener {

    public final EpisodeListFragment fragment;
    public final String url;

    public BannerClickListener(EpisodeListFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override public void onClick(View v) {
        AnalyticsTracker.getInstance(fragment.getActivity()).trackEvent("All Episodes", "Banner Button", url, 0L);
        // The link is parsed as given, and the view intent starts from the fragment; if no app can
        // handle the link, startActivity throws ActivityNotFoundException.
        fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
