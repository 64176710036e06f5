package app.player;

import android.view.View;

import core.api.ApiClient;

import com.lansano.kos.dao.Media;

public class PlayButtonListener implements View.OnClickListener {

    public final ChapterFragment owner;
    public final Media media;

    public PlayButtonListener(ChapterFragment owner, Media media) {
        this.owner = owner;
        this.media = media;
    }

    @Override
    public void onClick(View view) {
        // The play button: by isChapter, a chapter plays as a chapter and anything else as a
        // commentary.
        if (ApiClient.isChapter(media)) {
            // The account is read from the owner at click time, not when the listener was built.
            owner.listener.onChapterSelected(media, owner.account);
        } else {
            owner.listener.onCommentarySelected(media, owner.account);
        }
    }
}
