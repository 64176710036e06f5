package com.lansano.kos.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import app.analytics.AnalyticsTracker;
import app.download.EpisodeStorage;
import app.media.session.AbstractMediaNotification;
import app.media.session.MediaInfo;
import app.media.session.MediaSessionNotification;
import app.media.session.PlayerInfo;
import app.media.session.PlaybackStatusReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.rap.pc.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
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
 * <li>SEND_INFO - broadcasts current state (either <code>PLAY</code> or <code>STOP_INFO</code>)</li>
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
        implements Player.EventListener, AudioManager.OnAudioFocusChangeListener {
    // playback intent actions
    public static final IntentFilter playbackFilter = new IntentFilter();
    static {
        playbackFilter.addAction("com.lansano.kos.media.PLAYBACK_STATUS");
    }

    // source of media files
    public EpisodeStorage episodeStorage;

    // ExoPlayer
    public SimpleExoPlayer player = null;

    // locks
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;

    // playback progress
    public ScheduledFuture progressTask = null;
    public final ScheduledExecutorService progressExecutor = Executors.newSingleThreadScheduledExecutor();
    public float volume = 1.0f;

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
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, playbackFilter);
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
        // on the worker thread, which owns the player and the playback state
        registerReceiver(becomingNoisyReceiver, becomingNoisyFilter, null, handler);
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
                            // A new playlist replaces the current one, so any live, buffering or
                            // paused player is torn down first without stopping the service.
                            if (!stopped || paused) {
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
                        if (player != null && queueIndex + 1 < player.getCurrentTimeline().getWindowCount()) {
                            player.seekTo(queueIndex + 1, 0);
                            updateNotification();
                        } else {
                            stopPlayback(true);
                        }
                        break;

                    case "com.lansano.kos.media.PLAY_PREVIOUS":
                        if (queueIndex > 0) {
                            player.seekTo(queueIndex - 1, 0);
                            updateNotification();
                        } else {
                            stopPlayback(true);
                        }
                        break;

                    case "com.lansano.kos.media.SEEK_TO":
                        int position = intent.getIntExtra("POSITION", 0);
                        seekTo(position);
                        break;

                    case "com.lansano.kos.media.SEEK_WITH_OFFSET":
                        // seek relative to the current position
                        long offset = intent.getIntExtra("POSITION", 0);
                        if (player != null) {
                            seekTo(player.getCurrentPosition() + offset);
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
        Intent terminateIntent = new Intent(MediaPlayerService.this,
                MediaPlayerService.class);
        terminateIntent.setAction("com.lansano.kos.media.TERMINATE");
        startService(terminateIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop receiving other broadcasts
        unregisterReceiver(becomingNoisyReceiver);
        // playbackStatusReceiver is only assigned when an account exists in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackStatusReceiver);

        // stop the handler
        if (handlerThread != null) {
            if (looper != null) {
                // Pending commands still in the queue are dropped; the player, locks, audio focus
                // and progress executor are then released on the worker thread the player belongs
                // to, before its looper quits.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    public void run() {
                        stopPlayback(false);
                        progressExecutor.shutdown();
                    }
                });
                looper.quitSafely();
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
                player.setPlayWhenReady(true);
            } else if (stopped) {
                // initialise MediaSource(s) into the ExoPlayer

                // construct the player
                // 1. Create a default TrackSelector
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector =
                        new DefaultTrackSelector(this, trackSelectionFactory);

                // 2. Create the player
                SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(this);
                player = builder.setTrackSelector(trackSelector).build();

                // add event handler
                player.addListener(this);

                // user agent with the application name and version
                String application = getResources().getString(R.string.app_name);
                String userAgent = Util.getUserAgent(this, application);

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent, null);

                // concatenate all playlist items into one media source
                ConcatenatingMediaSource concatenatingMediaSource = new ConcatenatingMediaSource(new MediaSource[0]);

                for (MediaInfo info : playlist) {
                    // prefer local file if available
                    File localFile = episodeStorage.mediaFile(info.episodeId, info.mediaId);
                    // A downloaded file wins over the remote URI; updateLocks uses the same
                    // existence test to decide whether a WiFi lock is needed.
                    String mediaUri = localFile.exists() ? localFile.getPath() : info.uri;

                    DefaultExtractorsFactory extractors = new DefaultExtractorsFactory();
                    MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractors)
                            .createMediaSource(MediaItem.fromUri(Uri.parse(mediaUri)));

                    // append to the end of the concatenated source
                    concatenatingMediaSource.addMediaSource(mediaSource);
                }

                // prepare the player with the concatenated source
                player.prepare(concatenatingMediaSource);

                // resume the current item at its saved position
                if (queueIndex < playlist.size() && playlist.get(queueIndex) != null) {
                    player.seekTo(queueIndex, (long) playlist.get(queueIndex).currentTime * 1000L);
                }

                player.setPlayWhenReady(true);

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
                progressTask = progressExecutor
                        .scheduleAtFixedRate(progressTicker, 200, 200, TimeUnit.MILLISECONDS);
            }
            // update state before the locks, so a first start takes the wake lock
            stopped = false;
            updateLocks();

            // update the notification status
            updateNotification();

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

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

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
            player.setPlayWhenReady(false);
            MediaInfo info = currentMediaInfo();
            if (info != null) {
                // Position is stored on the MediaInfo in seconds, e.g. 90500 ms becomes 90.5, so a
                // later start resumes there.
                info.currentTime = player.getCurrentPosition() / 1000d;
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
        long position = (player == null) ? 0 : player.getCurrentPosition();
        return new PlayerInfo(isPlaying(), stopped, paused, buffering, position, volume, queueIndex);
    }

    /** Determine whether the player is playing
     *
     * @return true if the player is ready and set to play
     */
    public final boolean isPlaying() {
        // True only when ready and play-when-ready is set, so buffering counts
        // as not playing.
        return this.player != null && this.player.getPlaybackState() == Player.STATE_READY && this.player.getPlayWhenReady();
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
                    // not reference-counted, so the one release at stop frees it however often it
                    // was renewed
                    wakeLock.setReferenceCounted(false);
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
                                .setCallback(sessionNotification.callback);
                        sessionNotification.mediaSession.setFlags(3);
                    }
                    MediaMetadata metadata = (sessionNotification.metadataBuilder = new MediaMetadata.Builder()).build();
                    sessionNotification.mediaSession.setMetadata(metadata);
                    sessionNotification.mediaSession.setActive(true);
                    created.service.startForeground(1, created.createNotification());
                    created.loadArtwork(created.mediaInfo.bannerUri, false);
                    created.loadArtwork(created.mediaInfo.coverUri, true);
                    created.foreground = true;
                }
            } else {
                notification.paused = paused;
                notification.mediaInfo = info;
                notification.foreground = true;
                MediaSessionNotification sessionNotification = (MediaSessionNotification) notification;
                if (paused) {
                    sessionNotification.notificationManager.notify(1, sessionNotification.createNotification());
                } else {
                    // playing again after pause's stopForeground: back to the foreground
                    notification.service.startForeground(1, sessionNotification.createNotification());
                }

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
            player.stop(false);

            // release the player
            player.release();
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

        // reset player state
        queueIndex = 0;
        playlist = null;
        stopped = true;
        buffering = false;
        paused = false;

        // update locks: stopped and without a playlist, both locks are released
        updateLocks();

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

        LocalBroadcastManager.getInstance(this).sendBroadcast(changeIntent);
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
                    setVolume(1.0f);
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
                    setVolume(0.1f);
                    ducked = true;
                }
                break;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {}

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {}

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            // Ended after the last item stops playback and the service.
            case Player.STATE_ENDED:
                stopPlayback(true);
                break;
            case Player.STATE_BUFFERING:
                buffering = true;
                broadcastState(new Intent("com.lansano.kos.media.IS_BUFFERING"));
                break;
            case Player.STATE_READY:
                buffering = false;
                broadcastState(new Intent("com.lansano.kos.media.IS_BUFFERING"));
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Called on position changes; work is done only when the player's window differs from
        // queueIndex, i.e. a real item change.
        if (queueIndex != player.getCurrentWindowIndex()) {
            // track completion of the previous item
            AnalyticsTracker.getInstance(this).trackEvent(
                    "Media Player",
                    "Playback Complete",
                    AnalyticsTracker.formatLabel(currentMediaInfo()),
                    createPlayerInfo().getPositionSeconds());

            queueIndex = player.getCurrentWindowIndex();
            if (!stopped) {
                MediaInfo info = playlist.get(queueIndex);

                // seek to previous position if possible
                double seek = info.currentTime;
                double duration = info.duration;
                // Restores a saved position unless it lies within the final 15 seconds, e.g.
                // duration 600 restores positions up to 585, otherwise starts at 0.
                if (seek > 0 && seek <= duration - 15) {
                    long seekMs = Math.round(seek * 1000.0);
                    player.seekTo(player.getCurrentWindowIndex(), seekMs);
                }

                // update locks and notifications
                updateLocks();
                updateNotification();
                broadcastState(new Intent("com.lansano.kos.media.PLAY"));
            }
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Taken before stop clears the playlist, so the error names the media that failed.
        MediaInfo mediaInfo = currentMediaInfo();
        stopPlayback(true);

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
        errorIntent.putExtra("com.lansano.kos.media.MEDIA_INFO", mediaInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    public enum ErrorReason {
        PLAYBACK,
        BAD_SOURCE
    };

    public final void seekTo(long position) {
        // Seeks are ignored unless the player is ready.
        if (player != null && player.getPlaybackState() == Player.STATE_READY) {
            // duration of the current item (unset if unknown)
            long duration = player.getDuration();

            // An unknown duration, the unset time marker, aborts the seek rather than clamping to
            // it.
            if (duration == C.TIME_UNSET) {
                return;
            }
            // Clamps to the item, e.g. position -5000 becomes 0 and 999999 with duration 60000
            // becomes 60000.
            player.seekTo(player.getCurrentWindowIndex(), Math.min(Math.max(position, 0), duration));
            broadcastState(new Intent("com.lansano.kos.media.SEEK_TO"));
        } else {
            Log.e("Media Player Service", "Seeking performed on null media player.");
        }
    }

    /** Set the player volume (clamped to 0..1) */
    public final void setVolume(float level) {
        if (player != null) {
            player.setVolume(level);
            volume = level;
        }
    }
}
