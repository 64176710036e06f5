package app.player;

import android.view.View;

import app.base.media.store.ApiClient;

import com.lansano.kos.dao.Media;

public class MediaDownloadToggleListener implements View.OnClickListener {

    public final ChapterFragment owner;
    public final Media media;

    public MediaDownloadToggleListener(ChapterFragment owner, Media media) {
        this.owner = owner;
        this.media = media;
    }

    @Override
    public void onClick(View view) {
        // Toggles by whether the media is already downloaded; the listener carries out the
        // download or removal.
        if (ApiClient.isDownloaded(media)) {
            owner.listener.removeDownload(media, owner.account);
        } else {
            owner.listener.startDownload(media, owner.account);
        }
    }
}
