package app.player;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;
import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.Playback;
import com.lansano.rap.pc.app.R;
import core.api.ApiClient;
import support.util.CommonUtils;

import java.util.List;

/**
 * Adapter that renders the chapters and commentaries of an {@link Episode}
 * below an episode header row.
 */
public class EpisodeMediaAdapter extends BaseListAdapter<Media> {
    private static final int ITEM_VIEW_TYPE_CHAPTER = 0;
    private static final int ITEM_VIEW_TYPE_COMMENTARY = 1;
    private static final int ITEM_VIEW_TYPE_EPISODE_HEADER = 2;

    public final Episode episode;
    public final Account account;

    public final LayoutInflater inflater;
    public final DisplayMetrics displayMetrics;

    public final View.OnClickListener playClickListener;

    @Nullable public MediaInfo mediaInfo;
    @Nullable public PlayerInfo playerInfo;

    /**
     * Construct a new EpisodeMediaAdapter.
     *
     * @param context an Android Context
     * @param items initial items
     * @param episode the Episode whose Media will be listed
     * @param account the current Account
     * @param playListener listener for the header's play now button
     */
    public EpisodeMediaAdapter(Context context, List<Media> items, Episode episode, Account account, View.OnClickListener playListener) {
        super(context, items);
        this.episode = episode;
        this.account = account;

        this.inflater = LayoutInflater.from(context);

        this.playClickListener = playListener;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
    }

    /**
     * @return the item count plus one for the episode header
     */
    @Override
    public int getCount() {
        return super.getCount() + 1;
    }

    /**
     * Returns the {@link Media} item for the specified position. The
     * episode header sits at position 0, so later rows are shifted by one.
     *
     * @param position index of the item to return
     * @return the item for {@code position}
     */
    @Override
    public Media getItem(int position) {
        // Position 0 is the header, so row n maps to backing item n - 1. Position 0 also falls
        // through to item 0, which means getItem(0) returns the first Media rather than null.
        if (position > 0) {
            return super.getItem(position - 1);
        }
        return super.getItem(position);
    }

    /**
     * Returns the row ID for the given {@code position}, or -1 for the
     * episode header.
     *
     * @param position The position of the item for which
     * an item identifier is required.
     * @return the row ID of the item at the given {@code position}
     */
    @Override
    public long getItemId(int position) {
        if (position > 0) {
            return super.getItemId(position - 1);
        }
        // The header has no backing item, so it gets -1, which no real row ID can collide with as
        // long as the base IDs are non-negative.
        return -1;
    }

    /**
     * Returns either {@link #ITEM_VIEW_TYPE_CHAPTER},
     * {@link #ITEM_VIEW_TYPE_COMMENTARY}, or
     * {@link #ITEM_VIEW_TYPE_EPISODE_HEADER} based on the type of view
     * that should be used for a given  {@code position}.
     *
     * <p>This values is used to selectively reuse views in
     * {@link #getView AbsListView.getView}.</p>
     *
     * @param position the position of the view whose type we want
     * @return an integer between {@link #ITEM_VIEW_TYPE_CHAPTER} and
     * {@link #ITEM_VIEW_TYPE_EPISODE_HEADER}, inclusive
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ITEM_VIEW_TYPE_EPISODE_HEADER;
        }
        // This is already shifted by getItem, so the position must not be adjusted again here.
        Media media = getItem(position);
        // A null item is treated as a chapter so that it still gets a valid view type.
        if (media == null) {
            return ITEM_VIEW_TYPE_CHAPTER;
        }
        return ApiClient.isChapter(media) ? ITEM_VIEW_TYPE_CHAPTER : ITEM_VIEW_TYPE_COMMENTARY;
    }

    @Override
    public int getViewTypeCount() {
        // This must cover all three ITEM_VIEW_TYPE values (0 to 2). A smaller count would make the
        // list recycle views into the wrong layout.
        return 3;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row is not clickable; only media rows respond to selection.
        return position != 0;
    }

    /**
     * Set progress for an item if that item corresponds to a Chapter
     * or a Commentary, or show the playing state if it is the current media.
     *
     * @param media Chapter or Commentary
     * @param holder UI holder for item
     */
    @SuppressWarnings("ConstantConditions")
    public void bindProgress(@NonNull Media media, @NonNull ItemHolder holder) {
        // The progress bar is shown unless this media is the current one and the player is not
        // stopped. When mediaInfo or playerInfo is null, every row falls back to progress.
        if (mediaInfo == null || !media.getId().equals(mediaInfo.mediaId) || playerInfo == null || playerInfo.isStopped) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.artwork.setVisibility(View.INVISIBLE);
            holder.titleView.setTypeface(null, Typeface.NORMAL);

            int progress = 0;
            Playback playback = media.getPlayback();
            if (playback != null) {
                // Progress is in thousandths of the duration. For example, a high point of 90 over
                // a duration of 600 gives 150. A zero duration makes the division produce Infinity
                // or NaN before the int cast.
                progress = (int) Math.round(playback.getHighPoint() * 1000.0 / media.getDuration());
            }

            // The max is set to 1000 to match the per-mille scale used for progress above.
            holder.progressBar.setMax(1000);
            holder.progressBar.setProgress(progress);

        } else {
            holder.progressBar.setVisibility(View.GONE);
            holder.artwork.setVisibility(View.VISIBLE);
            holder.titleView.setTypeface(null, Typeface.ITALIC);

            // Paused shows a fixed image, while playing starts the frame animation from the
            // drawable resource.
            if (playerInfo.isPaused) {
                holder.artwork.setImageResource(R.drawable.ic_play_status_paused);
            } else {
                holder.artwork.setImageResource(R.drawable.anim_play_status_playing);
                // The cast relies on anim_play_status_playing being an animation-list drawable.
                AnimationDrawable animation = (AnimationDrawable) holder.artwork.getDrawable();
                animation.start();
            }
        }
    }

    /**
     * Set duration item if that item corresponds to a Chapter or
     * a Commentary.
     *
     * @param media the corresponding Chapter or Commentary
     * @param holder UI holder for item
     */
    public void bindDuration(Media media, ItemHolder holder) {
        final double duration = media.getDuration();
        holder.durationView.setText(CommonUtils.formatDuration(context, duration, DurationUnit.MINUTES));
    }

    /**
     * Builds the episode header row at position 0 and the chapter and
     * commentary rows after it.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            final EpisodeHeaderHolder holder;

            // A recycled header view is reused only when its tag holds an EpisodeHeaderHolder.
            // getViewTypeCount and the header view type are what keep other row layouts from
            // arriving here.
            if (convertView == null) {
                holder = new EpisodeHeaderHolder();
                convertView = inflater.inflate(R.layout.list_episode_details, parent, false);

                holder.artwork = convertView.findViewById(R.id.artwork);
                holder.title = convertView.findViewById(R.id.title);
                holder.description = convertView.findViewById(R.id.description);
                holder.duration = convertView.findViewById(R.id.duration);
                holder.playNow = convertView.findViewById(R.id.play_now);
                // The listener is attached once, at inflation; recycled header views keep the same
                // listener.
                holder.playNow.setOnClickListener(playClickListener);

                convertView.setTag(holder);

            } else {
                holder = (EpisodeHeaderHolder) convertView.getTag();
            }

            holder.title.setText(episode.getTitle());
            holder.description.setText(episode.getDescription());

            String timePlayed = CommonUtils.formatDuration(context, episode.getTotalPlayedDuration(account), DurationUnit.HOURS);
            String totalDuration = CommonUtils.formatDurationWithUnits(context, episode.getTotalDuration(account), DurationUnit.HOURS, true);
            String durationText = context.getString(R.string.episode_details_duration, timePlayed, totalDuration);
            holder.duration.setText(durationText);

            // Shortname 0 selects the header artwork size for this display. Without artwork or a
            // matching dimension, the image is cleared so a recycled view does not show stale art.
            ArtworkDimension artworkDimension = episode.getArtwork() == null ? null : episode.getArtwork().getScaledDimensionByShortname(displayMetrics, 0);
            if (artworkDimension == null) {
                holder.artwork.setImageDrawable(null);

            } else {
                final String imageUrl = artworkDimension.getUri();
                ImageHelper.with(context).load(imageUrl, holder.artwork, ImageHelper.ImageType.EPISODE_LIST);
            }
        } else {
            // Chapter and commentary rows; the view type keeps each layout with its own holder.
            final Media media = getItem(position);
            final boolean chapter = getItemViewType(position) == ITEM_VIEW_TYPE_CHAPTER;
            final ItemHolder holder;
            if (convertView == null) {
                holder = chapter ? new ChapterItemHolder() : new CommentaryItemHolder();
                convertView = inflater.inflate(chapter ? R.layout.list_chapter : R.layout.list_commentary, parent, false);
                holder.artwork = convertView.findViewById(R.id.artwork);
                holder.progressBar = convertView.findViewById(R.id.play_progress);
                holder.titleView = convertView.findViewById(R.id.title);
                holder.durationView = convertView.findViewById(R.id.duration);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            holder.titleView.setText(chapter ? media.getChapter().getTitle() : media.getEdition().getTitle());
            bindProgress(media, holder);
            bindDuration(media, holder);
        }
        return convertView;
    }

    /**
     * Views of the episode header: artwork, title, description,
     * duration and play now button.
     */
    public class EpisodeHeaderHolder {
        public ImageView artwork;
        public TextView title;
        public TextView description;
        public TextView duration;
        public Button playNow;
    }

    /**
     * These are the views shared by chapter and commentary rows, and bindProgress and bindDuration
     * fill them in. The subclasses only distinguish the two row types.
     */
    public abstract class ItemHolder {
        public ImageView artwork;
        public ProgressBar progressBar;

        public TextView titleView;
        public TextView durationView;
    }

    public class ChapterItemHolder extends ItemHolder {
    }

    public class CommentaryItemHolder extends ItemHolder {
    }
}
