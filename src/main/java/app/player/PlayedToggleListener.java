/*
 * Click handler that flips a media item's played state through its ChapterFragment owner's
 * listener: a played item is marked unplayed and any other item is marked played, with the owner's
 * account passed along.
 */
package app.player;

import android.view.View;

import com.lansano.kos.dao.Media;

public class PlayedToggleListener implements View.OnClickListener {

    public final ChapterFragment owner;
    public final Media media;

    public PlayedToggleListener(ChapterFragment owner, Media media) {
        this.owner = owner;
        this.media = media;
    }

    @Override
    public void onClick(View view) {
        if (media.getIsPlayed()) {
            owner.listener.onMarkUnplayed(media, owner.account);
        } else {
            owner.listener.onMarkPlayed(media, owner.account);
        }
    }


}
