/*
 * Starts AllEpisodesActivity after the account's first sync and checks EpisodeListFragment's
 * ListView. The list holds year headers and episode rows, a banner header until all data is
 * stored, load-more at the end, and download and playing marks driven by local broadcasts,
 * alongside the mini player and item taps. Positions given to row and episode are adapter
 * positions counted after the list's header views, and row turns them into visible children. The
 * main looper is idled after each step that changes the UI, so posted work and local broadcasts
 * take effect before the checks.
 */
package com.lansano.kos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download.DownloadInfo;
import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;
import app.player.IdPair;
import app.player.YearHeader;

import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.rap.pc.app.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import core.api.ApiClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.SampleAccount;
import support.StubServer;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class AllEpisodesActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Account account;
    private AllEpisodesActivity activity;
    private EpisodeListFragment fragment;

    @Before
    public void startAfterFirstSync() throws Exception {
        account = SampleAccount.addAndSync(context);
        // setup() runs the activity to resumed, and idling then runs its posted work before the
        // fragment is looked up.
        activity = Robolectric.buildActivity(AllEpisodesActivity.class).setup().visible().get();
        idle();
        fragment = (EpisodeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.episode_list_container);
    }

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    private static void idle() {
        // Runs every main looper task that is due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ListView list() {
        return fragment.getListView();
    }

    /** The visible row (list child) showing the given adapter position. */
    private View row(int position) {
        // For example, with one banner header and the list at the top, position 1 is child 1 + 1 -
        // 0 = 2; this only works for rows currently on screen.
        return list().getChildAt(list().getHeaderViewsCount() + position - list().getFirstVisiblePosition());
    }

    @Test
    public void listShowsYearsNewestFirstWithChapterCountsUnderTheBanner() {
        List<String> rows = new ArrayList<>();
        // Each item holds an episode in first or a YearHeader in second, and hasFirst tells which.
        for (IdPair<Episode, ?> entry : fragment.adapter.items) {
            rows.add(entry.hasFirst() ? entry.first.getTitle() : ((YearHeader) entry.second).year);
        }
        // Years run newest first, each followed by its episodes: 7 in 2026 and 3 in 2025, the 10
        // stored by the first sync.
        assertEquals("[2026, Lighthouses, Coral Reefs, The Abacus, Plate Tectonics, Baroque Music, Early Vaccines, "
                + "The Silk Road, 2025, Monsoon Winds, Prime Numbers, Roman Roads]", rows.toString());
        assertEquals("2026", text(row(0), R.id.year));
        assertEquals("Lighthouses", text(row(1), R.id.title));
        // The details line joins the month and year to the chapter count with a bullet.
        assertEquals("November 2026 \u2022 2 chapters", text(row(1), R.id.details));

        // With the list at the top, child 0 is the banner header.
        View banner = list().getChildAt(0);
        assertEquals("Welcome", text(banner, R.id.title));
        banner.findViewById(R.id.button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().endsWith("/web/about"));
    }

    @Test
    public void endOfListLoadsMoreAndAFailedLoadShowsRetry() {
        // Empties the recorded service starts, so the next one read is the load-more request.
        while (shadowOf(context).getNextStartedService() != null) {
            // the start's SEND_INFO
        }
        // Selecting the second-to-last position brings the end of the list into view, which
        // requests LOAD_MORE with sync type 2.
        list().setSelection(list().getCount() - 2);
        idle();
        Intent loadMore = shadowOf(context).getNextStartedService();
        assertEquals("com.lansano.kos.sync.action.LOAD_MORE", loadMore.getAction());
        assertEquals(2, loadMore.getIntExtra("SYNC_TYPE", 0));

        AccountManager.get(context).setAuthToken(account, context.getString(R.string.auth_token_type), "refused:token");
        // The requested load runs with the refused token, so it fails.
        SampleAccount.sync(context, account, loadMore.getAction(), 2);
        idle();
        // After the failed load the retry view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retry).getVisibility());
    }

    /** The episode the visible row shows. */
    private Episode episode(int position) {
        // Adds the header count to reach the list position and reads the episode held in first.
        return (Episode) ((IdPair<?, ?>) list().getItemAtPosition(list().getHeaderViewsCount() + position)).first;
    }

    /** Marks the episode's free media downloading and sends the download service's progress broadcast. */
    private void downloadProgress(Episode episode) {
        com.lansano.kos.dao.Account owner = DataProvider.get(context).getDaoSession().getAccountDao().loadAll().get(0);
        for (Media media : episode.getFilteredMedia(owner)) {
            // Only previewable media among those the owner's filter returns are marked, each at
            // 16000 bytes downloaded.
            if (ApiClient.isPreviewable(media)) {
                media.setDownloadStatus(DownloadManager.STATUS_RUNNING);
                media.setDownloadedBytes(16000L);
            }
        }
        ArrayList<DownloadInfo> infos = new ArrayList<>();
        infos.add(new DownloadInfo(owner, episode));
        // The progress broadcast carries one DownloadInfo built for the owner and the episode.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.lansano.kos.download.PROGRESS").putParcelableArrayListExtra("DOWNLOAD_INFO", infos));
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void downloadProgressUpdatesTheEpisodeRowOfAScrolledList() {
        list().setSelection(6);
        idle();
        // The list position of child 1; after the scroll the update targets a row that is not at
        // the top of the adapter.
        int position = list().getFirstVisiblePosition() + 1;
        downloadProgress((Episode) ((IdPair<?, ?>) list().getItemAtPosition(position)).first);

        TextView status = list().getChildAt(1).findViewById(R.id.download_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // 16000 bytes show as 16.00 kB, so the sizes are counted in thousands of bytes.
        assertEquals("16.00 kB of 32.04 kB", status.getText().toString());
    }

    @Test
    public void withAllEpisodesStoredTheListWithoutBannerRefreshesEachRowWithItsOwnEpisode() {
        // Loading the rest stores all 13 episodes, so the activity built next shows no banner.
        SampleAccount.sync(context, account, "com.lansano.kos.sync.action.LOAD_MORE", 2);
        activity = Robolectric.buildActivity(AllEpisodesActivity.class).setup().visible().get();
        idle();
        fragment = (EpisodeListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.episode_list_container);
        assertEquals(0, list().getHeaderViewsCount());
        assertEquals("Lighthouses", text(row(1), R.id.title));
        assertEquals("Coral Reefs", text(row(2), R.id.title));

        downloadProgress(episode(1));
        // Titles of both rows stay the same after the progress update, so each row was refreshed
        // with its own episode.
        assertEquals("Lighthouses", text(row(1), R.id.title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.download_status).getVisibility());
        assertEquals("Coral Reefs", text(row(2), R.id.title));
    }

    /** The player service's broadcast: its player state, current media and, for a change, the old and new media. */
    private void player(String action, MediaInfo media, MediaInfo oldMedia) {
        // The same media goes in as MEDIA_INFO and MEDIA_NEW_INFO, and MEDIA_OLD_INFO is only set
        // for a change.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lansano.kos.media." + action)
                .putExtra("com.lansano.kos.media.PLAYER_INFO", new PlayerInfo(true, false, false, false, 0, 1, 0))
                .putExtra("com.lansano.kos.media.MEDIA_INFO", media)
                .putExtra("com.lansano.kos.media.MEDIA_OLD_INFO", oldMedia)
                .putExtra("com.lansano.kos.media.MEDIA_NEW_INFO", media));
        idle();
    }

    private static MediaInfo media(Episode episode) {
        // Only the episode id and title are set.
        MediaInfo media = new MediaInfo();
        media.episodeId = episode.getId();
        media.title = episode.getTitle();
        return media;
    }

    @Test
    public void anotherEpisodePlayingMarksItsRowAndUnmarksTheOldOne() {
        MediaInfo first = media(episode(1));
        player("PLAY", first, null);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_status).getVisibility());

        player("CHANGE", media(episode(2)), first);
        // The old row's mark becomes INVISIBLE, not GONE, and the mark moves to the new row.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.play_status).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.play_status).getVisibility());
    }

    @Test
    public void theMiniPlayerShowsTheSoughtMediaWithItsThumbnail() {
        // Looked up through the framework fragment manager, not the support one the list fragment
        // uses.
        MediaPlayerFragment player = (MediaPlayerFragment) activity.getFragmentManager().findFragmentById(R.id.media_player_fragment);
        MediaInfo media = media(episode(1));
        // Thumbnail and cover both point at paths the local server does not serve, which is enough
        // to check which one is requested.
        media.thumbUri = StubServer.URL + "missing/thumb.png";
        media.coverUri = StubServer.URL + "missing/cover.png";
        player("SEEK_TO", media, null);

        assertEquals("Lighthouses", player.miniPlayerTitle.getText().toString());
        String loading = ImageLoader.getInstance().getLoadingUriForView(player.miniArtwork);
        // Compared by prefix; a match shows the mini artwork requests the thumbnail, not the
        // cover.
        assertTrue(loading, loading.startsWith(media.thumbUri));
    }

    @Test
    public void tappingAnEpisodeOpensItsDetails() {
        // Clicks the first episode row, at list position header count plus 1; the opened activity
        // gets that episode's id, 13.
        list().performItemClick(row(1), list().getHeaderViewsCount() + 1, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EpisodeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(13L, opened.getLongExtra("episode_id", 0));
    }
}
