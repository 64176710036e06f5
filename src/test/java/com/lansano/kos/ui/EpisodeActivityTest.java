package com.lansano.kos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;
import app.player.DownloadInfoDialog;
import app.player.ProgressRingDrawable;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.Playback;
import com.lansano.rap.pc.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import support.SampleAccount;
import support.TestDatabase;

/** Episode details (J5) and, opened from it, chapter details (J6). Episode 13: part 1 free, part 2 paid. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<EpisodeActivity> episodeScreen;
    private ListView list;

    @Before
    public void openEpisode() throws Exception {
        SampleAccount.addAndSync(context);
        episodeScreen = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(context, EpisodeActivity.class).putExtra("episode_id", 13L)).setup().visible();
        idle();
        list = episodeScreen.get().findViewById(android.R.id.list);
    }

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the list row at the position and opens the chapter screen the episode screen asks for. */
    private ChapterActivity openChapter(int position) {
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent opened = shadowOf(episodeScreen.get()).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), opened.getComponent().getClassName());
        ChapterActivity chapter = Robolectric.buildActivity(ChapterActivity.class, opened).setup().visible().get();
        idle();
        return chapter;
    }

    private List<Intent> startedServices(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void listsTheChaptersAndCommentariesWithTheirDurations() {
        assertEquals("Lighthouses", text(list.getChildAt(0), R.id.title));
        String[] rows = {"Lighthouses: Part 1", "Commentary", "Lighthouses: Part 2"};
        assertEquals(rows.length + 1, list.getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i + 1, null, list);
            assertEquals(rows[i], text(row, R.id.title));
            assertEquals("0:04", text(row, R.id.duration));
        }
    }

    @Test
    public void aChapterOpensItsScreenWithTitleContributorsAndSummary() {
        ChapterActivity chapter = openChapter(1);
        View root = chapter.getWindow().getDecorView();
        assertTrue(text(root, R.id.chapter_title), text(root, R.id.chapter_title).startsWith("Lighthouses: Part 1 ("));
        assertEquals("Ada Park, PhD", text(root, R.id.chapter_contributors));
        String html = shadowOf((android.webkit.WebView) root.findViewById(R.id.summary_webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<p>Part 1 of the lecture on <b>Lighthouses</b>.</p>"));
        assertTrue(html, html.contains("ChapterFragment.lockScrolling"));
    }

    @Test
    public void markAsPlayedWritesThePlaybackAndUpdatesTheRow() {
        ChapterActivity chapter = openChapter(1);
        chapter.findViewById(R.id.chapter_action_set_played).performClick();
        idle();
        assertEquals("Mark unplayed", text(chapter.getWindow().getDecorView(), R.id.chapter_action_set_played));
        Playback playback = DataProvider.get(context).getDaoSession().getPlaybackDao().load(Playback.getLongId("1/35"));
        assertEquals(4.0, playback.getHighPoint(), 0);

        episodeScreen.pause().stop().restart().start().resume();
        idle();
        assertEquals(1000, ((ProgressBar) list.getChildAt(1).findViewById(R.id.play_progress)).getProgress());
    }

    @Test
    public void playingAFreeChapterSendsPlayWithTheFreeMedia() {
        ChapterActivity chapter = openChapter(1);
        startedServices("");
        chapter.findViewById(R.id.chapter_action_play).performClick();

        Intent play = startedServices("com.lansano.kos.media.PLAY").get(0);
        List<Long> ids = new ArrayList<>();
        for (MediaInfo info : play.<MediaInfo>getParcelableArrayListExtra("com.lansano.kos.media.PLAYLIST")) {
            ids.add(info.mediaId);
        }
        assertEquals("[35, 36]", ids.toString());
        assertEquals(0, play.getIntExtra("com.lansano.kos.media.PLAYLIST_INDEX", -1));
    }

    @Test
    public void aPaidChapterShowsTheDialogForTheFreeAccount() {
        ChapterActivity chapter = openChapter(3);
        startedServices("");
        chapter.findViewById(R.id.chapter_action_play).performClick();
        idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.paid_episode_free_account_message),
                shadowOf(dialog).getMessage().toString());
        assertTrue(startedServices("com.lansano.kos.media.PLAY").isEmpty());
    }

    @Test
    public void theDownloadActionSendsStartAndTheDialogShowsItsStatus() {
        startedServices("");
        shadowOf(episodeScreen.get()).clickMenuItem(R.id.action_download);
        idle();

        Intent start = startedServices("com.lansano.kos.download.START").get(0);
        assertEquals(13L, start.getLongExtra("EPISODE_ID", 0));
        DownloadInfoDialog dialog = (DownloadInfoDialog) episodeScreen.get().getFragmentManager()
                .findFragmentByTag("dialog_download_info");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("64.09 kB", dialog.statusView.getText().toString());

        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(13L, startedServices("com.lansano.kos.download.CANCEL").get(0).getLongExtra("EPISODE_ID", 0));
    }

    /** The player's broadcast as the service sends it: its player state and current media. */
    private void broadcast(String action, long mediaId, PlayerInfo player) {
        MediaInfo media = new MediaInfo();
        media.mediaId = mediaId;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lansano.kos.media." + action)
                .putExtra("com.lansano.kos.media.PLAYER_INFO", player).putExtra("com.lansano.kos.media.MEDIA_INFO", media));
        idle();
    }

    @Test
    public void aStopShowsTheProgressOfThePlayingRowAgain() {
        View progress = list.getChildAt(1).findViewById(R.id.play_progress);
        broadcast("PLAY", 35, new PlayerInfo(true, false, false, false, 0, 1, 0));
        assertEquals(View.GONE, progress.getVisibility());
        broadcast("STOP_INFO", 0, new PlayerInfo(false, true, false, false, 0, 0, 0));
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void aTapAfterASyncOpensTheMediaOfTheTappedRow() {
        DaoSession session = DataProvider.get(context).getDaoSession();
        Episode episode = session.getEpisodeDao().load(13L);
        // a sync that drops the first chapter
        session.getChapterDao().delete(episode.getChapters().get(0));
        episode.resetChapters();
        context.sendBroadcast(new Intent("com.hippo.kos.pc.ACTION_SYNC_COMPLETE"));
        idle();

        list.performItemClick(null, 1, 0);
        MediaInfo opened = shadowOf(episodeScreen.get()).getNextStartedActivity().getParcelableExtra("media_info");
        assertEquals(((Media) list.getItemAtPosition(1)).getId().longValue(), opened.mediaId);
    }

    @Test
    public void anEpisodeThatIsNotStoredShowsAnEmptyListThroughBroadcastsAndRestarts() {
        ActivityController<EpisodeActivity> screen = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(context, EpisodeActivity.class).putExtra("episode_id", 999L)).setup().visible();
        idle();
        // the service's answer to SEND_INFO, then a sync
        broadcast("STOP_INFO", 0, new PlayerInfo(false, true, false, false, 0, 0, 0));
        context.sendBroadcast(new Intent("com.hippo.kos.pc.ACTION_SYNC_COMPLETE"));
        screen.pause().stop().restart().start().resume();
        idle();
        assertEquals(0, ((ListView) screen.get().findViewById(android.R.id.list)).getCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProgressRingDrawsItsLevelInItsColourAsARing() {
        ProgressRingDrawable ring = new ProgressRingDrawable(Color.RED, 10);
        ring.setBounds(0, 0, 100, 100);
        ring.setLevel(5000);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(95, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(5, 50));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(70, 50));
    }
}
