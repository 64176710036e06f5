package com.lansano.kos.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;

import app.analytics.AnalyticsTracker;
import app.download.EpisodeStorage;
import app.media.session.AbstractMediaNotification;
import app.media.session.MediaInfo;
import app.media.session.MediaSessionNotification;
import app.media.session.PlayerInfo;
import app.media.session.PlaybackStatusReceiver;

import b.f.b.f_2;

import c.b.a.a.a0;
import c.b.a.a.c1.j0;
import c.b.a.a.c1.s;
import c.b.a.a.c1.y;
import c.b.a.a.e1.h_2;
import c.b.a.a.g1.z;
import c.b.a.a.i0;
import c.b.a.a.k0;
import c.b.a.a.l0;
import c.b.a.a.o;
import c.b.a.a.p;
import c.b.a.a.q;
import c.b.a.a.r0;
import c.b.a.a.s0;
import c.b.a.a.w;
import c.b.a.a.w0.k;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.rap.pc.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A service that plays audio media using ExoPlayer.
 *
 * This class provides a way to control audio playback via a single interface.
 * To send a playback command to the service, use {@link Context#startService(Intent)} with the
 * supplied {@link Intent}. The <code>Intent</code> must be specify the action.
 * <p>
 * Actions:
 * <ul>
 * <li>PLAY (replaces current playlist) - uses ArrayList<MediaInfo>,PLAYLIST,PLAYLIST_INDEX & PLAY_MINI extras</li>
 *
 * <li>PAUSE</li>
 * <li>STOP</li>
 *
 * <li>SEND_INFO - broadcasts current state (either <code>PLAY</code> or <code>STOP</code>)</li>
 *
 * <li>PLAY_NEXT</li>
 * <li>PLAY_PREVIOUS</li>
 *
 * <li>SEEK_TO uses POSITION extra</li>
 * <li>SEEK_WITH_OFFSET (current position +/- offset) - uses POSITION extra</li>
 *
 * <li>TERMINATE stops the notification and the service</li>
 * </ul>
 *
 * Commands are managed and queued by {@link android.os.HandlerThread} using a {@link android.os.Handler}.
 *
 * The current state may be obtained via {@link PlayerInfo} in the broadcast state Intents.
 */
public class MediaPlayerService extends Service
        implements l0.a_2, AudioManager.OnAudioFocusChangeListener {
    // playback intent actions
    public static final IntentFilter playbackFilter = new IntentFilter();
    static {
        playbackFilter.addAction("com.lansano.kos.media.PLAYBACK_STATUS");
    }

    // source of media files
    public EpisodeStorage episodeStorage;

    // ExoPlayer
    public r0 player = null;

    // locks
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;

    // playback progress
    public ScheduledFuture progressTask = null;
    public float playbackSpeed = 1.0f;

    // audio focus
    public boolean hasAudioFocus = false;
    public boolean ducked = false;

    // paused state
    public boolean paused = false;
    public boolean pausedByFocusLoss = false;

    // stopped state
    public boolean stopped = true;
    public boolean buffering = false;

    // current playlist
    public int queueIndex = 0;
    public List<MediaInfo> playlist = null;

    // services & callbacks
    public HandlerThread handlerThread = null;
    public MediaHandler handler;
    public Looper looper;
    public int startId;

    // notification
    public AbstractMediaNotification notification = null;

    // announce the start as mini player
    public boolean startMini = false;

    // receives and relays broadcasted playback updates
    public BroadcastReceiver playbackStatusReceiver;

    public final IntentFilter becomingNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    public BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pause();
            }
        }
    };

    // progress bar ticker
    public final Runnable progressTicker = new Runnable() {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    if (player != null && playlist != null) {
                        broadcastState(new Intent("com.lansano.kos.media.PLAYBACK_STATUS"));
                    }
                }
            });
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        // relay playback status for the first account
        DataProvider dataProvider = DataProvider.get(this);
        List<Account> accounts = dataProvider.getDaoSession().getAccountDao().loadAll();
        if (accounts.size() > 0) {
            PlaybackStatusReceiver receiver = new PlaybackStatusReceiver(accounts.get(0),
                    dataProvider.getDaoSession().getMediaDao(), dataProvider.getDaoSession().getPlaybackDao());
            playbackStatusReceiver = receiver;
            b.m.a.a_2.a(this).b(receiver, playbackFilter);
        }

        // episode storage for downloaded files
        episodeStorage = EpisodeStorage.getInstance(this);

        // start handler thread
        handlerThread = new HandlerThread("MediaPlayerService:WorkerThread");
        handlerThread.start();

        // callbacks
        looper = handlerThread.getLooper();
        handler = new MediaHandler(looper);

        // manage audio to headphones
        registerReceiver(becomingNoisyReceiver, becomingNoisyFilter);
    }

    /* Handles playback commands on the worker thread. */
    public final class MediaHandler extends Handler {
        public MediaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // The latest start id is kept so TERMINATE and forced stops end the service only if no
            // newer start request has arrived.
            startId = message.arg1;

            Intent intent = (Intent) message.obj;
            if (intent != null && intent.getAction() != null) {
                switch (intent.getAction()) {
                    case "com.lansano.kos.media.PLAY":
                        if (intent.hasExtra("com.lansano.kos.media.PLAYLIST")) {
                            ArrayList<MediaInfo> playlist = intent.getParcelableArrayListExtra("com.lansano.kos.media.PLAYLIST");
                            int index = intent.getIntExtra("com.lansano.kos.media.PLAYLIST_INDEX", 0);
                            // A new playlist replaces the current one, so any live or paused
                            // player is torn down first without stopping the service.
                            if (isPlaying() || paused) {
                                stopPlayback(false);
                            }

                            MediaPlayerService.this.playlist = playlist;
                            MediaPlayerService.this.queueIndex = index;
                        }

                        if (intent.hasExtra("com.lansano.kos.media.PLAY_MINI")) {
                            startMini = true;
                        }

                        startPlayback();
                        break;

                    case "com.lansano.kos.media.PAUSE":
                        pause();
                        break;

                    case "com.lansano.kos.media.STOP":
                        stopPlayback(true);
                        break;

                    case "com.lansano.kos.media.SEND_INFO":
                        // announce current state
                        Intent info;
                        if (stopped) {
                            info = new Intent("com.lansano.kos.media.STOP_INFO");
                        } else {
                            info = new Intent("com.lansano.kos.media.PLAY");
                        }

                        broadcastState(info);
                        break;

                    case "com.lansano.kos.media.PLAY_NEXT":
                        // Bounds come from the player's timeline window count; stepping past the
                        // last item stops playback and the service.
                        if (queueIndex + 1 < player.f().o()) {
                            player.n(queueIndex + 1, 0);
                            updateNotification();
                        } else {
                            stopPlayback(true);
                        }
                        break;

                    case "com.lansano.kos.media.PLAY_PREVIOUS":
                        if (queueIndex > 0) {
                            player.n(queueIndex - 1, 0);
                            updateNotification();
                        } else {
                            stopPlayback(true);
                        }
                        break;

                    case "com.lansano.kos.media.SEEK_TO":
                        int seekTo = intent.getIntExtra("POSITION", 0);
                        seekTo(seekTo);
                        break;

                    case "com.lansano.kos.media.SEEK_WITH_OFFSET":
                        // seek relative to the current position
                        long offset = intent.getIntExtra("POSITION", 0);
                        if (player != null) {
                            seekTo(player.i() + offset);
                        }
                        break;

                    case "com.lansano.kos.media.TERMINATE":
                        if (notification != null) {
                            notification.stopNotification();
                        }
                        // Stops the service only when startId is still the most recent start
                        // request.
                        stopSelfResult(startId);
                        break;
                }
            } else {
                Log.e("Media Player Service", "Unexpected null intent received in onHandleIntent");
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // ask the service to terminate itself
        Intent restartService = new Intent(MediaPlayerService.this,
                MediaPlayerService.class);
        restartService.setAction("com.lansano.kos.media.TERMINATE");
        startService(restartService);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop receiving other broadcasts
        unregisterReceiver(becomingNoisyReceiver);
        // playbackStatusReceiver is only assigned when an account exists in onCreate.
        b.m.a.a_2.a(this).d(playbackStatusReceiver);

        // stop the handler
        if (handlerThread != null) {
            if (looper != null) {
                // Quitting the looper drops pending commands still in the queue.
                looper.quit();
            }
            handlerThread.interrupt();
            handlerThread = null;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Every command, including a null sticky-restart intent, is queued to the worker thread;
        // handleMessage logs null intents.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // Sticky: the system may restart the service with a null intent after it is killed.
        return START_STICKY;
    }

    public final void startPlayback() {
        if (playlist == null) {
            // Playback is only started or resumed when audio focus is granted; on refusal nothing
            // changes, stopped stays true and no state is broadcast.
            return;
        }

        // attempt to gain audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null && audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            this.hasAudioFocus = true;
        } else {
            this.hasAudioFocus = false;
        }

        // ensure we have audio focus
        if (this.hasAudioFocus) {
            // Resume path keeps the existing player and playlist; a later PLAY with a new PLAYLIST
            // extra first stops the old player in handleMessage so this branch is not taken for
            // it.
            if (paused && player != null) {
                // resume playback with player intact
                paused = false;
                player.p(true);
            } else if (stopped) {
                // initialise MediaSource(s) into the ExoPlayer

                // construct the player
                // 1. Create a default TrackSelector
                c.b.a.a.e1.a_2.d_2 bandwidthMeter = new c.b.a.a.e1.a_2.d_2();
                c.b.a.a.e1.c_2 trackSelector =
                        new c.b.a.a.e1.c_2(this, bandwidthMeter);

                // 2. Create the player
                r0.b_2 builder = new r0.b_2(this);
                // The builder may be used only once: each setter checks the built flag, and
                // setting it to true before construction makes any later reuse of this builder
                // fail that check.
                f_2.j(!builder.i);
                builder.d = trackSelector;
                f_2.j(!builder.i);
                builder.i = true;
                player = new r0(builder.a, builder.b, builder.d, builder.e, builder.f, builder.g,
                        builder.c_4, builder.h);

                player.s();

                // add event handler
                player.c_4.h.addIfAbsent(new q.a_2(this));

                // user agent with the application name and version
                String application = getResources().getString(R.string.app_name);
                String version = null;
                try {
                    String packageName = getPackageName();
                    version = getPackageManager().getPackageInfo(packageName, 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    version = "?";
                }
                String userAgent = application + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE +
                        ") "+ "ExoPlayerLib/2.11.8";

                c.b.a.a.f1.q dataSourceFactory = new c.b.a.a.f1.q(this, userAgent, null);

                // concatenate all playlist items into one media source
                c.b.a.a.c1.q concatenatingMediaSource = new c.b.a.a.c1.q(new y[0]);

                for (MediaInfo info : playlist) {
                    // prefer local file if available
                    File localFile = episodeStorage.mediaFile(info.episodeId, info.mediaId);
                    // A downloaded file wins over the remote URI; updateLocks uses the same
                    // existence test to decide whether a WiFi lock is needed.
                    String mediaUri = localFile.exists() ? localFile.getPath() : info.uri;

                    c.b.a.a.z0.f_2 extractors = new c.b.a.a.z0.f_2();
                    s mediaSource = new s(Uri.parse(mediaUri), dataSourceFactory, extractors, null, null);

                    // append to the end of the concatenated source
                    synchronized (concatenatingMediaSource) {
                        int size = concatenatingMediaSource.i.size();
                        synchronized (concatenatingMediaSource) {
                            concatenatingMediaSource.v(size, Collections.singletonList(mediaSource), null, null);
                        }
                    }
                }

                // prepare the player with the concatenated source
                player.s();
                // Any source left from an earlier prepare is detached from the player before the
                // new one is attached.
                y previousSource = player.x;
                if (previousSource != null) {
                    previousSource.g(player.m);
                    player.m.P();
                }
                player.x = concatenatingMediaSource;
                concatenatingMediaSource.f(player.d, player.m);
                boolean playWhenReady = player.e();
                player.r(playWhenReady, player.o_2.d(playWhenReady, 2));
                c.b.a.a.y playerImpl = player.c_4;
                i0 playbackInfo = playerImpl.n(true, true, true, 2);
                playerImpl.n = true;
                playerImpl.m++;
                // Hands the new source to the internal playback thread; the counter incremented
                // above counts this pending operation so later state updates can be matched to it.
                playerImpl.f.h.a.obtainMessage(0, 1, 1, concatenatingMediaSource).sendToTarget();
                playerImpl.v(playbackInfo, false, 4, 1, false);

                // resume the current item at its saved position
                if (queueIndex < playlist.size() && playlist.get(queueIndex) != null) {
                    player.n(queueIndex, (long) playlist.get(queueIndex).currentTime * 1000L);
                }

                player.p(true);

                // broadcast player start
                if (startMini) {
                    broadcastState(new Intent("com.lansano.kos.media.INIT_MINI"));
                    startMini = false;
                } else {
                    broadcastState(new Intent("com.lansano.kos.media.INIT"));
                }
            }

            // notify player has changed
            broadcastChange(null, currentMediaInfo());

            // update progress if necessary
            if (progressTask == null || progressTask.isDone()) {
                // update every 200ms
                progressTask = Executors.newSingleThreadScheduledExecutor()
                        .scheduleAtFixedRate(progressTicker, 200, 200, TimeUnit.MILLISECONDS);
            }
            // Runs before stopped is cleared below, so on a first start updateLocks still sees
            // stopped as true and does not take the wake lock here.
            updateLocks();

            // update the notification status
            updateNotification();

            // update state
            stopped = false;

            // announce playback commenced
            broadcastState(new Intent("com.lansano.kos.media.PLAY"));
        }
    }

    /** Get current MediaInfo from playlist or generate an empty one */
    public final MediaInfo currentMediaInfo() {
        if (playlist != null
                && queueIndex < playlist.size()) {
            return playlist.get(queueIndex);
        } else {
            return new MediaInfo();
        }
    }

    /**
     * Broadcast an Intent with the current PlayerInfo and MediaInfo.
     *
     * @param intent intent for a specific state
     */
    public final void broadcastState(Intent intent) {
        intent.putExtra("com.lansano.kos.media.PLAYER_INFO", createPlayerInfo());
        intent.putExtra("com.lansano.kos.media.MEDIA_INFO", currentMediaInfo());

        b.m.a.a_2.a(this).c(intent);

        // update notification state
        if (notification != null) {
            // A fresh PlayerInfo is built so the notification reflects the same state just
            // broadcast.
            notification.playerInfo = createPlayerInfo();
        }
    }

    /** Detach the notification and announce pause state */
    public final void pause() {
        // update information
        if (player != null) {
            player.p(false);
            MediaInfo info = currentMediaInfo();
            if (info != null) {
                // Position is stored on the MediaInfo in seconds, e.g. 90500 ms becomes 90.5, so a
                // later start resumes there.
                info.currentTime = (double) player.i() / 1000d;
            }
        }
        paused = true;

        broadcastState(new Intent("com.lansano.kos.media.PAUSE"));
        updateNotification();

        // detach notification but don't stop
        if (notification != null) {
            if (notification.foreground) {
                // stopForeground(false) lets the notification stay visible and be dismissed while
                // paused.
                notification.service.stopForeground(false);
            }
        } else {
            Log.e("Media Player Service", "Cannot detach notification.");
        }

        // stop updating progress
        if (progressTask != null) {
            progressTask.cancel(false);
        }
    }

    /**
     * Create PlayerInfo status based on the current state.
     *
     * @return supplied instance of {@link PlayerInfo}
     */
    public final PlayerInfo createPlayerInfo() {
        long position = (player == null) ? 0 : player.i();
        return new PlayerInfo(isPlaying(), stopped, paused, buffering, position, playbackSpeed, queueIndex);
    }

    /** Determine whether the player is playing
     *
     * @return true if the player is ready and set to play
     */
    public final boolean isPlaying() {
        // State 3 is ready; true only when ready and play-when-ready is set, so buffering counts
        // as not playing.
        return this.player != null && this.player.g() == 3 && this.player.e();
    }

    /** Update locks (prevention of device sleep and retention of wifi)
     *
     */
    public final void updateLocks() {
        // determine if wifi required for streaming
        boolean requiresWifi = false;
        if (playlist != null && queueIndex < playlist.size()) {
            MediaInfo info = playlist.get(queueIndex);
            File localFile = episodeStorage.mediaFile(info.episodeId, info.mediaId);
            requiresWifi = !localFile.exists();
        }

        if (requiresWifi) {
            // streaming: lock so streaming can continue without sleep
            if (wifiLock == null) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
                }
            }
            if (wifiLock != null) {
                wifiLock.acquire();
                // Non-reference-counted so repeated updateLocks calls acquiring the lock need only
                // one release.
                wifiLock.setReferenceCounted(false);
            }
        } else {
            // disable wifi lock when streaming is complete
            if (wifiLock != null) {
                wifiLock.release();
            }
        }

        if (stopped) {
            // disable the CPU lock
            if (wakeLock != null) {
                wakeLock.release();
            }
        } else {
            // playing: lock CPU so playback will continue when device sleeps
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "acme:wakelock");
                }
            }
            if (wakeLock != null) {
                // The wake lock times out after 600000 ms so a missed release cannot hold the CPU
                // awake indefinitely; each call renews it.
                wakeLock.acquire(600000); // 10 mins
            }
        }
    }

    /** Update the notification information */
    public final void updateNotification() {
        // only show a notification for media with a title
        MediaInfo info = currentMediaInfo();
        // Media without a title gets no notification, and the empty MediaInfo from
        // currentMediaInfo falls in here.
        if (info != null && !info.title.isEmpty()) {
            if (notification == null) {
                AbstractMediaNotification created = new MediaSessionNotification(this, info, paused);
                notification = created;
                if (created.foreground) {
                    Log.e("Media Player Notifier", "Notification already started.");
                } else {
                    MediaSessionNotification sessionNotification = (MediaSessionNotification) created;
                    // Notification id 1 is shared by startForeground and later notify calls, so
                    // any stale one is cleared first.
                    sessionNotification.notificationManager.cancel(1);
                    if (sessionNotification.mediaSession == null) {
                        (sessionNotification.mediaSession = new MediaSession(sessionNotification, "notification"))
                                .setCallback(sessionNotification.sessionCallback);
                        sessionNotification.mediaSession.setFlags(3);
                    }
                    MediaMetadata metadata = (sessionNotification.metadataBuilder = new MediaMetadata.Builder()).build();
                    sessionNotification.mediaSession.setMetadata(metadata);
                    sessionNotification.mediaSession.setActive(true);
                    created.service.startForeground(1, created.buildNotification());
                    created.loadArtwork(created.mediaInfo.bannerUri, false);
                    created.loadArtwork(created.mediaInfo.coverUri, true);
                    created.foreground = true;
                }
            } else {
                notification.playing = paused;
                notification.mediaInfo = info;
                notification.foreground = true;
                MediaSessionNotification sessionNotification = (MediaSessionNotification) notification;
                sessionNotification.notificationManager.notify(1, sessionNotification.buildNotification());

                // load artwork
                notification.loadArtwork(info.bannerUri, false);
                notification.loadArtwork(info.coverUri, true);
            }
        }
    }

    /**
     * The player was stopped, cleaning up
     *
     * @param forceCancel also stop the service
     */
    public final void stopPlayback(boolean forceCancel) {
        // Captured before the playlist is cleared so the STOP change broadcast can name the media
        // that ended.
        final MediaInfo info = currentMediaInfo();

        // stop the player
        if (player != null) {
            player.q(false);
            player.s();

            // release the player
            o becomingNoisyManager = player.n;
            if (becomingNoisyManager.c) {
                becomingNoisyManager.a.unregisterReceiver(becomingNoisyManager.b);
                becomingNoisyManager.c = false;
            }
            player.p.a = false;
            player.q.a = false;
            p audioFocusManager = player.o_2;
            audioFocusManager.c_4 = null;
            audioFocusManager.a();
            c.b.a.a.y playerImpl = player.c_4;
            StringBuilder builder = new StringBuilder().append("Release ")
                    .append(Integer.toHexString(System.identityHashCode(playerImpl))).append(" [")
                    .append("ExoPlayerLib/2.11.8").append("] [").append(z.e).append("] [");
            String modules = a0.a;
            String registeredModules;
            synchronized (a0.class) {
                registeredModules = a0.a;
            }
            Log.i("ExoPlayerImpl", builder.append(registeredModules).append("]").toString());
            c.b.a.a.z internalPlayer = playerImpl.f;
            synchronized (internalPlayer) {
                // Blocks until the internal playback thread confirms release; an interrupt during
                // the wait is remembered and restored afterwards rather than abandoning the wait.
                if (!internalPlayer.x && internalPlayer.i.isAlive()) {
                    internalPlayer.h.b(7);
                    boolean interrupted = false;
                    while (!internalPlayer.x) {
                        try {
                            internalPlayer.wait();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    if (interrupted) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            playerImpl.e.removeCallbacksAndMessages(null);
            playerImpl.r = playerImpl.n(false, false, false, 1);
            Surface surface = player.r;
            if (surface != null) {
                if (player.s_2) {
                    surface.release();
                }
                player.r = null;
            }
            y mediaSource = player.x;
            if (mediaSource != null) {
                mediaSource.g(player.m);
                player.x = null;
            }
            if (player.z_2) {
                throw null;
            }
            player.l_2.c(player.m);
            Collections.emptyList();
        }

        // Only a transition out of playing announces STOP, so repeated stops broadcast once.
        boolean notify = !stopped;

        // stop notification and remove callbacks
        if (notification == null) {
            Log.e("Media Player Service", "Cannot stop notification.");
        } else {
            notification.stopNotification();
            notification = null;
        }

        // stop updating progress
        if (progressTask != null) {
            progressTask.cancel(false);
        }

        // disable the audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }
        hasAudioFocus = false;

        // update locks
        updateLocks();

        // reset player state
        queueIndex = 0;
        playlist = null;
        // Reset after updateLocks, so the wake lock is not released by this call while stopped is
        // still false.
        stopped = true;
        buffering = false;
        paused = false;

        // notify the player has stopped
        if (notify) {
            broadcastState(new Intent("com.lansano.kos.media.STOP"));
            broadcastChange(info, null);
        }

        // stop forcefully
        if (forceCancel) {
            // Uses the latest start id, so the service stays alive if a newer command was queued.
            stopSelfResult(startId);
        }
    }

    /**
     * Broadcasts whether the player is stopped or playing for the current media information.
     *
     * @param oldInfo the old media which is being replaced
     * @param newInfo the media that is currently playing
     */
    public final void broadcastChange(MediaInfo oldInfo, MediaInfo newInfo) {
        Intent changeIntent = new Intent("com.lansano.kos.media.CHANGE");
        changeIntent.putExtra("com.lansano.kos.media.PLAYER_INFO", createPlayerInfo());

        if (oldInfo != null) {
            changeIntent.putExtra("com.lansano.kos.media.MEDIA_OLD_INFO", oldInfo);
        }
        if (newInfo != null) {
            changeIntent.putExtra("com.lansano.kos.media.MEDIA_NEW_INFO", newInfo);
        }

        b.m.a.a_2.a(this).c(changeIntent);
    }

    /*
     * Audio focus event.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // A duck lowered the volume to 0.1, so regaining focus restores full volume.
                if (ducked) {
                    setPlaybackSpeed(1.0f);
                }

                // Only resumes playback that focus loss paused, not a pause by the user.
                if(pausedByFocusLoss) {
                    startPlayback();
                    pausedByFocusLoss = false;
                }

                this.hasAudioFocus = true;
                this.ducked = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                this.hasAudioFocus = false;

                // pause the audio
                if (isPlaying()) {
                    pause();
                    // Set after pause so a user pause does not later resume on focus gain.
                    pausedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                this.hasAudioFocus = false;

                // lower the volume
                if (isPlaying()) {
                    setPlaybackSpeed(0.1f);
                    ducked = true;
                }
                break;
        }
    }

    @Override
    public void C(s0 timeline, int reason) {}

    @Override
    public void q(j0 trackGroups, h_2 trackSelections) {}

    @Override
    public void v(c.b.a.a.j0 playbackParameters) {}

    @Override
    public void H(boolean isLoading) {
        k0.a(this, isLoading);
    }

    @Override
    public void c() {
        k0.f(this);
    }

    @Override
    public void i(boolean playWhenReady) {}

    @Override
    public void f(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Ended after the last item stops playback and the service.
            case 4: // ended
                stopPlayback(true);
                break;
            case 2: // buffering
                buffering = true;
                broadcastState(new Intent("com.lansano.kos.media.IS_BUFFERING"));
                break;
            case 3: // ready
                buffering = false;
                broadcastState(new Intent("com.lansano.kos.media.IS_BUFFERING"));
                break;
        }
    }

    @Override
    public void e(int repeatMode) {
        k0.c(this, repeatMode);
    }

    @Override
    public void k(int index) {
        // Called on position changes; work is done only when the player's window differs from
        // queueIndex, i.e. a real item change.
        if (queueIndex != player.h()) {
            // track completion of the previous item
            AnalyticsTracker.getInstance(this).trackEvent(
                    "Media Player",
                    "Playback Complete",
                    AnalyticsTracker.formatLabel(currentMediaInfo()),
                    createPlayerInfo().getPositionSeconds());

            queueIndex = player.h();
            if (!stopped) {
                MediaInfo info = playlist.get(queueIndex);

                // seek to previous position if possible
                double seek = info.currentTime;
                double duration = info.duration;
                // Restores a saved position unless it lies within the final 15 seconds, e.g.
                // duration 600 restores positions up to 585, otherwise starts at 0.
                if (seek > 0 && seek <= duration - 15) {
                    long seekMs = Math.round(seek * 1000.0);
                    player.n(player.h(), seekMs);
                }

                // update locks and notifications
                updateLocks();
                updateNotification();
                broadcastState(new Intent("com.lansano.kos.media.PLAY"));
            }
        }
    }

    @Override
    public void x(w error) {
        error.getMessage();
        // Stop runs first, so currentMediaInfo below returns an empty MediaInfo because the
        // playlist was cleared.
        stopPlayback(true);

        MediaInfo mediaInfo = currentMediaInfo();
        String label = null;
        if (mediaInfo != null) {
            label = AnalyticsTracker.formatLabel(mediaInfo);
        }

        AnalyticsTracker.getInstance(this)
                .trackEvent("Media Player",
                        "Playback Error",
                        label,
                        createPlayerInfo().getPositionSeconds());

        ErrorReason reason = ErrorReason.PLAYBACK;
        Intent errorIntent = new Intent("com.lansano.kos.media.ERROR");
        errorIntent.putExtra("ERROR_REASON", reason);
        errorIntent.putExtra("com.lansano.kos.media.MEDIA_INFO", currentMediaInfo());
        b.m.a.a_2.a(this).c(errorIntent);
    }

    public enum ErrorReason {
        PLAYBACK,
        BAD_SOURCE
    };

    public final void seekTo(long position) {
        // Seeks are ignored unless the player is ready (state 3).
        if (player != null && player.g() == 3) {
            // duration of the current item (unset if unknown)
            player.s();
            c.b.a.a.y playerImpl = player.c_4;
            long duration;
            if (playerImpl.p()) {
                i0 playbackInfo = playerImpl.r;
                y.a_2 currentMediaSourceInfo = playbackInfo.b;
                playbackInfo.a.h(currentMediaSourceInfo.a, playerImpl.i);
                duration = c.b.a.a.s.b(playerImpl.i.a(currentMediaSourceInfo.b, currentMediaSourceInfo.c));
            } else {
                s0 timeline = playerImpl.r.a;
                if (timeline.p()) {
                    duration = -9223372036854775807L;
                } else {
                    duration = c.b.a.a.s.b(timeline.m(playerImpl.h(), playerImpl.a).l);
                }
            }

            // An unknown duration, the unset time marker, aborts the seek rather than clamping to
            // it.
            if (duration == -9223372036854775807L) {
                return;
            }
            // Clamps to the item, e.g. position -5000 becomes 0 and 999999 with duration 60000
            // becomes 60000.
            player.n(player.h(), Math.min(Math.max(position, 0), duration));
            broadcastState(new Intent("com.lansano.kos.media.SEEK_TO"));
        } else {
            Log.e("Media Player Service", "Seeking performed on null media player.");
        }
    }

    /** Set the player volume (clamped to 0..1) */
    public final void setPlaybackSpeed(float speed) {
        if (player != null) {
            player.s();
            float normalizedRate = z.f(speed, 0.0f, 1.0f);
            if (player.w != normalizedRate) {
                player.w = normalizedRate;
                player.o();
                for (k audioProcessor : player.g) {
                    audioProcessor.D(normalizedRate);
                }
            }
            playbackSpeed = speed;
        }
    }
}
