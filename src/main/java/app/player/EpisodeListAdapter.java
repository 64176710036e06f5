/*
 * Lists episodes grouped by year. The grouper passed to EpisodeAdapter places Episode items under
 * YearHeader sections. This class adds what row building needs: an inflater, the given Account,
 * display metrics, and the current media and player state. It also provides holder classes that
 * cache each row's and each header's views.
 */
package app.player;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Episode;

import java.util.List;

/**
 * Lists episodes under year headers; EpisodeAdapter.getView builds the rows.
 */
public class EpisodeListAdapter extends EpisodeAdapter<Episode, YearHeader> {

    public final LayoutInflater inflater;
    /**
     * The Account given at construction, kept for building the rows.
     */
    public final Account account;
    // Display metrics for picking the artwork size by shortname
    public final DisplayMetrics displayMetrics;
    // The playing media and the player state, set by EpisodeListFragment's media receiver
    public MediaInfo mediaInfo;
    /**
     * Both start as null and stay null until the media receiver first sets them.
     */
    public PlayerInfo playerInfo;

    public EpisodeListAdapter(Context context, List<Episode> episodes,
                              EpisodeGrouper<Episode, YearHeader> grouper, Account account) {
        super(context, episodes, grouper);
        this.inflater = LayoutInflater.from(context);
        this.account = account;
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Caches an episode row's views: title, details, download and play state, artwork and the row
     * layout.
     */
    public static class ItemViewHolder {
        public TextView title;
        public TextView details;
        public TextView downloadStatus;
        public ProgressBar downloadProgress;
        public ProgressBar playProgress;
        public ImageView playStatus;
        public ImageView artwork;
        public View downloadCompleted;
        public LinearLayout layout;
    }

    /**
     * Caches a year header's text view and its layout.
     */
    public static class HeaderViewHolder {
        public TextView year;
        public FrameLayout layout;
    }
}
