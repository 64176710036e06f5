/*
 * Shows the filtered media of one episode, loaded by id from the fragment arguments for the first
 * stored account, in a list whose row 0 is an episode header and whose later rows are media items.
 * onCreate loads the data and builds the adapter. onStart registers three receivers, refreshes the
 * header row after layout, reloads the list on every start except the one right after onCreate,
 * and asks MediaPlayerService to send its current info; onStop unregisters the same receivers.
 * Player broadcasts rebind only the visible rows whose media id changed, episode updates rebind
 * every visible media row, and sync completion reloads the whole list.
 */
package app.player;

import android.app.Activity;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.session.MediaInfo;
import app.media.session.PlayerStatusReceiver;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.EpisodeDao;
import com.lansano.kos.dao.Media;
import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaListFragment extends ListFragment {

    /**
     * Built once in the static block; mediaFilter holds exactly the four actions that the
     * mediaReceiver switch handles.
     */
    public static final IntentFilter updateFilter;
    public static final IntentFilter mediaFilter;
    public static final IntentFilter syncFilter;
    /**
     * Does nothing; listener falls back to it whenever no activity is attached.
     */
    public static final MediaListCallbacks noOpListener;

    public Episode episode;
    public Account account;
    public EpisodeMediaAdapter adapter;
    /**
     * Starts true, is cleared at the end of every onCreate path and set true again at the end of
     * each onStart, so the onStart right after onCreate skips the reload that onCreate has just
     * done.
     */
    public boolean firstStart = true;

    /**
     * Rebinds every visible media row for the episode named in the episode_id extra; broadcasts
     * for other episodes, or arriving while the fragment is not visible, are ignored.
     */
    public final BroadcastReceiver episodeReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (!isVisible()) {
                return;
            }

            long episodeId = intent.getLongExtra("episode_id", 0);
            if (episodeId != episode.getId()) {
                return;
            }

            ListView lv = getListView();
            int start = lv.getFirstVisiblePosition();
            int end = lv.getLastVisiblePosition();

            for (int pos = start; pos <= end; ++pos) {
                // Row 0 is the episode header, which onStart refreshes separately, so only media
                // rows are rebound here.
                if (pos <= 0) {
                    continue;
                }

                // getChildAt counts from the first visible row, so list position pos is child pos
                // - start; with start 3, pos 5 reuses child 2.
                View child = lv.getChildAt(pos - start);
                adapter.getView(pos, child, lv);
            }
        }
    };

    public List<Media> mediaList;
    /**
     * The names mediaInfo, previousMediaInfo and playerInfo used here are not fields of this
     * fragment, so they come from PlayerStatusReceiver. Each case updates what the adapter shows
     * and records which media ids changed.
     */
    public final BroadcastReceiver mediaReceiver = new PlayerStatusReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            if (!isVisible() || adapter == null) {
                return;
            }

            // Holds the media ids whose rows must be redrawn; CHANGE adds both the old and the new
            // id, so the row losing the current item and the row gaining it both update.
            Set<Long> dirtyIds = new HashSet<>();
            switch (intent.getAction()) {
                case "com.lansano.kos.media.STOP_INFO":
                    if (previousMediaInfo != null) {
                        dirtyIds.add(previousMediaInfo.mediaId);
                    }
                    adapter.mediaInfo = previousMediaInfo;
                    adapter.playerInfo = playerInfo;
                    break;
                case "com.lansano.kos.media.PLAY":
                case "com.lansano.kos.media.PAUSE":
                    adapter.mediaInfo = mediaInfo;
                    adapter.playerInfo = playerInfo;
                    dirtyIds.add(mediaInfo.mediaId);
                    break;
                case "com.lansano.kos.media.CHANGE":
                    // Either extra may be missing: a null new info is still stored in the adapter,
                    // while a null info adds no dirty id.
                    MediaInfo oldMediaInfo = intent.getParcelableExtra(
                            "com.lansano.kos.media.MEDIA_OLD_INFO");
                    MediaInfo newMediaInfo = intent.getParcelableExtra(
                            "com.lansano.kos.media.MEDIA_NEW_INFO");

                    if (oldMediaInfo != null) dirtyIds.add(oldMediaInfo.mediaId);
                    if (newMediaInfo != null) dirtyIds.add(newMediaInfo.mediaId);

                    adapter.mediaInfo = newMediaInfo;
                    break;
                default:
                    break;
            }

            ListView lv = getListView();
            int start = lv.getFirstVisiblePosition();
            int end = lv.getLastVisiblePosition();

            // For PLAY on media id 42 with rows 0 to 5 visible, row 0 is skipped and only the row
            // among 1 to 5 whose Media has id 42 is rebound.
            for (int pos = start; pos <= end; ++pos) {
                if (pos <= 0) {
                    continue;
                }

                View child = lv.getChildAt(pos - start);
                Media media = (Media) lv.getItemAtPosition(pos);
                if (dirtyIds.contains(media.getId())) {
                    adapter.getView(pos, child, lv);
                }
            }
        }
    };

    public MediaListCallbacks listener = noOpListener;
    // Saved instance state key
    private static final String ACTIVATED_POSITION_KEY = "activated_position";
    /**
     * Argument key holding the id of the episode that onCreate loads.
     */
    private static final String EPISODE_KEY = "episode_id";
    // The currently activated list item position
    public int activatedPosition = ListView.INVALID_POSITION;

    /**
     * Registered with the activity instead of LocalBroadcastManager, so it listens for the
     * sync-complete broadcast on the global channel; it recomputes the episode's filtered chapters
     * and media and replaces the adapter's list.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (episode == null) {
                return;
            }
            episode.updateFilteredChapters(account);
            episode.updateFilteredMedia(account);

            adapter.mediaList = episode.getFilteredMedia(account);
            adapter.notifyDataSetChanged();
        }
    };

    public interface MediaListCallbacks {
        void onMediaClick(Media media, Account account);
        void onEpisodeAction(Episode episode, Account account);
    }


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EpisodeDao episodeDao = DataProvider.get(getActivity())
                .getDaoSession()
                .getEpisodeDao();

        List<Account> accounts = DataProvider.get(getActivity()).getDaoSession()
                .getAccountDao()
                .loadAll();

        // Only the first stored account is used; with no account or no episode id argument, the
        // fragment keeps no episode and no adapter.
        account = accounts.size() > 0 ? accounts.get(0) : null;
        if (account == null || !getArguments().containsKey(EPISODE_KEY)) {
            firstStart = false;
            return;
        }

        long episodeId = getArguments().getLong(EPISODE_KEY);

        // An id with no stored episode leaves both episode and adapter null.
        episode = episodeDao.load(episodeId);
        if (episode == null) {
            firstStart = false;
            return;
        }

        // Chapters are filtered before media, the same order that every reload in this class uses.
        episode.updateFilteredChapters(account);
        episode.updateFilteredMedia(account);
        mediaList = episode.getFilteredMedia(account);
        adapter = new EpisodeMediaAdapter(
                getActivity(),
                mediaList,
                episode,
                account,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        listener.onEpisodeAction(episode, account);
                    }
                });

        setListAdapter(adapter);
        getActivity().setTitle(episode.getFormattedPublishDate());

        firstStart = false;
    }

    @Override public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(episodeReceiver, updateFilter);
        LocalBroadcastManager.getInstance(activity).registerReceiver(mediaReceiver, mediaFilter);

        getActivity().registerReceiver(syncReceiver, syncFilter);

        final ListView lv = getListView();
        // Posted so that it runs after the list has laid out its children; it refreshes header row
        // 0 only while that row is on screen, and it recomputes the episode's derived fields
        // first.
        lv.post(new Runnable() {
            @Override public void run() {
                int start = lv.getFirstVisiblePosition();
                if (account == null || episode == null || start != 0) {
                    return;
                }

                View child = lv.getChildAt(0);
                episode.updateComputedFields(account);
                adapter.getView(0, child, lv);
            }
        });


        // Cleared by onCreate, so the list is only reloaded on later starts
        if (firstStart && episode != null) {
            episode.updateFilteredChapters(account);
            episode.updateFilteredMedia(account);

            adapter.mediaList = episode.getFilteredMedia(account);
            adapter.notifyDataSetChanged();
        }
        firstStart = true;

        // Asks the player service to send its current info, so mediaReceiver gets the player state
        // on every start.
        Intent infoIntent = new Intent(getActivity(), MediaPlayerService.class);
        infoIntent.setAction("com.lansano.kos.media.SEND_INFO");
        getActivity().startService(infoIntent);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(ACTIVATED_POSITION_KEY)) {
            int activatedPosition = savedInstanceState.getInt(ACTIVATED_POSITION_KEY);
            // A saved invalid position unchecks the position currently held in the field; any
            // other saved value is checked.
            if (activatedPosition == ListView.INVALID_POSITION) {
                getListView().setItemChecked(this.activatedPosition, false);
            } else {
                getListView().setItemChecked(activatedPosition, true);
            }
            this.activatedPosition = activatedPosition;
        }
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof MediaListCallbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (MediaListCallbacks) activity;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        return rootView;
    }

    @Override public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        listener = noOpListener;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // List position 0 is the header, so position p maps to mediaList index p - 1; tapping row
        // 3 opens index 2, the third media item.
        listener.onMediaClick(adapter.mediaList.get(position - 1), account);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(ACTIVATED_POSITION_KEY, activatedPosition);
        }
    }

    @Override public void onStop() {
        // Unregisters each receiver that onStart registered, from the same manager or context,
        // before the superclass stops.
        Activity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(episodeReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mediaReceiver);

        getActivity().unregisterReceiver(syncReceiver);
        super.onStop();
    }

    static {
        // The single local action handled by episodeReceiver.
        updateFilter = new IntentFilter("com.lansano.kos.up.MediaListFragment.UPDATE_ACTION");

        mediaFilter = new IntentFilter();
        mediaFilter.addAction("com.lansano.kos.media.PLAY");
        mediaFilter.addAction("com.lansano.kos.media.PAUSE");
        mediaFilter.addAction("com.lansano.kos.media.STOP_INFO");
        mediaFilter.addAction("com.lansano.kos.media.CHANGE");

        syncFilter = new IntentFilter("com.hippo.kos.pc.ACTION_SYNC_COMPLETE");

        noOpListener = new MediaListCallbacks() {
            @Override public void onMediaClick(Media media, Account account) {}

            @Override public void onEpisodeAction(Episode episode, Account account) {}
        };
    }
}
