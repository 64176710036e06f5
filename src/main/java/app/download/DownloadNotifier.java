/*
 * Holds the notification manager and per-episode bookkeeping for download notifications. On
 * Android O and later it registers the low-importance "download" channel they need. Tags are built
 * lazily per episode id and kept in a map, so the same episode always gets the same tag string.
 */
package app.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import com.lansano.kos.dao.Episode;
import com.lansano.rap.pc.app.R;

import java.util.HashMap;
import java.util.Map;

public class DownloadNotifier extends ContextWrapper {
    public final NotificationManager notificationManager;

    public final Map<Long, String> notificationTags = new HashMap<Long, String>();
    /**
     * For episode 42 the tag is "DownloadNotification:42"; later calls return the cached string
     * from notificationTags.
     */
    public final String getNotificationTag(DownloadInfo info) {
        if (!notificationTags.containsKey(info.episodeId)) {
            notificationTags.put(info.episodeId, "DownloadNotification:" + info.episodeId);
        }
        return notificationTags.get(info.episodeId);
    }

    public final Map<Long, Long> notificationTimes = new HashMap<Long, Long>();
    public final Map<Long, PendingIntent> contentIntents = new HashMap<Long, PendingIntent>();
    public final Map<Long, Episode.DownloadStatus> episodeStates = new HashMap<Long, Episode.DownloadStatus>();

    public DownloadNotifier(Context context) {
        super(context);
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        // OREO notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.notification_channel_download);
            // Creating a channel whose id already exists does not reset its importance, so the
            // IMPORTANCE_LOW here only applies when the channel is first made.
            NotificationChannel channel = new NotificationChannel(
                    "download",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
