/*
 * Base broadcast receiver for player status. Each broadcast that carries extras replaces
 * playerInfo and mediaInfo with its parcelled values, keeps the old mediaInfo as
 * previousMediaInfo, and only then calls the subclass's handleIntent.
 */
package app.media.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PlayerStatusReceiver extends BroadcastReceiver {

    public MediaInfo mediaInfo;
    public MediaInfo previousMediaInfo;
    /**
     * Until the first broadcast arrives, the player reads as stopped at position 0 with queue
     * index -1.
     */
    public PlayerInfo playerInfo = new PlayerInfo(false, true, false, false, 0, 0, -1);

    public abstract void handleIntent(final Context context, Intent intent);

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getExtras() == null) {
            return;
        }

        this.playerInfo = intent.getParcelableExtra("com.lansano.kos.media.PLAYER_INFO");
        // The current info is shifted before it is overwritten, so handleIntent can compare the
        // old and new media.
        this.previousMediaInfo = this.mediaInfo;
        this.mediaInfo = intent.getParcelableExtra("com.lansano.kos.media.MEDIA_INFO");
        this.handleIntent(context, intent);
    }
}
