/*
 * Drives MediaPlayerService under Robolectric by calling onStartCommand directly with action
 * intents, and records each local broadcast carrying one of nine listed actions into a shared
 * list. await reads that list, consumes it up to the first match, forwards any service starts the
 * screens requested back into the service, and advances the main looper clock in chosen steps.
 * settle waits for the service's worker handler to run what was posted before it. Each test builds
 * its own service. The after-hook stops and destroys the service unless the test already did, then
 * resets the database.
 */
package com.lansano.kos.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.session.MediaInfo;
import app.media.session.PlayerInfo;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.ui.EpisodeActivity;
import com.lansano.rap.pc.app.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

/** The media service driven by the player screens' intents, and what it broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {

    /**
     * Every action and extra key used here is this prefix plus a suffix, for example P + "PLAY".
     */
    private static final String P = "com.lansano.kos.media.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by receiver in arrival order and consumed from the front by await, which also drops
     * any earlier broadcasts that did not match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Each test must assign this before teardown, because stop() reads its handlerThread.
     */
    private MediaPlayerService service;
    /**
     * Pre-incremented in send, so the first start id is 1 and each later call gets a fresh one.
     */
    private int startId;

    @Before
    public void start() throws Exception {
        IntentFilter filter = new IntentFilter();
        // A broadcast with any action outside these nine is not recorded, so await can never find
        // it.
        for (String action : new String[] {"INIT", "INIT_MINI", "PLAY", "PAUSE", "STOP", "SEEK_TO", "IS_BUFFERING",
                "PLAYBACK_STATUS", "ERROR"}) {
            filter.addAction(P + action);
        }
        // Registered before any service is built, so the first INIT or PLAY is not missed;
        // LocalBroadcastManager delivers on the main looper, which await idles.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void stop() throws Exception {
        // Unregistered first, so the broadcasts sent during teardown are not collected.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (service.handlerThread != null) { // not destroyed by the test
            // STOP is sent and settled on the worker before onDestroy, so the player is stopped by
            // the normal path first.
            send(new Intent(P + "STOP"));
            settle();
            service.onDestroy();
        }
        // Runs after every test, whether or not the test destroyed the service itself.
        TestDatabase.reset(context);
    }

    @Test
    public void playerScreenControlsTheServiceWhichBroadcastsAndSavesThePosition() throws Exception {
        // Puts the account and episode 13 with its media into the database that the activity and
        // service read.
        SampleAccount.addAndSync(context);
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        DaoSession session = DataProvider.get(context).getDaoSession();
        Episode episode = session.getEpisodeDao().load(13L);
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(context, EpisodeActivity.class).putExtra("episode_id", 13L)).create().start().resume().get();

        // Play now: a playlist of the episode's two free media
        activity.onEpisodeAction(episode, session.getAccountDao().loadAll().get(0));
        // A clock step of 0 only runs tasks that are already due, so playback does not run on to
        // the end of the file.
        assertEquals(35, mediaInfo(await("PLAY", 0)).mediaId);
        // Starting playback has posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(service.wakeLock.isHeld()); // the CPU stays awake while it plays

        // paused before the clock moves: under Robolectric a playing file ends at once
        send(new Intent(P + "PAUSE"));
        assertTrue(playerInfo(await("PAUSE", 0)).isPaused);
        // Lets the worker finish the pause handling, including leaving the foreground, before the
        // check.
        settle();
        assertTrue(shadowOf(service).isForegroundStopped()); // the paused notification can be swiped away
        // Each pass consumes one IS_BUFFERING broadcast while the clock moves 10 ms, until one
        // reports that buffering is over; the body is empty because await does the work.
        while (playerInfo(await("IS_BUFFERING", 10)).isBuffering) { }
        send(new Intent(P + "SEEK_TO").putExtra("POSITION", 1500));
        // The SEEK_TO broadcast reports the requested 1500 ms as the position.
        assertEquals(1500, playerInfo(await("SEEK_TO", 0)).positionMillis);
        while (playerInfo(await("IS_BUFFERING", 10)).isBuffering) { }

        // the mini player's play/pause resumes through the service
        activity.findViewById(R.id.mini_player_play_pause).performClick();
        // The click does not call the service; it requests a service start, which Robolectric
        // records, so the test takes that intent and sends it itself.
        Intent resume = shadowOf(context).getNextStartedService();
        assertEquals(P + "PLAY", resume.getAction());
        // Counted before the resume; an equal count afterwards shows the resume reused the
        // progress ticker instead of adding a pool thread.
        long threads = poolThreads();
        send(resume);
        assertTrue(playerInfo(await("PLAY", 0)).isPlaying);
        settle();
        assertFalse(shadowOf(service).isForegroundStopped()); // playing in the foreground again
        assertEquals(threads, poolThreads()); // on the same progress ticker thread

        // ten status ticks write the position for the next sync
        PlayerInfo tick = null;
        // Ten PLAYBACK_STATUS broadcasts are consumed with the clock held still; tick keeps the
        // last one, whose position should match what was saved.
        for (int i = 0; i < 10; i++) {
            tick = playerInfo(await("PLAYBACK_STATUS", 0));
        }
        // Clearing the session's entity cache makes the load read the row the service wrote, not a
        // cached object.
        session.clear();
        Playback playback = session.getMediaDao().load(35L).getPlayback();
        // Sync status 2 is the value that marks a playback as changed for the next upload, as the
        // sync tests also use.
        assertEquals(2, (int) playback.getSyncStatus());
        // Stored in seconds: a tick at 1500 ms must give a current time of 1.5, within 0.001.
        assertEquals(tick.positionMillis / 1000.0, playback.getCurrentTime(), 0.001);

        send(new Intent(P + "PLAY_NEXT"));
        // The second item of the playlist, media 36, plays at queue index 1.
        assertEquals(36, mediaInfo(await("PLAY", 0)).mediaId);
        assertEquals(1, service.queueIndex);

        // a stop lets the device sleep again
        send(new Intent(P + "STOP"));
        await("STOP", 0);
        // Both locks are released once playback stops.
        assertFalse(service.wakeLock.isHeld());
        assertFalse(service.wifiLock.isHeld());
    }

    @Test
    public void mediaThatCannotBeReadBroadcastsError() throws Exception {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        MediaInfo missing = new MediaInfo();
        missing.title = "missing";
        // A file the local server does not have, so the player fails while reading it.
        missing.uri = "http://127.0.0.1:8765/media-files/missing.wav";
        ArrayList<MediaInfo> playlist = new ArrayList<>();
        playlist.add(missing);
        send(new Intent(P + "PLAY").putParcelableArrayListExtra(P + "PLAYLIST", playlist));
        // A 50 ms clock step lets the player reach the failure; the reason arrives as a
        // serializable extra.
        assertEquals(MediaPlayerService.ErrorReason.PLAYBACK, await("ERROR", 50).getSerializableExtra("ERROR_REASON"));
        // After the error the service has marked itself stopped.
        assertTrue(service.stopped);
    }

    @Test
    public void aNewPlaylistWhileTheFirstBuffersReplacesIt() throws Exception {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        send(play(1));
        // The first PLAY broadcast for the streamed item still reports buffering.
        assertTrue(playerInfo(await("PLAY", 0)).isBuffering);
        send(play(2));
        // The INIT that follows the second PLAY carries media 2, so the second playlist replaced
        // the first.
        assertEquals(2, mediaInfo(await("INIT", 0)).mediaId);
    }

    @Test
    public void destroyWhilePlayingStopsThePlayerAndReleasesTheLocks() throws Exception {
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        send(play(1));
        await("PLAY", 0);
        // Kept in a local because teardown takes a null handlerThread to mean the service was
        // already destroyed.
        HandlerThread worker = service.handlerThread;
        service.onDestroy();
        // Waits up to five seconds for the worker thread to end, so the STOP broadcast and the
        // lock release have happened.
        worker.join(5000);
        await("STOP", 0);
        assertFalse(service.wakeLock.isHeld());
    }

    @Test
    public void detailsAfterAnInitWithoutPlayerInfoOpenNothing() throws Exception {
        SampleAccount.addAndSync(context);
        service = Robolectric.buildService(MediaPlayerService.class).create().get();
        EpisodeActivity activity = Robolectric.buildActivity(EpisodeActivity.class,
                new Intent(context, EpisodeActivity.class).putExtra("episode_id", 13L)).create().start().resume().get();
        // Sent straight through LocalBroadcastManager, not by the service, with an empty MediaInfo
        // and no PLAYER_INFO extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(P + "INIT").putExtra(P + "MEDIA_INFO", new MediaInfo()));
        // Idling the main looper delivers the broadcast to the activity.
        shadowOf(Looper.getMainLooper()).idle();
        // The INIT alone expands the player panel.
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, activity.panel.getPanelState());

        ((Toolbar) activity.findViewById(R.id.media_player_app_bar)).getMenu().performIdentifierAction(R.id.action_details, 0);
        // With no real media behind the INIT, the details action starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** PLAY with a playlist of one streamed item. */
    private static Intent play(long mediaId) throws Exception {
        // Starts the local server that serves the tone file the playlist streams.
        StubServer.start();
        MediaInfo info = new MediaInfo();
        info.mediaId = mediaId;
        info.uri = StubServer.URL + "media-files/tone.wav";
        ArrayList<MediaInfo> playlist = new ArrayList<>();
        playlist.add(info);
        return new Intent(P + "PLAY").putParcelableArrayListExtra(P + "PLAYLIST", playlist);
    }

    /** Waits until the service's worker thread has handled what was sent. */
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs messages in order, so the latch counts down only after everything
        // posted before it; the wait lasts at most five seconds.
        service.handler.post(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Live threads of the executors' default thread factory, the progress ticker's among them. */
    private static long poolThreads() {
        // Executors' default thread factory names its threads "pool-N-thread-M", so this prefix
        // counts those threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly on the test thread, without the platform's start queue.
        service.onStartCommand(intent, 0, ++startId);
    }

    /**
     * Runs the host (main looper, started services) until the next broadcast of the action. The
     * player only moves when the clock does; under Robolectric it plays a file almost at once.
     */
    private Intent await(String action, int clockStepMillis) throws Exception {
        // Up to 300 rounds of a 20 ms real sleep plus one clock step; with a 10 ms step the clock
        // moves at most 3 s before the AssertionError.
        for (int i = 0; i < 300; i++) {
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(P + action)) {
                    // Clears everything up to and including the match, so a later await for the
                    // same action only sees newer broadcasts.
                    broadcasts.subList(0, broadcasts.indexOf(intent) + 1).clear();
                    return intent;
                }
            }
            Intent started;
            // Drains all recorded service starts; only those addressed to MediaPlayerService are
            // forwarded, and the rest are dropped.
            while ((started = shadowOf(context).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(MediaPlayerService.class.getName())) {
                    send(started);
                }
            }
            // The sleep gives the worker thread real time; idleFor then runs the main looper tasks
            // due within the step, which also delivers queued local broadcasts.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
        }
        throw new AssertionError("no " + action);
    }

    private static MediaInfo mediaInfo(Intent intent) {
        // Null when the broadcast carries no MEDIA_INFO extra.
        return intent.getParcelableExtra(P + "MEDIA_INFO");
    }

    private static PlayerInfo playerInfo(Intent intent) {
        return intent.getParcelableExtra(P + "PLAYER_INFO");
    }
}
