/*
 * Background service that drives episode media downloads through the Android DownloadManager. Each
 * start intent goes from onStartCommand to a CommandHandler on a worker HandlerThread, which
 * dispatches by action and mostly posts tasks to the main thread; file work and enqueueing run on
 * the worker. A single scheduler thread runs a once-a-second progress refresh while downloads are
 * active, and a 30-second idle stop otherwise. DownloadManager completion broadcasts move the temp
 * file into place, and updateNotifications rebuilds the per-episode notifications and sends a
 * local PROGRESS broadcast.
 */
package com.lansano.kos.download;

import static java.util.Collections.singletonList;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.download.DownloadEpisodeTask;
import app.download.DownloadInfo;
import app.download.DownloadMediaTask;
import app.download.DownloadNotifier;
import app.download.EpisodeStorage;
import app.download.QueueAllMediaTask;
import app.download.QueueEpisodeTask;
import app.download.ScanAllDownloadsTask;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.AccountDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.EpisodeDao;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.ui.EpisodeActivity;
import com.lansano.rap.pc.app.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final int DEFAULT_FLAGS = 0;
    /**
     * Id of the most recent start request, set by CommandHandler before each command. The idle
     * stop passes it to stopSelfResult, which does nothing if a newer start has reached
     * onStartCommand since, so a late start keeps the service alive.
     */
    public int startId;
    public SharedPreferences preferences;
    public EpisodeStorage fileStore;
    public DownloadManager downloadManager;
    /**
     * Handle for the fixed-rate progress refresh; null or done means no refresh is running, which
     * startPeriodicScan and scheduleStopIfIdle both test before acting.
     */
    public ScheduledFuture periodicScanFuture;
    /**
     * Pending 30-second stop. It is cancelled by each command with a non-null intent and replaced
     * by each scheduleStopIfIdle call.
     */
    public ScheduledFuture stopServiceFuture;
    /**
     * Also serves as the Context for notification builders, and holds per-episode caches of time,
     * state and content intent, which are cleared together when an episode's notification is
     * cancelled.
     */
    public DownloadNotifier notifier;
    // One timer thread serves the periodic scan and the idle stop; it ends when the service does.
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs CommandHandler on its own HandlerThread. Tasks posted here run one at a time in posting
     * order, which the cleanup and scan tasks rely on so that their finish step runs after their
     * removal tasks.
     */
    public Handler workerHandler;
    public Handler mainHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(this.getMainLooper());
        downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        notifier = new DownloadNotifier(this);
        fileStore = EpisodeStorage.getInstance(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Lets a change to download_cell requeue all media (see onSharedPreferenceChanged);
        // onDestroy unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // The receiver runs on the main thread; onDestroy unregisters it.
        registerReceiver(downloadCompleteReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        HandlerThread thread = new HandlerThread("DownloadService:Worker");
        thread.start();
        Looper looper = thread.getLooper();
        // Commands are handled off the main thread on this looper, which onDestroy quits.
        workerHandler = new CommandHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Forwards each start to the worker thread, with startId carried in arg1 so the handler
        // can record it. START_STICKY has the system restart the service after it is killed and
        // deliver a null intent, which the handler ignores.
        Message message = workerHandler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        workerHandler.sendMessage(message);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop update timers.
        if (periodicScanFuture != null) {
            periodicScanFuture.cancel(false);
            periodicScanFuture = null;
        }
        // shutdownNow also drops a pending idle stop and interrupts a running refresh, so the
        // timer thread does not outlive the service.
        scheduler.shutdownNow();
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(downloadCompleteReceiver);
        // Ends the worker thread; messages still queued on it are dropped.
        workerHandler.getLooper().quit();
    }

    // Periodically query DownloadManager so that progress bars can be updated.
    public final void startPeriodicScan() {
        // Starts at most one scan schedule: a new one is made only if none exists or the last one
        // ended.
        if (periodicScanFuture == null || periodicScanFuture.isDone()) {
            // The first run is immediate, then one runs every 1000 ms. Each tick only posts a
            // notification refresh to the main thread.
            periodicScanFuture = scheduler.scheduleAtFixedRate(periodicScanner,
                    0,
                    1000,
                    TimeUnit.MILLISECONDS);
        }
    }

    // Stops the service after 30 seconds unless a periodic scan is running.
    public final void scheduleStopIfIdle() {
        // While a refresh is scheduled the service is never stopped. The refresh is cancelled only
        // once DownloadManager reports no paused, pending or running download, and that code then
        // calls this method again.
        if (periodicScanFuture == null || periodicScanFuture.isDone()) {
            // Replacing the old stop keeps at most one pending, so the 30 seconds restart from the
            // latest call.
            if (stopServiceFuture != null) {
                stopServiceFuture.cancel(false);
                stopServiceFuture = null;
            }
            stopServiceFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    // The stop is posted to the worker so that it is ordered after any command
                    // already queued there.
                    workerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            stopSelfResult(startId);
                        }
                    });
                }
            }, 30000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the scheduler thread and posts the work to the main thread. The empty set is filled
     * by buildDownloadInfos with the episode of each media that has a DownloadManager entry, so
     * all tracked downloads are refreshed.
     */
    public final Runnable periodicScanner = new Runnable() {
        @Override
        public void run() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateNotifications(new HashSet<Episode>());
                }
            });
        }
    };

    public final BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Media completedMedia = findMediaByDownloadId(DownloadService.this, completedId);
                // A completion id that matches no media skips straight to the idle check below.
                if (completedMedia != null) {


                    // A failed download is only tracked; it keeps its DownloadManager entry, so the
                    // episode shows it as failed.
                    if (queryDownloadStatus(DownloadService.this, completedId) == DownloadManager.STATUS_FAILED) {
                        AnalyticsTracker.getInstance(DownloadService.this).trackEvent(
                                "Download Service",
                                "Download Error",
                                AnalyticsTracker.formatMedia(completedMedia),
                                0);
                    } else {
                        // completeDownload moves the temp file into place and sets the media's id,
                        // status, reason and bytes in memory; update() is then called on the media
                        // to store them.
                        completeDownload(completedMedia);
                        completedMedia.update();
                    }

                    Episode episode = completedMedia.getChapter().getEpisode();
                    // The episode is refreshed after both success and failure, so its notification
                    // reflects the new state.
                    updateNotifications(new HashSet<>(singletonList(episode)));
                }

                // If there are no downloads running, stop the service to
                // free up some memory.
                DownloadManager.Query query = new DownloadManager.Query();
                // The status constants are bit flags, so OR-ing them matches a download in any of
                // the three states.
                query.setFilterByStatus(DownloadManager.STATUS_PAUSED
                        | DownloadManager.STATUS_PENDING
                        | DownloadManager.STATUS_RUNNING);
                Cursor cursor = downloadManager.query(query);
                // With nothing left in progress, the refresh is cancelled first, because
                // scheduleStopIfIdle does nothing while a refresh is still scheduled.
                if (cursor.getCount() == 0) {
                    if (periodicScanFuture != null) {
                        periodicScanFuture.cancel(false);
                        periodicScanFuture = null;
                    }
                    scheduleStopIfIdle();
                }
                cursor.close();
            }
        }
    };

    /****************************************
     * Start and stop download actions.
     ****************************************/

    public final class CommandHandler extends Handler {
        public CommandHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // Recorded before the null check, so even a sticky restart with no intent updates the
            // id used by the idle stop.
            startId = message.arg1;
            Intent intent = (Intent) message.obj;
            // A null intent, as delivered on a START_STICKY restart, is ignored without touching
            // the idle timer.
            if (intent == null) {
                return;
            }

            // Stop idle timer.
            if (stopServiceFuture != null) {
                stopServiceFuture.cancel(false);
                stopServiceFuture = null;
            }

            String action = intent.getAction();
            switch (action) {
                case "com.lansano.kos.download.START":
                    // Queue specific episode
                    Long episodeId = intent.getLongExtra("EPISODE_ID", 0);
                    if (episodeId > 0) {
                        mainHandler.post(new QueueEpisodeTask(DownloadService.this, episodeId));
                    }
                    break;

                case "com.lansano.kos.download.SCAN":
                    // Queue specific media
                    Long mediaId = intent.getLongExtra("MEDIA_ID", 0);
                    // SCAN picks the narrowest target it is given: a media id wins over an episode
                    // id, and with neither, every download is scanned. For example, MEDIA_ID 7
                    // with EPISODE_ID 3 queues only the media task.
                    if (mediaId > 0) {
                        mainHandler.post(new DownloadMediaTask(DownloadService.this, mediaId));
                        return;
                    }
                    Long scanEpisodeId = intent.getLongExtra("EPISODE_ID", 0);
                    if (scanEpisodeId > 0) {
                        mainHandler.post(new DownloadEpisodeTask(DownloadService.this, scanEpisodeId));
                        return;
                    }
                    // Scan all downloads.
                    mainHandler.post(new ScanAllDownloadsTask(DownloadService.this));
                    break;

                case "com.lansano.kos.download.RELOAD_QUEUE":
                    // Reload the download queue.
                    mainHandler.post(new QueueAllMediaTask(DownloadService.this));
                    break;

                // CANCEL and DELETE are handled alike; cancelDownloads reads EPISODE_ID to choose
                // one episode or all.
                case "com.lansano.kos.download.CANCEL":
                case "com.lansano.kos.download.DELETE":
                    cancelDownloads(intent);
                    break;

                case "com.lansano.kos.download.CLEAN_UP":
                    // Removes DownloadManager entries that no media row references. The ids still
                    // held by media form the keep set, and every other id in DownloadManager is
                    // removed in one call. For example, entries 4, 5 and 9 with only 5 held by
                    // media remove 4 and 9.
                    DataProvider dataProvider = DataProvider.get(getApplicationContext());
                    DaoSession daoSession = dataProvider.getDaoSession();
                    List<Media> media = daoSession.getMediaDao().queryBuilder().where(MediaDao.Properties.DownloadId.isNotNull()).list();
                    Set<Long> validDownloadIds = new HashSet<>(media.size());
                    for (Media existingMedia : media) {
                        validDownloadIds.add(existingMedia.getDownloadId());
                    }

                    List<Long> orphanedDownloadIds = new ArrayList<>();
                    Cursor cursor = queryAllDownloads();
                    int downloadIdColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                    while (cursor.moveToNext()) {
                        Long downloadId = cursor.getLong(downloadIdColumn);
                        if (!validDownloadIds.contains(downloadId)) {
                            orphanedDownloadIds.add(downloadId);
                        }
                    }
                    cursor.close();

                    // DownloadManager.remove takes a long array, so the boxed ids are unboxed one
                    // by one.
                    long[] downloadIds = new long[orphanedDownloadIds.size()];
                    int index = 0;
                    for (Long downloadId : orphanedDownloadIds) {
                        downloadIds[index++] = downloadId;
                    }

                    // Skipped when there are no orphans, so remove is only called with at least
                    // one id.
                    if (downloadIds.length > 0) {
                        downloadManager.remove(downloadIds);
                    }
                    scheduleStopIfIdle();
                    break;

            }
        }
    }

    /**
     * Posts the removal to the main thread, then records the cancel in analytics on the calling
     * worker thread. An EPISODE_ID that is 0 or absent means every download.
     */
    public final void cancelDownloads(Intent intent) {
        Long episodeId = intent.getLongExtra("EPISODE_ID", 0);
        if (episodeId == 0) {
            // Delete all downloads.
            mainHandler.post(new ScanDownloadsTask(DownloadService.this));
        } else {
            // Delete downloads for a specific episode.
            mainHandler.post(new EpisodeCleanupTask(DownloadService.this, episodeId));
        }
        String trackMessage = "All Downloads";
        if (episodeId != 0) {
            // Load the episode so that we can track it on analytics.
            Episode canceledEpisode = loadEpisode(episodeId);
            trackMessage = canceledEpisode.getTitle();
        }
        AnalyticsTracker.getInstance(this).trackEvent("Download Service",
                "Download Cancelled",
                trackMessage,
                0);
    }

    /****************************************
     * Download status change helper methods.
     ****************************************/

    // Called to notify the UI that the state of a download has changed.
    public final void broadcastEpisodeAction(String action, Episode episode) {
        // buildDownloadInfos adds the episode of each media with a DownloadManager entry to this
        // set, so the broadcast can carry info for more than this one episode.
        Set<Episode> episodes = new HashSet(1);
        episodes.add(episode);
        ArrayList<DownloadInfo> downloadInfos = buildDownloadInfos(episodes);

        Intent intent = new Intent(action);
        intent.putParcelableArrayListExtra("DOWNLOAD_INFO", downloadInfos);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Called to update our notification bars, and to update all listening
    // activities with new download progress.
    public final void updateNotifications(Set<Episode> episodes) {
        // Refresh episode status.
        Account account = getAccount();
        // Without an account, no status is refreshed and buildDownloadInfos returns an empty list,
        // so every notification is left as it is and an empty PROGRESS broadcast is sent.
        if (account != null) {
            for (Episode episode : episodes) {
                episode.updateDownloadStatus(account);
                episode.updateTotalDownloadedBytes(account);
            }
        }

        // Refresh the notifications and send broadcast.
        ArrayList<DownloadInfo> downloadInfos = buildDownloadInfos(episodes);
        for (DownloadInfo info : downloadInfos) {
            Episode.DownloadStatus status = info.status;
            String tag = notifier.getNotificationTag(info);
            // A null or STOPPED status falls through to the cancel branch below, which drops the
            // notification and its cached time, state and intent.
            if (status != null && status != Episode.DownloadStatus.STOPPED) {
                NotificationCompat.Builder builder;
                // Android O and later post on the download channel; earlier releases have no
                // channels and take low priority instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(notifier, "download");
                } else {
                    builder = new NotificationCompat.Builder(notifier, (String) null);
                    builder.setPriority(NotificationCompat.PRIORITY_LOW);
                }
                builder.setColor(ContextCompat.getColor(notifier, R.color.accent));
                long episodeId = info.episodeId;
                long when;
                // The first-seen time is cached per episode, so the timestamp and sort order stay
                // fixed across the once-a-second refreshes.
                if (notifier.notificationTimes.containsKey(episodeId)) {
                    when = notifier.notificationTimes.get(episodeId);
                } else {
                    when = System.currentTimeMillis();
                    notifier.notificationTimes.put(episodeId, when);
                }
                builder.setWhen(when);
                if (status == Episode.DownloadStatus.COMPLETED) {
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
                } else {
                    builder.setSmallIcon(android.R.drawable.stat_sys_download);
                    long totalBytes = info.totalSize;
                    // With an expired subscription, the bar and percentage are measured against
                    // freeSize rather than totalSize.
                    if (info.subscriptionExpired) {
                        totalBytes = info.freeSize;
                    }
                    builder.setOngoing(true);
                    // The bar is determinate only when bytes have arrived and the download is not
                    // paused; otherwise it is indeterminate. Multiplying before dividing keeps the
                    // value: 30,000,000 * 100 / 120,000,000 gives 25, while dividing first would
                    // give 0.
                    if (info.downloadedBytes > 0 && status != Episode.DownloadStatus.PAUSED) {
                        int progress = (int) (info.downloadedBytes * 100 / totalBytes);
                        builder.setProgress(100, progress, false);
                    } else {
                        builder.setProgress(100, 0, true);
                    }
                    // Percent text in the default locale; for example, 0.25 is shown as 25%.
                    builder.setContentInfo(NumberFormat.getPercentInstance()
                            .format((double) info.downloadedBytes / totalBytes));
                }
                // One PendingIntent is built per episode and reused. The per-episode data URI
                // makes each intent distinct to the system, so FLAG_UPDATE_CURRENT does not
                // overwrite another episode's extras. TaskStackBuilder adds EpisodeActivity's
                // parent stack for back navigation.
                if (!notifier.contentIntents.containsKey(episodeId)) {
                    Intent intent = new Intent(notifier, EpisodeActivity.class);
                    intent.setData(Uri.parse(String.format(Locale.US, "download-notification://%d", episodeId)));
                    intent.putExtra("episode_id", episodeId);
                    PendingIntent contentIntent = TaskStackBuilder.create(notifier)
                            .addParentStack(EpisodeActivity.class)
                            .addNextIntent(intent)
                            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                    notifier.contentIntents.put(episodeId, contentIntent);
                }
                builder.setContentIntent(notifier.contentIntents.get(episodeId));
                // A paused download shows the waiting title, a completed one the downloaded title.
                builder.setContentTitle(notifier.getString(status != Episode.DownloadStatus.PAUSED
                        ? status != Episode.DownloadStatus.COMPLETED ? R.string.download_notification_downloading
                        : R.string.download_notification_downloaded : R.string.download_notification_waiting));
                builder.setContentText(info.title);
                Notification notification = builder.build();
                // The tag from the notifier together with the fixed id 2 identifies the
                // notification; notify with the same pair replaces it in place, and cancel below
                // removes it.
                notifier.notificationManager.notify(tag, 2, notification);
                continue;
            }
            long cancelEpisodeId = info.episodeId;
            notifier.notificationManager.cancel(tag, 2);
            notifier.episodeStates.remove(cancelEpisodeId);
            notifier.notificationTimes.remove(cancelEpisodeId);
            notifier.contentIntents.remove(cancelEpisodeId);
        }

        // Listeners receive the whole list on each refresh, including entries whose notification
        // was just cancelled.
        Intent intent = new Intent("com.lansano.kos.download.PROGRESS");
        intent.putParcelableArrayListExtra("DOWNLOAD_INFO", downloadInfos);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads every DownloadManager entry once into maps keyed by id. It copies bytes, status and
     * reason onto the matching media in memory without storing them, and adds each such media's
     * episode to the caller's set, which it modifies. It returns one DownloadInfo per episode in
     * the set, or an empty list when no account exists.
     */
    public final ArrayList<DownloadInfo> buildDownloadInfos(Set<Episode> episodes) {
        ArrayList<DownloadInfo> result = new ArrayList<>();

        // Index download provider values by downloadId.
        final Cursor cursor = queryAllDownloads();
        List<Long> downloadIds = new ArrayList<>(cursor.getCount());
        Map<Long, Long> downloadedBytes = new HashMap<>(cursor.getCount());
        Map<Long, Integer> downloadStatus = new HashMap<>(cursor.getCount());
        Map<Long, Integer> downloadReason = new HashMap<>(cursor.getCount());
        int downloadIdCol = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int downloadedCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
        while (cursor.moveToNext()) {
            long downloadId = cursor.getLong(downloadIdCol);
            downloadIds.add(downloadId);
            downloadedBytes.put(downloadId, cursor.getLong(downloadedCol));
            downloadStatus.put(downloadId, cursor.getInt(statusCol));
            downloadReason.put(downloadId, cursor.getInt(reasonCol));
        }
        cursor.close();

        // Update media objects in memory with download information.
        DataProvider dataProvider = DataProvider.get(getApplicationContext());
        DaoSession daoSession = dataProvider.getDaoSession();
        // The in() clause selects only media whose id still has a DownloadManager entry.
        List<Media> media = daoSession.getMediaDao().queryBuilder()
                .where(MediaDao.Properties.DownloadId.in(downloadIds.toArray()))
                .list();

        for (Media m : media) {
            Long mediaDownloadId = m.getDownloadId();
            Long currentDownloadedBytes = downloadedBytes.get(mediaDownloadId);
            Integer currentDownloadStatus = downloadStatus.get(mediaDownloadId);
            Integer currentDownloadReason = downloadReason.get(mediaDownloadId);

            m.setDownloadedBytes(currentDownloadedBytes);
            m.setDownloadStatus(currentDownloadStatus);
            m.setDownloadReason(currentDownloadReason);
            episodes.add(m.getChapter().getEpisode());
        }


        Account account = getAccount();
        if (account != null) {
            for (Episode episode : episodes) {
                DownloadInfo info = new DownloadInfo(account, episode);
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Returns the first media whose download id equals downloadId, or null when none does; any
     * further matches are ignored.
     */
    public static Media findMediaByDownloadId(DownloadService service, long downloadId) {
        Media found = null;
        DataProvider dataProvider = DataProvider.get(service.getApplicationContext());
        DaoSession daoSession = dataProvider.getDaoSession();
        MediaDao mediaDao = daoSession.getMediaDao();
        List<Media> mediaList = mediaDao.queryBuilder().where(MediaDao.Properties.DownloadId.eq(downloadId)).list();
        if (mediaList.size() > 0) {
            final Media downloadIdMedia = mediaList.get(0);
            Long currentDownloadId = downloadIdMedia.getDownloadId();
            if (currentDownloadId != null) {
                if (currentDownloadId.equals(downloadId)) {
                    found = downloadIdMedia;
                }
            }
        }
        return found;
    }

    /**
     * Returns the first stored account, or null when none exists; callers skip status work on
     * null.
     */
    public final Account getAccount() {
        DataProvider dataProvider = DataProvider.get(getApplicationContext());
        AccountDao accountDao = dataProvider.getDaoSession().getAccountDao();
        List<Account> accountList = accountDao.loadAll();

        return accountList.size() > 0 ? accountList.get(0) : null;
    }

    /**
     * A query with no filter lists every download this app has in DownloadManager; callers must
     * close the cursor.
     */
    public final Cursor queryAllDownloads() {
        DownloadManager.Query query = new DownloadManager.Query();
        return downloadManager.query(query);
    }

    public static int queryDownloadStatus(DownloadService service, Long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = service.downloadManager.query(query);
        // An id unknown to DownloadManager is treated as failed.
        int status = DownloadManager.STATUS_FAILED;
        if (cursor.moveToFirst()) {
            int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            status = cursor.getInt(statusCol);
        }
        cursor.close();
        return status;
    }

    /**
     * Reconciles the given media with the files on disk and with DownloadManager in one database
     * transaction. Complete files clear their download id, wrong-sized files are deleted and
     * finished media re-enqueued, and the remaining ids take bytes, status and reason from
     * DownloadManager. It starts the progress refresh if any download is still in progress, then
     * refreshes the episodes whose ids were cleared.
     */
    public static void syncMediaStatus(DownloadService service,
                                       List<Media> media) {
        List<Long> downloadIds = new ArrayList<>();
        Map<Long, Media> mediaByDownloadId = new HashMap<>();
        Set<Episode> updatedEpisodes = new HashSet<>();

        DataProvider dataProvider = DataProvider.get(service);
        DaoSession daoSession = dataProvider.getDaoSession();
        MediaDao mediaDao = daoSession.getMediaDao();

        boolean downloading = false;
        // All media rows are written inside one transaction; endTransaction in the finally block
        // rolls it back if anything throws before setTransactionSuccessful.
        daoSession.getDatabase().beginTransaction();

        try {
            for (Media m : media) {
                // Ids are collected before the file check, so media skipped by the continue below
                // are still queried from DownloadManager.
                if (m.getDownloadId() != null) {
                    downloadIds.add(m.getDownloadId());
                    mediaByDownloadId.put(m.getDownloadId(), m);
                }
                // Check if the download is already complete.
                File mediaFile = service.getFinalFile(m.getChapter().getEpisode(), m);
                if (mediaFile.exists()) {
                    // Only an exact size match counts as complete: a 5,242,880-byte file against a
                    // filesize of 5242880 passes. Any other size, smaller or larger, is treated as
                    // a partial file.
                    if (mediaFile.length() == m.getFilesize()) {
                        // The file is already downloaded.
                        m.setDownloadStatus(DownloadManager.STATUS_SUCCESSFUL);
                        m.setDownloadReason(null);
                        if (m.getDownloadId() != null) {
                            service.downloadManager.remove(m.getDownloadId());
                            m.setDownloadId(null);
                            updatedEpisodes.add(m.getChapter().getEpisode());
                        }
                    }
                    else {
                        // Delete it
                        boolean deleted = mediaFile.delete();
                        if (!deleted) {
                            Log.e("Download Service", "Failed to remove partially completed download file " + mediaFile.toString());
                        }
                        // A media marked complete whose file has the wrong size is re-enqueued;
                        // other media only lose the partial file.
                        if (m.getIsDownloadComplete()) {
                            service.enqueueDownload(m.getChapter().getEpisode(), m);
                            AnalyticsTracker.getInstance(service).trackEvent(
                                    "Download Service",
                                    "Download Re-queued Due to Error",
                                    AnalyticsTracker.formatMedia(m),
                                    0);
                        }
                        continue;
                    }
                }
            }

            if (downloadIds.size() > 0) {
                long[] ids = new long[downloadIds.size()];
                int index = 0;
                for (Long downloadId : downloadIds) {
                    ids[index++] = downloadId;
                }

                // One query is filtered by all collected ids; ids that DownloadManager no longer
                // knows return no row.
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(ids);
                Cursor cursor = service.downloadManager.query(query);
                int downloadIdCol = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                int downloadedCol = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int statusCol = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonCol = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                while (cursor.moveToNext()) {
                    long downloadId = cursor.getInt(downloadIdCol);
                    long currentDownloadedBytes = cursor.getInt(downloadedCol);
                    int currentDownloadStatus = cursor.getInt(statusCol);
                    int currentDownloadReason = cursor.getInt(reasonCol);
                    Media m = mediaByDownloadId.get(downloadId);

                    // Any in-progress entry makes the method start the progress refresh at the
                    // end.
                    if (currentDownloadStatus == DownloadManager.STATUS_PAUSED
                            || currentDownloadStatus == DownloadManager.STATUS_PENDING
                            || currentDownloadStatus == DownloadManager.STATUS_RUNNING) {
                        downloading = true;
                    }

                    // completeDownload clears the download id once the file is moved into place,
                    // but the fields set just below are applied afterwards and overwrite its
                    // status, reason and bytes.
                    if (currentDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        service.completeDownload(m);
                    }

                    m.setDownloadedBytes(currentDownloadedBytes);
                    m.setDownloadReason(currentDownloadReason);
                    m.setDownloadStatus(currentDownloadStatus);
                }
                cursor.close();
            }

            // Every given media is written, whether it changed or not.
            for (Media m : media) {
                mediaDao.update(m);
            }
            daoSession.getDatabase().setTransactionSuccessful();
        } finally {
            daoSession.getDatabase().endTransaction();
        }

        if (downloading) {
            service.startPeriodicScan();
        }

        // Only episodes whose download id was cleared above are passed; buildDownloadInfos adds
        // the other tracked ones.
        service.updateNotifications(updatedEpisodes);
    }

    public final void enqueueDownload(Episode episode, Media media) {
        // The request is built on the calling thread. Directory setup, deleting the old file and
        // the enqueue run on the worker thread, and the returned id is stored on the media back on
        // the main thread.
        final File tempFile = getTempFile(episode, media);
        final Uri tempUri = Uri.parse(tempFile.toURI().toString());

        final DownloadManager.Request request = buildRequest(
                Uri.parse(media.getUri()),
                tempUri,
                media.getTitle());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failed mkdirs is only logged; the enqueue still happens.
                if (!tempFile.getParentFile().exists()) {
                    boolean created = tempFile.getParentFile().mkdirs();
                    if (!created) {
                        Log.e("Download Service", "Failed to create directory structure to save completed downloads.");
                    }
                }

                // Clear any existing files.
                if (tempFile.exists()) {
                    boolean removed = tempFile.delete();
                    if (!removed) {
                        Log.e("Download Service", "Failed to remove existing file " + tempFile.toString() + " before download starts.");
                    }
                }

                // This id is what the receiver, scans and cleanup use to match DownloadManager
                // rows back to this media.
                final Long downloadId = downloadManager.enqueue(request);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Until this runs the media has no download id, so no lookup by id can
                        // find it.
                        media.setDownloadId(downloadId);
                        media.update();
                    }
                });
            }
        });
    }

    /**
     * Downloads go to the given file URI and are hidden from the system Downloads UI and its
     * notification; this service posts its own. Metered networks are allowed only when the
     * download_cell preference is true, and it defaults to false.
     */
    public final DownloadManager.Request buildRequest(Uri source, Uri destination, String description) {
        DownloadManager.Request request = new DownloadManager.Request(source);
        request.setDestinationUri(destination);
        request.setTitle(description);
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setAllowedOverMetered(preferences.getBoolean("download_cell", false));
        return request;
    }

    public final File getTempFile(Episode episode, Media media) {
        // Temporary path is the store directory, then the episode id, then the media id with
        // .mp3.temp; for example, episode 12 and media 40 give 12/40.mp3.temp. completeDownload
        // renames this file to the final one.
        File mp3Dir = new File(fileStore.directory, String.valueOf(episode.getId()));
        return new File(mp3Dir, media.getId() + ".mp3.temp");
    }

    public final File getFinalFile(Episode episode, Media media) {
        return fileStore.mediaFile(episode.getId(), media.getId());
    }

    public final void completeDownload(Media media) {
        Episode episode = media.getChapter().getEpisode();
        // Requires the media to still have a download id, since it is unboxed here.
        long oldDownloadId = media.getDownloadId();
        File partFile = getTempFile(episode, media);
        File mediaFile = getFinalFile(episode, media);
        // If the rename fails, the media keeps its download id and the DownloadManager entry
        // stays.
        if (!partFile.renameTo(mediaFile)) {
            Log.e("Download Service", "Failed to move temporary file " + partFile.toString()
                    + " to destination file " + mediaFile.toString()
                    + " when download was completed.");
            return;
        }
        // The entry is removed only after the rename, because remove also deletes the file
        // DownloadManager wrote, which now sits at the final path under a new name.
        downloadManager.remove(oldDownloadId);
        media.setDownloadId(null);
        media.setDownloadStatus(DownloadManager.STATUS_SUCCESSFUL);
        media.setDownloadReason(null);
        // The byte count is taken from the moved file.
        media.setDownloadedBytes(mediaFile.length());
        Account account = getAccount();
        if (account != null) {
            episode.updateDownloadStatus(account);
            // COMPLETE is broadcast and tracked only when the whole episode is complete, not for
            // each finished media.
            if (episode.getDownloadStatus(account).equals(Episode.DownloadStatus.COMPLETED)) {
                broadcastEpisodeAction("com.lansano.kos.download.COMPLETE", episode);
                AnalyticsTracker.getInstance(this).trackEvent(
                        "Download Service",
                        "Download Complete",
                        episode.getTitle(),
                        0);
            }
        }
    }

    public final Episode loadEpisode(long id) {
        DataProvider dataProvider = DataProvider.get(getApplicationContext());
        DaoSession daoSession = dataProvider.getDaoSession();
        EpisodeDao episodeDao = daoSession.getEpisodeDao();
        // EpisodeCleanupTask treats a null result as nothing to clean.
        return episodeDao.load(id);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Changing download_cell reloads the whole queue through QueueAllMediaTask, the same task
        // the RELOAD_QUEUE command posts, since buildRequest reads that preference.
        if (key.equals("download_cell")) {
            mainHandler.post(new QueueAllMediaTask(this));
        }
    }

}
