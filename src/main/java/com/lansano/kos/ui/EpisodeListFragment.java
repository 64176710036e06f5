/*
 * Shows episodes newest first under an optional announcement banner, asks the host activity for
 * more pages when the list end comes into view, and keeps rows current from sync, download and
 * media broadcasts. onCreate builds the two database queries, onCreateView inflates the list with
 * a loose banner and loading footer, and onViewCreated attaches them only while sync reports more
 * data, then wires paging into the scroll listener. updateViews re-runs both queries and pushes
 * the results into the adapter, which ensureAdapter creates lazily once an account row exists. The
 * receivers are registered in onStart and removed in onStop.
 */
package com.lansano.kos.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.download.DownloadInfo;
import app.media.session.MediaInfo;
import app.media.session.PlayerStatusReceiver;
import app.sync.SyncStateStore;
import app.player.ArcProgressDrawable;
import app.player.BannerClickListener;
import app.player.EpisodeListAdapter;
import app.player.EpisodeGrouper;
import app.player.IdPair;
import app.player.YearHeader;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Banner;
import com.lansano.kos.dao.BannerDao;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.EpisodeDao;
import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fragment showing the list of episodes, with an announcement banner header
 * and a footer for loading more episodes.
 */
public class EpisodeListFragment extends ListFragment {
    /**
     * Static and shared by every instance; in onStart the sync filter is registered on the
     * activity, and the other two on the LocalBroadcastManager.
     */
    public static final IntentFilter syncFilter = new IntentFilter("com.hippo.kos.pc.ACTION_SYNC_COMPLETE");
    public static final IntentFilter downloadFilter = new IntentFilter("com.lansano.kos.download.PROGRESS");
    /**
     * Matches exactly the four actions that mediaReceiver's switch handles.
     */
    public static final IntentFilter mediaFilter = new IntentFilter();
    static {
        mediaFilter.addAction("com.lansano.kos.media.PLAY");
        mediaFilter.addAction("com.lansano.kos.media.PAUSE");
        mediaFilter.addAction("com.lansano.kos.media.CHANGE");
        mediaFilter.addAction("com.lansano.kos.media.STOP_INFO");
    }

    /**
     * Built once in onCreate and re-run by updateViews and ensureAdapter; episodes come back by
     * newest publish date, and banners at most one.
     */
    public Query<Episode> episodeQuery;
    public Query<Banner> bannerQuery;

    /**
     * The host activity must implement this, as onAttach enforces; through it the fragment reports
     * taps, whether the list sits at its top, and requests for the next page.
     */
    public interface Callbacks {
        void onMessage(String message);
        void onEpisodeSelected(Episode episode);
        void onListScrolled();
        void onListTop();
        void onLoadMore();
    }

    /**
     * Do-nothing set used before onAttach and after onDetach, so scroll, click and retry handlers
     * never need a null check on callbacks.
     */
    public static final Callbacks noOpCallbacks = new Callbacks() {
        @Override public void onMessage(String message) { }
        @Override public void onEpisodeSelected(Episode episode) { }
        @Override public void onListScrolled() {}
        @Override public void onListTop() {}
        @Override public void onLoadMore() {}
    };

    /**
     * Null until ensureAdapter finds an account row; updateViews and the scroll listener check it
     * for null before use.
     */
    public EpisodeListAdapter adapter;
    /**
     * loadingFooter and bannerView are inflated in onCreateView; loadingProgress and retryButton
     * are looked up inside the footer in onViewCreated, and only when not all data is synced.
     */
    public View loadingFooter;
    public ProgressBar loadingProgress;
    public Button retryButton;
    public View bannerView;
    public Callbacks callbacks = noOpCallbacks;

    /**
     * A failed sync of type 2 swaps the footer spinner for the retry button, failures of other
     * types are ignored, and any successful sync refreshes banner and list through updateViews.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("HAS_ERROR", false)) {
                if (intent.getIntExtra("SYNC_TYPE", 0) == 2) {
                    retryButton.setVisibility(View.VISIBLE);
                    loadingProgress.setVisibility(View.INVISIBLE);
                }
            } else {
                updateViews();
            }
        }
    };

    /**
     * Last state reported by the scroll listener; downloadProgressReceiver redraws nothing unless
     * this is idle.
     */
    public int scrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Paging flags: loadingMore stops repeated onLoadMore calls while the list end stays in view,
     * and hasAllData, re-read from SyncStateStore, turns paging off and removes the footer.
     */
    public boolean loadingMore = false;
    public boolean hasAllData = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time when the host cannot receive the callbacks, instead of quietly
        // keeping the do-nothing set.
        if (activity instanceof Callbacks) {
            callbacks = (Callbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both queries come from the shared DAO session and are reused for the fragment's life;
        // each list() or unique() call reads the database again.
        DataProvider provider = DataProvider.get(getActivity());
        AbstractDao episodeDao = provider.getDaoSession().getEpisodeDao();
        AbstractDao bannerDao = provider.getDaoSession().getBannerDao();

        QueryBuilder episodeBuilder = episodeDao.queryBuilder();
        episodeBuilder.orderDesc(EpisodeDao.Properties.PublishDate);
        episodeQuery = episodeBuilder.build();

        QueryBuilder bannerBuilder = bannerDao.queryBuilder();
        bannerBuilder.orderDesc(BannerDao.Properties.PublishDate);
        // only banners that are already published and not yet expired
        WhereCondition notExpired = new WhereCondition.PropertyCondition(BannerDao.Properties.ExpiryDate, ">?", new Date());
        WhereCondition published = new WhereCondition.PropertyCondition(BannerDao.Properties.PublishDate, "<=?", new Date());
        bannerBuilder.where(notExpired, published);
        // With descending publish date, limit(1) keeps only the newest live banner, so updateViews
        // can call unique(), which gives null when no banner qualifies.
        bannerBuilder.limit(1);
        bannerQuery = bannerBuilder.build();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so events arriving after detach go to the do-nothing
        // callbacks.
        callbacks = noOpCallbacks;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Download and media updates come through the local broadcast manager, but sync completion
        // uses a global registerReceiver; onStop must unregister each one the same way.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadProgressReceiver, downloadFilter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mediaReceiver, mediaFilter);
        getActivity().registerReceiver(syncReceiver, syncFilter);

        // Refreshes first so banner, footer and adapter reflect data synced while stopped, before
        // the visible rows are redrawn.
        updateViews();
        final ListView listView = getListView();
        final Account account = getAccount();
        if (account != null) {
            // Posted so the rows are laid out before their positions are read; each visible
            // episode has its computed fields refreshed against the account and is then redrawn in
            // place.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    // Adapter positions of the visible rows: list positions less the banner
                    // header, and without the loading footer.
                    int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                    int lastPosition = Math.min(listView.getLastVisiblePosition(),
                            listView.getCount() - listView.getFooterViewsCount() - 1) - listView.getHeaderViewsCount();
                    // Example with one banner header: a first visible list position of 0 gives
                    // firstPosition -1, so the loop starts at 0 and reads child 0-(-1)=1, past the
                    // banner child; with 20 rows plus footer, count 22 and last visible 21 give
                    // lastPosition min(21, 20)-1 = 19.
                    for (int position = Math.max(firstPosition, 0); position <= lastPosition; ++position) {
                        View child = listView.getChildAt(position - firstPosition);
                        IdPair pair = adapter.getEntry(position);
                        // Only entries with a first element hold an Episode, and the others are
                        // left alone; getView receives the on-screen child to rebind, and its
                        // return value is not used.
                        if (pair.hasFirst()) {
                            ((Episode) pair.first).updateComputedFields(account);
                            adapter.getView(position, child, listView);
                        }
                    }
                }
            });
        }
        Activity activity = getActivity();
        // Asks the player service to send its current info, after the receivers are registered, so
        // any media broadcast it triggers can reach mediaReceiver.
        Intent infoIntent = new Intent(activity, MediaPlayerService.class);
        infoIntent.setAction("com.lansano.kos.media.SEND_INFO");
        activity.startService(infoIntent);
    }

    @Override
    public void onStop() {
        // Unregisters each receiver the same way onStart registered it, and super.onStop runs
        // last.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadProgressReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mediaReceiver);
        getActivity().unregisterReceiver(syncReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getActivity();
        SyncStateStore syncState = new SyncStateStore(context);
        // Checked before any header or footer is attached: once all data is synced, the list gets
        // neither the banner nor the loading footer.
        hasAllData = syncState.hasAllData();
        if (!hasAllData) {
            loadingProgress = loadingFooter.findViewById(R.id.spinner);
            int progressColor = getActivity().getColor(R.color.loading_progress_progress);
            int trackColor = getActivity().getColor(R.color.loading_progress_track);
            float strokeWidth = getResources().getDimension(R.dimen.loading_progress_stroke);
            loadingProgress.setIndeterminateDrawable(new ArcProgressDrawable(progressColor, trackColor, strokeWidth));
            retryButton = loadingFooter.findViewById(R.id.retry);
            // Retry starts hidden; syncReceiver shows it after a failed type-2 sync.
            retryButton.setVisibility(View.GONE);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps back to the spinner and asks the activity for the page again;
                    // loadingMore is left as it is.
                    loadingProgress.setVisibility(View.VISIBLE);
                    retryButton.setVisibility(View.GONE);
                    callbacks.onLoadMore();
                    AnalyticsTracker.getInstance(getActivity()).trackEvent("All Episodes", "Retry Load More", null, 0L);
                }
            });

            // Both are added as non-selectable, so taps on them never reach onListItemClick; the
            // footer is added first, but ListView still places headers before rows and footers
            // after them.
            getListView().addFooterView(loadingFooter, null, false);
            getListView().addHeaderView(bannerView, null, false);
        }
        // If no account row exists yet, no adapter is set here, and later updateViews calls try
        // again.
        ensureAdapter();

        final ListView listView = getListView();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // top is the first child's pixel offset, so onListTop fires only when the list is
                // scrolled fully up, and also when the list has no children.
                int top = (listView != null && listView.getChildCount() != 0) ? listView.getChildAt(0).getTop() : 0;
                if (top == 0) {
                    callbacks.onListTop();
                } else {
                    callbacks.onListScrolled();
                }
                // Example: with 20 adapter entries and the banner, list positions are 0 for the
                // banner, 1 to 20 for rows and 21 for the footer; a last visible position of 20 or
                // 21 requests a page, and once the adapter grows to 40, that same position falls
                // below the count and clears loadingMore for the next threshold.
                if (listView != null && adapter != null && ! hasAllData) {
                    // if more items become available and we hit the threshold again, load more
                    if (listView.getLastVisiblePosition() < adapter.getCount()) {
                        if (loadingMore) {
                            loadingMore = false;
                        }
                    }
                    // Visible positions include the banner header, so position getCount() is the
                    // last episode row and the footer follows it; reaching either asks for the next
                    // page once.
                    if (listView.getLastVisiblePosition() >= adapter.getCount()) {
                        if (! loadingMore) {
                            loadingMore = true;
                            loadingProgress.setVisibility(View.VISIBLE);
                            retryButton.setVisibility(View.GONE);
                            callbacks.onLoadMore();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView absView, int scrollState) {
                // Qualified with the outer class because the parameter shadows the field.
                EpisodeListFragment.this.scrollState = scrollState;
            }
        });
    }

    /**
     * Re-reads sync state, the banner and the episodes, then pushes them into the views; it runs
     * from onStart and after each successful sync, and it works even before an adapter exists.
     */
    public final void updateViews() {
        hasAllData = new SyncStateStore(getActivity()).hasAllData();
        final ListView listView = getListView();
        if (hasAllData && listView != null) {
            // Once everything is synced, the footer is removed; nothing in updateViews adds it
            // back.
            listView.removeFooterView(loadingFooter);
        }

        Banner banner = bannerQuery.unique();
        View contentView = bannerView.findViewById(R.id.content);
        TextView titleView = bannerView.findViewById(R.id.title);
        TextView bodyView = bannerView.findViewById(R.id.body_text);
        Button button = bannerView.findViewById(R.id.button);
        // The banner view is filled even when it was never attached; with no current banner, only
        // its inner content is hidden.
        if (banner != null) {
            String linkUrl = banner.getButtonUrl();
            if (banner.getTitle() == null) {
                titleView.setVisibility(View.GONE);
            } else {
                titleView.setText(banner.getTitle());
                titleView.setVisibility(View.VISIBLE);
            }
            bodyView.setText(banner.getBodyText());
            // The button needs both a link and a label, and missing either hides it; the listener
            // is rebuilt on each refresh with the current URL.
            if (banner.getButtonUrl() == null || banner.getButtonText() == null) {
                button.setVisibility(View.GONE);
            } else {
                button.setText(banner.getButtonText());
                button.setOnClickListener(new BannerClickListener(this, linkUrl));
                button.setVisibility(View.VISIBLE);
            }
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }

        ensureAdapter();
        if (adapter != null) {
            List<Episode> episodes = episodeQuery.list();
            adapter.episodes = episodes;
            // Regrouping runs only with a non-null list and a grouper, while notifyDataSetChanged
            // runs either way, so the ListView re-reads the entries.
            if (episodes != null && adapter.grouper != null) {
                adapter.rebuild();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_list, container, false);
        // Footer and header are inflated here but only attached in onViewCreated, and only while
        // the list is incomplete.
        loadingFooter = inflater.inflate(R.layout.list_loading, listView, false);
        bannerView = inflater.inflate(R.layout.list_banner, listView, false);
        // Removes dividers by both height and drawable.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        return listView;
    }

    /**
     * Refreshes the visible rows of episodes whose download progress changed.
     */
    public final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores broadcasts arriving when the fragment is not added, since the list and the adapter
            // may not be usable then.
            if (!isAdded())
                return;

            // Only each entry's episodeId is used from the progress list.
            ArrayList<DownloadInfo> downloadInfo = intent.getParcelableArrayListExtra("DOWNLOAD_INFO");

            ArrayList<Long> episodeIds = new ArrayList<Long>(downloadInfo.size());
            for (DownloadInfo info : downloadInfo) {
                episodeIds.add(info.episodeId);
            }

            // A broadcast that arrives while the list is dragged or flinging is dropped; redraws
            // happen only when the list is idle.
            if (EpisodeListFragment.this.scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // not scrolling
            } else {
                return;
            }
            ListView listView = getListView();
            int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int lastPosition = Math.min(listView.getLastVisiblePosition(),
                    listView.getCount() - listView.getFooterViewsCount() - 1) - listView.getHeaderViewsCount();
            // Without an account row, the adapter may never have been created, so the loop is
            // skipped.
            if (EpisodeListFragment.this.getAccount() == null) {
                return;
            }
            for (int position = Math.max(firstPosition, 0); position <= lastPosition; ++position) {
                View child = listView.getChildAt(position - firstPosition);
                IdPair pair = adapter.getEntry(position);
                // Only rows whose episode ID appears in the broadcast are redrawn; episodeIds is a
                // list, so each check scans every entry.
                if (pair.hasFirst() && episodeIds.contains(((Episode) pair.first).getId())) {
                    adapter.getView(position, child, listView);
                }
            }
        }
    };

    /**
     * BroadcastReceiver that handles updating information on media play
     */
    public final BroadcastReceiver mediaReceiver = new PlayerStatusReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }

            // Collects the episode IDs whose rows must change and updates the adapter's player
            // state: PLAY and PAUSE touch the current episode, CHANGE both old and new, and
            // STOP_INFO the previous one; mediaInfo, playerInfo and previousMediaInfo are
            // inherited from PlayerStatusReceiver.
            Set<Long> ids = new HashSet<>();

            switch(intent.getAction()) {
                case "com.lansano.kos.media.PLAY":
                case "com.lansano.kos.media.PAUSE":
                    ids.add(mediaInfo.episodeId);
                    adapter.mediaInfo = mediaInfo;
                    adapter.playerInfo = playerInfo;
                    break;
                case "com.lansano.kos.media.CHANGE":
                    // Either side of a change may be absent, so each ID is added only when its
                    // info is present; the set stops an episode that is both old and new from
                    // being redrawn twice.
                    MediaInfo oldMedia = intent.getParcelableExtra("com.lansano.kos.media.MEDIA_OLD_INFO");
                    MediaInfo newMedia = intent.getParcelableExtra("com.lansano.kos.media.MEDIA_NEW_INFO");
                    if (oldMedia != null) {
                        ids.add(oldMedia.episodeId);
                    }
                    if (newMedia != null) {
                        ids.add(newMedia.episodeId);
                    }
                    adapter.mediaInfo = newMedia;
                    break;
                case "com.lansano.kos.media.STOP_INFO":
                    if (this.previousMediaInfo != null) {
                        ids.add(this.previousMediaInfo.episodeId);
                    }
                    adapter.mediaInfo = this.previousMediaInfo;
                    adapter.playerInfo = playerInfo;
                    break;
            }

            // An empty set, as after a CHANGE with neither info, means there is no row to redraw.
            if (ids.size() <= 0) {
                return;
            }
            Account account = getAccount();
            if (account == null) {
                return;
            }

            ListView listView = getListView();
            int firstPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int lastPosition = Math.min(listView.getLastVisiblePosition(),
                    listView.getCount() - listView.getFooterViewsCount() - 1) - listView.getHeaderViewsCount();

            // Redraws every matching visible row, so for a CHANGE both the old and the new rows.
            for (int position = Math.max(firstPosition, 0); position <= lastPosition; ++position) {
                View child = listView.getChildAt(position - firstPosition);
                IdPair pair = adapter.getEntry(position);
                // Played and total durations are recomputed for the account before the row is
                // rebound.
                if (pair.hasFirst() && ids.contains(((Episode) pair.first).getId())) {
                    ((Episode) pair.first).updateTotalPlayedDuration(account);
                    ((Episode) pair.first).updateTotalDuration(account);
                    adapter.getView(position, child, listView);
                }
            }
        }
    };

    /**
     * Loads every account row on each call and uses the first; the null result for an empty table
     * makes callers skip adapter creation and row refreshes.
     */
    public final Account getAccount() {
        DataProvider provider = DataProvider.get(getActivity());
        List<Account> accounts = provider.getDaoSession().getAccountDao().loadAll();
        if (accounts.size() > 0) {
            return accounts.get(0);
        }
        return null;
    }

    /**
     * Creates the adapter at most once, with year grouping, and only when an account row exists;
     * otherwise it returns, and a later call retries.
     */
    public final void ensureAdapter() {
        if (adapter == null) {
            Account account = getAccount();
            if (account == null) {
                return;
            }
            EpisodeGrouper<Episode, YearHeader> grouper = new YearGrouper();
            List<Episode> episodes = episodeQuery.list();
            setListAdapter(adapter = new EpisodeListAdapter(getActivity(), episodes, grouper, account));
        }
    }

    /**
     * A tap on an episode row; header rows are not enabled. The list's positions count the banner.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Reads the item through the ListView, which takes off the header offset before asking the
        // adapter; the cast assumes the tapped row's pair holds an Episode in first.
        callbacks.onEpisodeSelected((Episode) ((IdPair) listView.getItemAtPosition(position)).first);
    }

    /**
     * Groups the episodes under a header for each year; EpisodeAdapter.rebuild does the grouping.
     */
    public static class YearGrouper implements EpisodeGrouper<Episode, YearHeader> {
    }
}
