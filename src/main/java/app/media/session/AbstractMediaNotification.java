/*
 * Base for the playback notification shown by the media service; it holds the player state and the
 * notification's artwork, and turns session button presses into service intents. The field
 * initializers run after super(service), so the six control intents are explicit intents aimed at
 * MediaPlayerService through the wrapped service context. The subclass's session callbacks send
 * them with startService and use isThrottled and getPositionSeconds. loadArtwork hands bitmaps to
 * the subclass's setArtwork, and stopNotification tears down what the subclass built, so it relies
 * on this object being a MediaSessionNotification.
 */
package app.media.session;

import android.app.Notification;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;

import app.player.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import com.lansano.kos.media.MediaPlayerService;
import com.lansano.rap.pc.app.R;

public abstract class AbstractMediaNotification extends ContextWrapper {
    public final Intent playIntent = new Intent("com.lansano.kos.media.PLAY", null, this, MediaPlayerService.class);
    public final Intent pauseIntent = new Intent("com.lansano.kos.media.PAUSE", null, this, MediaPlayerService.class);
    public final Intent nextIntent = new Intent("com.lansano.kos.media.PLAY_NEXT", null, this, MediaPlayerService.class);
    /**
     * The seek intent is shared, and callers put the target position on it as an extra before each
     * send.
     */
    public final Intent seekIntent = new Intent("com.lansano.kos.media.SEEK_TO", null, this, MediaPlayerService.class);
    public final Intent previousIntent = new Intent("com.lansano.kos.media.PLAY_PREVIOUS", null, this, MediaPlayerService.class);
    public final Intent stopIntent = new Intent("com.lansano.kos.media.STOP", null, this, MediaPlayerService.class);
    public MediaPlayerService service = null;
    public MediaInfo mediaInfo = null;
    public PlayerInfo playerInfo = null;
    public boolean paused = false;
    public boolean foreground = false;
    public Bitmap albumArt = null;
    /**
     * These two hold the last requested URI for each artwork slot. They start empty, so the first
     * non-empty URI always triggers a load.
     */
    public String chapterArtworkUri = "";
    public String episodeArtworkUri = "";
    public long lastTickTime = 0;

    public AbstractMediaNotification(MediaPlayerService service, MediaInfo mediaInfo, boolean paused) {
        super(service);
        this.service = service;
        this.mediaInfo = mediaInfo;
        this.paused = paused;
    }

    public void stopNotification() {
        // stopForeground(true) only applies while the service is in the foreground. Cancelling id
        // 1 afterwards also clears a notification that was posted with notify() only.
        if (this.foreground) {
            this.service.stopForeground(true);
        }

        MediaSessionNotification notif = (MediaSessionNotification) this;
        notif.notificationManager.cancel(1);
        this.foreground = false;
        // The session is released last, after the notification that shows its token is gone. After
        // this, the session can't be used again.
        notif.mediaSession.release();
    }

    /**
     * Returns true when less than 500 ms have passed since the previous call. Each call moves the
     * timestamp, so play and pause share one clock. For example, calls at 10000 and 10400 ms give
     * true, and a further call at 11000 ms gives false (600 ms).
     */
    public boolean isThrottled() {
        long now = SystemClock.elapsedRealtime();
        boolean throttle = ((now - this.lastTickTime) <= 500);
        this.lastTickTime = now;
        return throttle;
    }

    public int getPositionSeconds() {
        if (this.playerInfo == null) {
            return 0;
        }
        return this.playerInfo.getPositionSeconds();
    }

    /**
     * Each slot skips a repeat of its current URI. The URI is stored before the load starts, so a
     * failed load is not retried for the same URI. The uri must be non-null because equals is
     * called on it.
     */
    public void loadArtwork(String uri, final boolean isChapter) {
        if (isChapter) {
            if (uri.equals(this.chapterArtworkUri)) {
                return;
            }

            this.chapterArtworkUri = uri;
        } else {
            if (uri.equals(this.episodeArtworkUri)) {
                return;
            }

            this.episodeArtworkUri = uri;
        }

        ImageHelper helper = ImageHelper.getInstance(this.service);
        // The same image type and display options are used for both chapter and episode artwork.
        ImageHelper.ImageType type = ImageHelper.ImageType.CHAPTER_NOTIFICATION;
        ImageLoadingListener listener = new ImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setArtwork(loadedImage, isChapter);
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the bundled cover placeholder stands in for the artwork, so the
                // notification still gets a large icon.
                Bitmap placeholder = BitmapFactory.decodeResource(service.getResources(), R.drawable.cover_placeholder);
                setArtwork(placeholder, isChapter);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        };

        ImageLoader imageLoader = helper.imageLoader;
        DisplayImageOptions options = helper.optionsByType.get(type);
        // Target size is the full screen size; when no options are registered for this image
        // type, the loader's own default options are used instead.
        imageLoader.loadImage(uri, options, listener);
    }

    /**
     * Called from the image loader's listener with either the loaded bitmap or the placeholder.
     * Subclasses decide where each slot's image is shown.
     */
    public abstract void setArtwork(Bitmap image, boolean isChapter);

    public abstract Notification createNotification();

}
