/*
 * Listens for playback-status broadcasts and records the player position in the stored playback
 * record for the media being played. When that media has no playback yet, one is created for the
 * account and inserted. Position and the furthest point reached are updated on every event. The
 * record is only saved every tenth event, with a fresh modified date and a sync status of 2.
 */
package app.media.session;

import android.content.Context;
import android.content.Intent;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.dao.PlaybackDao;

import java.util.Date;

public class PlaybackStatusReceiver extends PlayerStatusReceiver {

    public final Account account;
    public final MediaDao mediaDao;
    public final PlaybackDao playbackDao;
    public int eventCount = 0;

    @Override
    public void handleIntent(final Context context, Intent intent) {
        String action = intent.getAction();
        // Only the playback-status action is handled. Any other action falls through and is
        // ignored.
        switch (action) {
            case "com.lansano.kos.media.PLAYBACK_STATUS":
                this.handlePlaybackIntent(intent);
                break;
        }
    }

    public PlaybackStatusReceiver(final Account account, final MediaDao mediaDao, final PlaybackDao playbackDao) {
        this.account = account;
        this.mediaDao = mediaDao;
        this.playbackDao = playbackDao;
    }

    private void handlePlaybackIntent(Intent intent) {
        MediaInfo info = intent.getParcelableExtra("com.lansano.kos.media.MEDIA_INFO");
        PlayerInfo playerInfo = intent.getParcelableExtra("com.lansano.kos.media.PLAYER_INFO");
        if (info == null) {
            return;
        }

        final Media media = this.mediaDao.load(info.mediaId);
        if (media == null) {
            return;
        }

        Playback playback = media.getPlayback();
        // The new record's API ID is "accountId/mediaId", and its numeric ID is derived from that
        // string, so the same account and media always map to the same ID. The sync status is 2
        // only in memory after the insert, and it is saved on the next periodic update.
        if (playback == null) {
            playback = new Playback();
            playback.setMedia(media);
            playback.setAccount(this.account);
            playback.setHighPoint(0.0);
            playback.setSyncStatus(1);
            playback.setApiId(String.format("%s/%s", this.account.getId(), media.getId()));
            playback.setId(Playback.getLongId(playback.getApiId()));
            media.setPlayback(playback);
            this.account.getPlaybacks().add(playback);
            this.playbackDao.insert(playback);
            media.update();
            playback.setSyncStatus(2);
            eventCount = 0;
        }

        // playerInfo must be present, because it is read without a null check. Milliseconds become
        // fractional seconds, for example 12345 ms becomes 12.345.
        double timeSeconds = playerInfo.positionMillis / 1000.0;
        playback.setCurrentTime(timeSeconds);
        // The high point only ever grows, so seeking backwards moves currentTime but leaves the
        // high point at the furthest position reached.
        if (timeSeconds > playback.getHighPoint()) {
            playback.setHighPoint(timeSeconds);
        }

        // Saves only every tenth event. For example, events 1 to 9 change only the in-memory
        // record, and event 10 saves it and resets the counter. Creating a new record also resets
        // the count.
        eventCount += 1;
        if (eventCount == 10) {
            playback.setModifiedDate(new Date());
            playback.setSyncStatus(2);
            playback.update();
            eventCount = 0;
        }
    }

}
