/*
 * Builds and updates the media-style playback notification and connects a MediaSession to the
 * player service. Transport presses from the session callback or from notification actions become
 * intents for MediaPlayerService. Each callback press is also logged as a "Remote Control"
 * analytics event. createNotification publishes the playback state to the session, rebuilds the
 * notification builder and keeps it in a field, and returns the notification. The posting of that
 * notification and the assignment of mediaSession and metadataBuilder happen outside this class.
 * setArtwork later reuses the stored builder and metadataBuilder to repost the notification or
 * update the session metadata. So mediaSession must be set before createNotification, and
 * createNotification must run before episode artwork arrives.
 */
package app.media.session;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NavUtils;

import app.analytics.AnalyticsTracker;

import com.lansano.kos.media.MediaPlayerService;
import com.lansano.kos.ui.EpisodeActivity;
import com.lansano.rap.pc.app.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaSessionNotification extends AbstractMediaNotification {
    public final NotificationManager notificationManager;
    public final Notification.Action pauseAction;
    public final Notification.Action playAction;
    public final Notification.Action nextAction;
    public final Notification.Action previousAction;
    public MediaSession mediaSession;
    public MediaMetadata.Builder metadataBuilder;
    public Notification.Builder builder;
    /**
     * Each handler forwards the matching control intent to the service, then logs an analytics
     * event labelled from mediaInfo. The logged position is the last known player position.
     */
    public MediaSession.Callback callback = new MediaSession.Callback() {
        @Override
        public void onPause() {
            super.onPause();
            MediaSessionNotification.this.startService(pauseIntent);
            // A pause within 500 ms of the previous play or pause press also skips to the next
            // item, so a quick double press acts as next. For example, play at 0 ms and pause at
            // 300 ms sends PAUSE and then PLAY_NEXT, and logs "Play Next" instead of "Pause".
            if (isThrottled()) {
                this.onSkipToNext();
            } else {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
                tracker.trackEvent("Remote Control", "Pause", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
            }
        }

        @Override
        public void onPlay() {
            super.onPlay();
            MediaSessionNotification.this.startService(playIntent);
            // Same double-press rule as onPause: the PLAY intent is still sent before the skip.
            if (isThrottled()) {
                this.onSkipToNext();
            } else {
                final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
                tracker.trackEvent("Remote Control", "Play", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
            }
        }

        @Override
        public void onSeekTo(long pos) {
            super.onSeekTo(pos);
            // The session reports the position as a long in milliseconds, and it is narrowed to
            // int for the extra. Because seekIntent is shared, each seek replaces the previous
            // POSITION extra.
            MediaSessionNotification.this.startService(seekIntent.putExtra("POSITION", (int) pos));
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
            // getPositionSeconds reads the player's position before the seek, not the seek target.
            tracker.trackEvent("Remote Control", "Seek", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            MediaSessionNotification.this.startService(nextIntent);
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
            tracker.trackEvent("Remote Control", "Play Next", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            MediaSessionNotification.this.startService(previousIntent);
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
            tracker.trackEvent("Remote Control", "Play Previous", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
        }

        @Override
        public void onStop() {
            super.onStop();
            MediaSessionNotification.this.startService(stopIntent);
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(MediaSessionNotification.this);
            tracker.trackEvent("Remote Control", "Stop", AnalyticsTracker.formatLabel(mediaInfo), getPositionSeconds());
        }
    };

    public MediaSessionNotification(MediaPlayerService service, MediaInfo info, boolean paused) {
        super(service, info, paused);
        // The actions and the channel are created once per instance. createNotification reuses
        // these actions on every rebuild.
        this.notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        this.pauseAction = this.createAction(this, R.drawable.ic_pause_24dp,
                getString(R.string.media_notification_pause),
                "com.lansano.kos.media.PAUSE");
        this.playAction = this.createAction(this, R.drawable.ic_play_arrow_24dp,
                getString(R.string.media_notification_play),
                "com.lansano.kos.media.PLAY");
        this.nextAction = this.createAction(this, R.drawable.ic_skip_next_24dp,
                getString(R.string.media_notification_next),
                "com.lansano.kos.media.PLAY_NEXT");
        this.previousAction = this.createAction(this, R.drawable.ic_skip_previous_24dp,
                getString(R.string.media_notification_previous),
                "com.lansano.kos.media.PLAY_PREVIOUS");
        // Notification channels exist only from Android O. LOW importance keeps playback updates
        // silent, and public lockscreen visibility shows the controls on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("playback",
                    getString(R.string.notification_channel_playback),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Every action uses request code 1 and flags 0. Intents that differ only in extras count as
     * equal for PendingIntent matching, but the action string differs here, so the pause, play,
     * next and previous PendingIntents stay distinct.
     */
    public Notification.Action createAction(Context context, int iconRes, String title, String intentAction) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, 0);
        final Icon icon = Icon.createWithResource(context, iconRes);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    @Override
    public Notification createNotification() {
        final int version = Build.VERSION.SDK_INT;

        int state = paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        // Casting to long drops any fractional part of the stored position before it is given to
        // the session as the playback position.
        long currentTime = (long) mediaInfo.currentTime;
        // The advertised actions let session controllers, such as headsets and lock screens, offer
        // play, pause and skip. A speed of 1 means normal playback speed.
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(
                        PlaybackState.ACTION_PLAY_PAUSE |
                                PlaybackState.ACTION_PLAY |
                                PlaybackState.ACTION_PAUSE |
                                PlaybackState.ACTION_SKIP_TO_NEXT |
                                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                ).setState(state, currentTime, 1)
                .build();

        // The state is pushed to the session before the notification is built, so the MediaStyle
        // token points at a session that is already up to date.
        mediaSession.setPlaybackState(playbackState);

        if (version >= Build.VERSION_CODES.O) {
            // The builder is stored in a field rather than kept local because setArtwork later
            // changes its large icon and reposts it.
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }

        // Actions are added in a fixed order: previous at index 0, play or pause at index 1, next
        // at index 2.
        builder.addAction(previousAction);
        // A paused notification is not ongoing, so the user can swipe it away. The delete intent
        // then sends STOP to the service. While playing, the notification is ongoing and can't be
        // dismissed.
        if (paused) {
            Intent deleteIntent = new Intent(this, MediaPlayerService.class);
            deleteIntent.setAction("com.lansano.kos.media.STOP");
            PendingIntent pendingDeleteIntent = PendingIntent.getService(this, 1, deleteIntent, 0);
            builder.setOngoing(false)
                    .setDeleteIntent(pendingDeleteIntent)
                    .setSmallIcon(R.drawable.ic_equalizer_24dp)
                    .addAction(playAction);
        } else {
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notification_playing)
                    .addAction(pauseAction);
        }
        // setShowActionsInCompactView(1, 2) picks play or pause and next from the order above for
        // the collapsed view. setWhen(0) keeps the notification from showing a timestamp.
        builder.addAction(nextAction)
                .setStyle(
                        new Notification.MediaStyle()
                                .setShowActionsInCompactView(1, 2)
                                .setMediaSession(mediaSession.getSessionToken())
                ).setContentTitle(mediaInfo.title)
                .setContentText(mediaInfo.episodeTitle)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(0);


        final Intent upIntent = new Intent(this, EpisodeActivity.class);
        upIntent.putExtra("episode_id", mediaInfo.episodeId);

        // Derive the ancestor activities.
        final List<Intent> intentList = new ArrayList<>();
        // Walks the parent-activity metadata upward from EpisodeActivity. Each parent is inserted
        // at index 0, so the farthest ancestor ends up first. For example, if Episode's parent is
        // Main and Main has none, the list becomes [Main], and after upIntent is added it is
        // [Main, Episode].
        ComponentName target = new ComponentName(this, EpisodeActivity.class);
        final int order = intentList.size();
        try {
            while (true) {
                final Intent parentIntent = NavUtils.getParentActivityIntent(this, target);
                if (parentIntent == null) {
                    break;
                }
                intentList.add(order, parentIntent);
                target = parentIntent.getComponent();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A parent name in the metadata that doesn't resolve is rethrown as an unchecked
            // IllegalArgumentException, which aborts the notification build.
            Log.e("TaskStackBuilder", "Bad ComponentName while traversing activity parent metadata");
            throw new IllegalArgumentException(e);
        }
        intentList.add(upIntent);
        if (intentList.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot getPendingIntent");
        }
        final Intent[] intents = intentList.toArray(new Intent[intentList.size()]);
        // Only the root intent gets the task flags. It is copied so upIntent itself isn't changed.
        // Tapping the notification then clears any existing task and rebuilds the back stack above
        // the home screen.
        intents[0] = new Intent(intents[0]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // Request code 1 together with FLAG_UPDATE_CURRENT makes each rebuild replace the extras
        // of the existing PendingIntent, so the tap target follows the current episode ID.
        final PendingIntent pendingIntent = PendingIntent.getActivities(this, 1, intents,
                PendingIntent.FLAG_UPDATE_CURRENT, null);
        builder.setContentIntent(pendingIntent);

        // Before O, priority controls how prominent the notification is. From O on, the channel
        // importance set in the constructor takes over.
        if (version < Build.VERSION_CODES.O) {
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        // Until artwork has loaded, the bundled placeholder is used, so the notification always
        // has a large icon.
        Bitmap image = this.albumArt != null
                ? this.albumArt
                : BitmapFactory.decodeResource(service.getResources(), R.drawable.cover_placeholder);
        builder.setLargeIcon(image);
        return builder.build();
    }

    @Override
    public void setArtwork(Bitmap image, boolean isChapter) {
        this.albumArt = image;
        if (this.albumArt == null) {
            return;
        }

        if (isChapter) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, this.albumArt);
            mediaSession.setMetadata(metadataBuilder.build());
        } else {
            builder.setLargeIcon(this.albumArt);
            notificationManager.notify(1, builder.build());
        }
    }
}
