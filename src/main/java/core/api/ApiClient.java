package core.api;

import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.Media;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * Static helpers shared by the screens, the downloads and the sync: media rules and request building.
 */
public class ApiClient {

    /** Media of the primary edition (or of none) is the chapter itself; any other edition is a commentary. */
    public static boolean isChapter(Media media) {
        // A null edition counts as the chapter; an isPrimary of null counts as not primary.
        return media.getEdition() == null || Boolean.TRUE.equals(media.getEdition().getIsPrimary());
    }

    public static boolean isEditionHidden(Media media) {
        // Hidden exactly when the media is the chapter itself.
        return isChapter(media);
    }

    /** Free when its chapter, or the chapter's episode, is free. */
    public static boolean isFreeMedia(Media media) {
        Chapter chapter = media.getChapter();
        // No chapter means not free; a null flag on the chapter or the episode counts as not free.
        return chapter != null && (Boolean.TRUE.equals(chapter.getIsFree())
                || (chapter.getEpisode() != null && Boolean.TRUE.equals(chapter.getEpisode().getIsFree())));
    }

    public static boolean isPreviewable(Media media) {
        // Preview is allowed for exactly the free media.
        return isFreeMedia(media);
    }

    /** Builds the URL, sets it on the request builder as a GET and appends the built request. */
    public static void addRequest(HttpUrl.Builder urlBuilder, Request.Builder requestBuilder, List<Request> requests) {
        // The URL builder is built on each call; requests must accept additions.
        requests.add(requestBuilder.url(urlBuilder.build()).get().build());
    }

}
