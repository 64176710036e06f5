/*
 * Robolectric tests of DownloadService against a shadowed DownloadManager. Before each test the
 * sample account and its data are stored, the service is created, and a local receiver records the
 * START, PROGRESS, COMPLETE and CANCEL broadcasts. send starts the service, feeds the recorded
 * intent to onStartCommand itself, and then runs the worker and main loopers. The tests play
 * DownloadManager's part by writing files, setting request statuses and sending the completion
 * broadcasts. They then check requests, stored media state, files, broadcast statuses and the
 * notification.
 */
package com.lansano.kos.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download.DownloadInfo;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.ui.EpisodeActivity;

import core.api.ApiClient;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;

import support.SampleAccount;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<DownloadService> controller;
    private DownloadService service;
    private ShadowDownloadManager downloads;
    /**
     * Incremented by every send, so each onStartCommand gets a new start id, 1, 2, 3 and so on.
     */
    private int startId;
    /**
     * Receives every recorded broadcast in arrival order, and lastInfo reads it back from the end.
     */
    private final List<Intent> sent = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // The tests take their account and episodes from the data stored here instead of building
        // their own.
        SampleAccount.addAndSync(context);
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        // The shadow lets the tests list queued requests and set their status and byte counts.
        downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        IntentFilter filter = new IntentFilter();
        // SCAN and CLEAN_UP are not in the filter, so intents with those actions are never
        // recorded.
        for (String action : new String[] {"START", "PROGRESS", "COMPLETE", "CANCEL"}) {
            filter.addAction("com.lansano.kos.download." + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    @After
    public void stop() throws Exception {
        // The service is destroyed before the database is reset.
        controller.destroy();
        TestDatabase.reset(context);
    }

    /** Starts the service as the app does and lets its worker and the main thread run. */
    private void send(String action, long episodeId) {
        context.startService(new Intent(context, DownloadService.class).setAction("com.lansano.kos.download." + action)
                .putExtra("EPISODE_ID", episodeId));
        // Under Robolectric, startService only records the intent, so the test fetches it and
        // delivers it to onStartCommand by hand.
        service.onStartCommand(shadowOf(context).getNextStartedService(), 0, ++startId);
        idle();
    }

    private void idle() {
        // Four rounds of idling first the worker, then the main looper let messages that one posts
        // to the other run, up to four hand-offs deep.
        for (int i = 0; i < 4; i++) {
            shadowOf(service.workerHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private DaoSession session() {
        return DataProvider.get(context).getDaoSession();
    }

    /** The first episode whose media for the account are part free and part paid. */
    private Episode mixedEpisode(Account account) {
        for (Episode episode : session().getEpisodeDao().loadAll()) {
            int free = 0;
            // Example: an episode with three filtered media, one of them free, gives free = 1.
            // That is above 0 and below 3, so it is chosen; all-free or all-paid episodes are
            // skipped.
            for (Media media : episode.getFilteredMedia(account)) {
                free += ApiClient.isFreeMedia(media) ? 1 : 0;
            }
            if (free > 0 && free < episode.getFilteredMedia(account).size()) {
                return episode;
            }
        }
        throw new AssertionError("no episode with free and paid media");
    }

    private DownloadInfo lastInfo(String action) {
        DownloadInfo info = null;
        // The last intent with the action wins, and only the first info of its list is read. An
        // empty list yields null even if an earlier intent carried info.
        for (Intent intent : sent) {
            if (("com.lansano.kos.download." + action).equals(intent.getAction())) {
                ArrayList<DownloadInfo> infos = intent.getParcelableArrayListExtra("DOWNLOAD_INFO");
                info = infos.isEmpty() ? null : infos.get(0);
            }
        }
        return info;
    }

    private List<Long> requestIds() {
        List<Long> ids = new ArrayList<>();
        // Ids are probed upward from 0 until as many requests as the shadow holds are found, and
        // only ids below 100 are tried.
        for (long id = 0; ids.size() < downloads.getRequestCount() && id < 100; id++) {
            if (downloads.getRequest(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    @Test
    public void startQueuesTheFreeMediaThenCompletesRenamesAndCancelDeletes() throws Exception {
        Account account = session().getAccountDao().loadAll().get(0);
        Episode episode = mixedEpisode(account);
        List<Media> free = new ArrayList<>();
        for (Media media : episode.getFilteredMedia(account)) {
            if (ApiClient.isFreeMedia(media)) {
                free.add(media);
            }
        }

        send("START", episode.getId());

        // Only the free media are queued, which shows the sample account's subscription does not
        // unlock paid media.
        assertEquals(free.size(), downloads.getRequestCount());
        assertEquals((long) episode.getId(), lastInfo("START").episodeId);
        List<File> files = new ArrayList<>();
        for (long id : requestIds()) {
            // DownloadManager's part: fetch the file from the stub server into the request's destination.
            DownloadManager.Request request = downloads.getRequest(id);
            Uri destination = shadowOf(request).getDestination();
            // Downloads land under a ".mp3.temp" name until the service handles their completion.
            assertTrue(destination.getPath().endsWith(".mp3.temp"));
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                Files.copy(in, new File(destination.getPath()).toPath());
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // After each file is written and marked successful, the completion broadcast carries
            // the request id, and idle lets the service handle it before the next check.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
            // The final file is the destination without ".temp", and the assertion below shows the
            // temp file is gone, so completion renames rather than copies.
            files.add(new File(destination.getPath().replace(".temp", "")));
            assertFalse(new File(destination.getPath()).exists());
        }
        for (Media media : free) {
            assertTrue(media.getIsDownloadComplete());
            assertTrue(files.contains(service.getFinalFile(episode, media)));
            // The renamed file's size must equal the media's stored filesize, and the copied stub
            // response provides it.
            assertEquals((long) media.getFilesize(), service.getFinalFile(episode, media).length());
        }
        // Every completed request has been removed from the download manager.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(Episode.DownloadStatus.COMPLETED, lastInfo("COMPLETE").status);
        assertEquals(Episode.DownloadStatus.COMPLETED, lastInfo("PROGRESS").status);

        // A scan stores the state; CANCEL removes the files and the stored state.
        send("SCAN", episode.getId());
        send("CANCEL", episode.getId());

        // Clearing the session makes the loads below read what CANCEL stored, not cached entities.
        session().clear();
        for (Media media : free) {
            assertFalse(service.getFinalFile(episode, media).exists());
            assertFalse(session().getMediaDao().load(media.getId()).getIsDownloadComplete());
        }
        assertEquals(Episode.DownloadStatus.STOPPED, lastInfo("CANCEL").status);
    }

    @Test
    public void completionIsSavedAndAFailedDownloadStaysQueued() throws Exception {
        Account account = session().getAccountDao().loadAll().get(0);
        Episode episode = mixedEpisode(account);
        send("START", episode.getId());
        List<Long> ids = requestIds();
        Media done = DownloadService.findMediaByDownloadId(service, ids.get(0));
        // The second request is later marked failed; findMediaByDownloadId maps each request id
        // back to the media it downloads.
        Media failed = DownloadService.findMediaByDownloadId(service, ids.get(1));
        for (long id : ids.subList(0, 2)) {
            // Both requests get a 16-byte file, so the failed one has data in its temp file that
            // must still not be renamed.
            Files.write(new File(shadowOf(downloads.getRequest(id)).getDestination().getPath()).toPath(), new byte[16]);
        }
        shadowOf(downloads.getRequest(ids.get(0))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(downloads.getRequest(ids.get(1))).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : ids.subList(0, 2)) {
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        idle();

        session().clear();
        // The successful media loses its download id and is marked complete.
        assertEquals(null, session().getMediaDao().load(done.getId()).getDownloadId());
        assertTrue(session().getMediaDao().load(done.getId()).getIsDownloadComplete());
        // The failed media keeps its download id and its request, and gets no final file, so it
        // stays queued.
        assertEquals(ids.get(1), session().getMediaDao().load(failed.getId()).getDownloadId());
        assertFalse(session().getMediaDao().load(failed.getId()).getIsDownloadComplete());
        assertFalse(service.getFinalFile(episode, failed).exists());
        assertNotNull(downloads.getRequest(ids.get(1)));
        assertEquals(Episode.DownloadStatus.FAILED, lastInfo("PROGRESS").status);
    }

    @Test
    public void paidAccountQueuesAllItsMedia() {
        Account account = session().getAccountDao().loadAll().get(0);
        // update writes the new type to the database. With a "premium" subscription, every
        // filtered media is queued, paid ones included.
        account.getSubscription().setType("premium");
        account.getSubscription().update();
        Episode episode = mixedEpisode(account);

        send("START", episode.getId());

        assertEquals(episode.getFilteredMedia(account).size(), downloads.getRequestCount());
    }

    @Test
    public void notificationShowsProgressAndOpensTheEpisodeUntilCancel() {
        Account account = session().getAccountDao().loadAll().get(0);
        Episode episode = mixedEpisode(account);
        send("START", episode.getId());
        List<Long> ids = requestIds();
        // A free account's progress is against the size of the free media only.
        long total = episode.getTotalFreeMediaFileSize(account);
        shadowOf(downloads.getRequest(ids.get(0))).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(downloads.getRequest(ids.get(0))).setBytesSoFar(total / 4);

        // Running the scanner directly takes the place of waiting for its periodic run.
        service.periodicScanner.run();
        idle();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the tag "DownloadNotification:" plus the episode id,
        // with id 2.
        Notification notification = shadowOf(manager).getNotification("DownloadNotification:" + episode.getId(), 2);
        assertNotNull(notification);
        assertEquals((int) (total / 4 * 100 / total), notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // Tapping the notification opens EpisodeActivity for the same episode through its
        // "episode_id" extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(EpisodeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals((long) episode.getId(), open.getLongExtra("episode_id", 0));
        File part = new File(shadowOf(downloads.getRequest(ids.get(0))).getDestination().getPath());
        // The directory for partial files already exists while the download is running.
        assertTrue(part.getParentFile().exists());

        send("CANCEL", episode.getId());

        // CANCEL removes the episode's queued requests and its notification.
        assertEquals(0, downloads.getRequestCount());
        assertEquals(null, shadowOf(manager).getNotification("DownloadNotification:" + episode.getId(), 2));
    }

    @Test
    public void cleanUpRemovesRequestsNoMediaRefersTo() {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Enqueued straight through DownloadManager, so no media stores this request's id.
        long orphan = manager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:8765/media-files/tone.wav")));
        Episode episode = mixedEpisode(session().getAccountDao().loadAll().get(0));
        send("START", episode.getId());
        int queued = downloads.getRequestCount();

        send("CLEAN_UP", 0);

        // Only the orphan is removed, and the episode's own requests stay queued.
        assertEquals(queued - 1, downloads.getRequestCount());
        assertEquals(null, downloads.getRequest(orphan));
    }

    @Test
    public void idleStopTimersShareOneThread() {
        // The first CLEAN_UP sets up the service's timer, so the baseline thread count already
        // includes it.
        send("CLEAN_UP", 0);
        long threads = poolThreads();

        send("CLEAN_UP", 0);
        send("CLEAN_UP", 0);

        assertTrue(poolThreads() <= threads); // earlier tests' threads may end meanwhile
    }

    /** Live threads of the executors' default thread factory, the service's timer among them. */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }
}
