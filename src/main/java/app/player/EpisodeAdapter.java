/*
 * Flattens a list of episodes into ListView rows, optionally inserting a year header before the
 * first episode and before each change of year. rebuild fills items from episodes and grouper, and
 * the BaseAdapter methods read only items, so rebuild must run after either changes. Rows have two
 * view types, 1 for episodes and 0 for headers, and only episode rows are enabled. getView binds
 * recycled row views through holders. It casts the adapter to EpisodeListAdapter for its inflater,
 * account, display metrics and player state, and casts entries to Episode and YearHeader.
 */
package app.player;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.media.session.PlayerInfo;

import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.HasId;
import com.lansano.kos.ui.EpisodeListFragment;
import com.lansano.rap.pc.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Base adapter for lists of episodes which may need grouping
 */
public abstract class EpisodeAdapter<I extends HasId<Long>, S extends HasId<Long>> extends BaseAdapter {

    /**
     * Used in getView for colours, dimensions, strings, plurals and image loading.
     */
    public final Context context;

    /**
     * One entry per row: an episode in first with second null, or a header in second with first
     * null.
     */
    public final List<IdPair<I, S>> items = new ArrayList<>();
    /**
     * Source list; rebuild and getView both need it non-null.
     */
    public List<I> episodes;
    public EpisodeGrouper<I, S> grouper;

    /**
     * Builds items only when both an episode list and a grouper are given; with a null grouper
     * items stays empty until rebuild is called. Context is assigned after rebuild, which does not
     * read it.
     */
    public EpisodeAdapter(Context context, List<I> episodes,
                          EpisodeGrouper<I, S> grouper) {
        this.episodes = episodes;
        if (episodes != null && this.grouper != null) {
            rebuild();
        }

        this.grouper = grouper;
        if (this.episodes != null && grouper != null) {
            rebuild();
        }

        this.context = context;
    }

    /**
     * Clears items and refills them in the order of episodes. Without a grouper each episode
     * becomes one row. With a grouper, each element must be an Episode, and a header is added when
     * there is no previous episode or when its year differs from the previous one by equals. For
     * ids 5, 7, 9 where 5 and 7 share a year, items becomes header(-5), 5, 7, header(-9), 9.
     */
    public void rebuild() {
        items.clear();
        if (grouper == null) {
            for (I episode : episodes) {
                items.add(new IdPair<I, S>(episode, null));
            }
        } else {
            I lastEpisode = null;
            for (I episode : episodes) {
                // Casts the grouper so that any type other than YearGrouper fails here with
                // ClassCastException.
                Objects.requireNonNull((EpisodeListFragment.YearGrouper) grouper);
                Episode previous = (Episode) lastEpisode;
                Episode current = (Episode) episode;

                // A year header starts the list and every change of year
                YearHeader header;
                if (previous == null) {
                    if (current != null) {
                        // A header's id is the negated id of the first episode of its year. This
                        // keeps header ids apart from positive episode ids, which stable ids rely
                        // on.
                        header = new YearHeader(current.getYear(), -current.getId());
                    } else {
                        header = null;
                    }
                } else if (!previous.getYear().equals(current.getYear())) {
                    header = new YearHeader(current.getYear(), -current.getId());
                } else {
                    header = null;
                }

                if (header != null) {
                    // Raw IdPair because the header is a YearHeader, not an S.
                    items.add(new IdPair(null, header));
                }
                items.add(new IdPair<I, S>(episode, null));

                lastEpisode = episode;
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside 0..getCount()-1.
     */
    public IdPair<I, S> getEntry(int position) {
        return items.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // Only episode rows (type 1) are clickable; year headers are not.
        return getItemViewType(position) == 1;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A null entry gives id 0; otherwise the pair supplies the id, which for headers is the
        // negated episode id set in rebuild.
        IdPair<I, S> entry = items.get(position);
        if (entry == null) {
            return 0;
        }
        return entry.getId();
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the values getItemViewType returns, 0 and 1, so ListView keeps a separate
        // recycle pool per type.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is an episode row and 0 a header; a null entry is reported as an episode row.
        IdPair entry = items.get(position);
        if (entry == null) {
            return 1;
        } else if (entry.hasFirst()) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (episodes == null) {
            throw new IllegalStateException("List needs to be set.");
        }

        IdPair<I, S> entry = items.get(position);
        if (entry == null) {
            throw new IllegalStateException("List contains null item for position " + position);
        }

        View itemView;
        // ListView hands back only a convertView of the same view type, so the holder in its tag
        // matches this branch.
        if (getItemViewType(position) != 0) {
            // Assumes the concrete adapter is EpisodeListAdapter; its inflater, mediaInfo,
            // playerInfo, account and displayMetrics are read below.
            EpisodeListAdapter adapter = (EpisodeListAdapter) this;
            Episode episode = (Episode) entry.first;
            if (view == null) {
                EpisodeListAdapter.ItemViewHolder holder = new EpisodeListAdapter.ItemViewHolder();
                itemView = adapter.inflater.inflate(R.layout.list_episode, parent, false);
                holder.title = itemView.findViewById(R.id.title);
                holder.details = itemView.findViewById(R.id.details);
                holder.downloadStatus = itemView.findViewById(R.id.download_status);
                holder.downloadProgress = itemView.findViewById(R.id.download_progress);
                holder.playStatus = itemView.findViewById(R.id.play_status);
                holder.artwork = itemView.findViewById(R.id.artwork);
                holder.downloadCompleted = itemView.findViewById(R.id.download_completed);
                holder.playProgress = itemView.findViewById(R.id.play_progress);
                holder.layout = itemView.findViewById(R.id.layout);

                // Progress drawables are built once per inflated row and kept through recycling;
                // later binds change only max, progress and visibility.
                int downloadProgressColor = context.getColor(R.color.episode_list_download_progress_progress);
                int downloadTrackColor = context.getColor(R.color.episode_list_download_progress_track);
                float downloadStroke = context.getResources()
                        .getDimensionPixelSize(R.dimen.episode_list_download_progress_stroke);
                holder.downloadProgress.setProgressDrawable(
                        new RingProgressDrawable(downloadProgressColor, downloadTrackColor, downloadStroke));

                int playbackColor = context.getColor(R.color.episode_list_playback_progress);
                float playbackStroke = context.getResources()
                        .getDimensionPixelSize(R.dimen.episode_list_playback_progress_stroke);
                holder.playProgress.setProgressDrawable(new ArcProgressDrawable(playbackColor, playbackStroke));

                itemView.setTag(holder);
            } else {
                itemView = view;
            }

            EpisodeListAdapter.ItemViewHolder holder = (EpisodeListAdapter.ItemViewHolder) itemView.getTag();
            // Details read as the publish date, a bullet, then the chapter count, with the plural
            // form chosen by that count.
            int chapterCount = episode.getChapters().size();
            holder.details.setText(String.format("%s \u2022 %s", episode.getFormattedPublishDate(),
                    context.getResources()
                            .getQuantityString(R.plurals.episode_chapter_details, chapterCount, chapterCount)));
            holder.title.setText(episode.getTitle());
            holder.layout.setBackgroundResource(R.drawable.bg_episode);

            PlayerInfo playerInfo;
            // An episode shows as current only when it matches mediaInfo, a player state
            // exists, and playback is not stopped. Every rebind sets visibility and typeface in
            // both branches so that recycled rows do not keep stale state.
            if (adapter.mediaInfo != null && episode.getId().equals(adapter.mediaInfo.episodeId)
                    && (playerInfo = adapter.playerInfo) != null && !playerInfo.isStopped) {
                if (playerInfo.isPaused) {
                    holder.playStatus.setImageResource(R.drawable.ic_play_status_paused);
                } else {
                    holder.playStatus.setImageResource(R.drawable.anim_play_status_playing);
                    ((AnimationDrawable) holder.playStatus.getDrawable()).start();
                }
                holder.playProgress.setVisibility(View.GONE);
                holder.playStatus.setVisibility(View.VISIBLE);
                holder.title.setTypeface(null, Typeface.ITALIC);
            } else {
                holder.playProgress.setVisibility(View.VISIBLE);
                holder.playStatus.setVisibility(View.INVISIBLE);
                holder.title.setTypeface(null, Typeface.NORMAL);
                // Played share scaled to 0..1000 and truncated: 300 s played of 1200 s gives 250.
                int playedProgress = (int) (episode.getTotalPlayedDuration(adapter.account) * 1000.0
                        / episode.getTotalDuration(adapter.account));
                holder.playProgress.setMax(1000);
                holder.playProgress.setProgress(playedProgress);
            }

            ArtworkDimension dimension;
            // Clears the image when there is no artwork or no matching dimension, so a recycled
            // row does not keep the previous episode's artwork.
            if (episode.getArtwork() == null) {
                dimension = null;
            } else {
                dimension = episode.getArtwork().getScaledDimensionByShortname(adapter.displayMetrics, 1);
            }
            if (dimension == null) {
                holder.artwork.setImageDrawable(null);
            } else {
                String uri = dimension.getUri();
                ImageHelper.getInstance(context).displayImage(uri, holder.artwork, ImageHelper.ImageType.EPISODE_LIST);
            }

            // Free or expired accounts are measured against the free media size instead of the
            // full file size; both values feed the status text below.
            long totalFileSize = episode.getTotalFileSize(adapter.account);
            long totalDownloadedBytes = episode.getTotalDownloadedBytes(adapter.account);
            if (adapter.account.getIsSubscriptionExpiredOrFree()) {
                totalFileSize = episode.getTotalFreeMediaFileSize(adapter.account);
            }

            switch (episode.getDownloadStatus(adapter.account)) {
                // STOPPED hides the text and the completed marker but still resets the colour, so
                // a recycled failed row loses its error colour.
                case STOPPED:
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_list_download_text));
                    holder.downloadStatus.setVisibility(View.GONE);
                    holder.downloadCompleted.setVisibility(View.GONE);
                    break;

                case RUNNING: {
                    String running = context.getString(R.string.episode_list_download_running,
                            Formatter.formatFileSize(context, totalDownloadedBytes),
                            Formatter.formatFileSize(context, totalFileSize));
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.downloadStatus.setText(running);
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_list_download_text));
                    holder.downloadCompleted.setVisibility(View.GONE);
                    break;
                }

                case PAUSED:
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.downloadStatus.setText(context.getString(R.string.episode_list_download_paused,
                            Formatter.formatFileSize(context, totalDownloadedBytes),
                            Formatter.formatFileSize(context, totalFileSize)));
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_list_download_text));
                    holder.downloadCompleted.setVisibility(View.GONE);
                    break;

                case PENDING:
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_list_download_text));
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    holder.downloadStatus.setText(context.getString(R.string.episode_list_download_pending));
                    holder.downloadCompleted.setVisibility(View.GONE);
                    break;

                case FAILED:
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    // Error colour with the stored error message; every other case sets its own
                    // colour back.
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_list_download_error));
                    holder.downloadStatus.setText(episode.getDownloadErrorMessage());
                    holder.downloadCompleted.setVisibility(View.GONE);
                    break;

                case COMPLETED:
                    holder.downloadStatus.setVisibility(View.VISIBLE);
                    // Completed text reports the downloaded bytes rather than the chosen total.
                    holder.downloadStatus.setTextColor(context.getColor(R.color.episode_download_completed));
                    holder.downloadStatus.setText(context.getString(R.string.episode_list_download_completed,
                            Formatter.formatFileSize(context, totalDownloadedBytes)));
                    holder.downloadCompleted.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            // Same size choice as above, scaled to 0..1000 for the ring: 40 MB of 160 MB gives
            // 250.
            long fileSize = episode.getTotalFileSize(adapter.account);
            int downloadProgress = Math.round(episode.getTotalDownloadedBytes(adapter.account) * 1000.0F
                    / (adapter.account.getIsSubscriptionExpiredOrFree()
                    ? episode.getTotalFreeMediaFileSize(adapter.account) : fileSize));
            switch (episode.getDownloadStatus(adapter.account)) {
                case STOPPED:
                case FAILED:
                case COMPLETED:
                    // The ring is hidden when no transfer is under way.
                    holder.downloadProgress.setVisibility(View.GONE);
                    break;

                case RUNNING:
                case PAUSED:
                    holder.downloadProgress.setMax(1000);
                    holder.downloadProgress.setProgress(downloadProgress);
                    // Indeterminate is cleared because a recycled row may still be spinning from
                    // PENDING.
                    holder.downloadProgress.setIndeterminate(false);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    break;

                case PENDING:
                    holder.downloadProgress.setIndeterminate(true);
                    holder.downloadProgress.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        } else {
            EpisodeListAdapter adapter = (EpisodeListAdapter) this;
            if (view == null) {
                EpisodeListAdapter.HeaderViewHolder holder = new EpisodeListAdapter.HeaderViewHolder();
                itemView = adapter.inflater.inflate(R.layout.list_episode_header, parent, false);
                holder.year = itemView.findViewById(R.id.year);
                holder.layout = itemView.findViewById(R.id.layout);
                itemView.setTag(holder);
            } else {
                itemView = view;
            }

            // Header rows carry a YearHeader in second; its year is shown as stored.
            YearHeader header = (YearHeader) entry.second;
            EpisodeListAdapter.HeaderViewHolder holder = (EpisodeListAdapter.HeaderViewHolder) itemView.getTag();
            holder.year.setText(header.year);
            // The top header gets a distinct first-tile background.
            if (position == 0) {
                holder.layout.setBackgroundResource(R.drawable.bg_episode_list_header_first_tile);
            } else {
                holder.layout.setBackgroundResource(R.drawable.bg_episode_list_header_tile);
            }
        }
        return itemView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from items: episode ids for episode rows and negated ids for headers.
        return true;
    }
}
