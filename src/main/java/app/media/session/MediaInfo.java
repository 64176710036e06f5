/*
 * Parcelable snapshot of one playable media item: IDs, stream and artwork URIs, titles, duration,
 * resume position and edition details. bind copies these fields from a Media entity and its
 * chapter, episode, edition and playback. Instances travel between components as intent extras:
 * they are written by writeToParcel and read back by the Parcel constructor, which must read
 * fields in exactly the same order.
 */
package app.media.session;

import android.os.Parcel;
import android.os.Parcelable;

import core.api.ApiClient;

import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.Media;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MediaInfo implements Parcelable {
    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
    /**
     * Formats the episode publish date as local date and time with a literal T and no zone. The US
     * locale keeps the digits ASCII whatever the device locale.
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public long mediaId = 0L;
    public long chapterId = 0L;
    public long episodeId = 0L;
    /**
     * String fields default to empty rather than null, so a MediaInfo made with the no-arg
     * constructor can be parcelled and displayed without null checks.
     */
    public String uri = "";
    public String thumbUri = "";
    public String coverUri = "";
    public String bannerUri = "";
    public String title = "";
    public String episodeTitle = "";
    public String editionTitle = "";
    public double duration = 0.0;
    public double currentTime = 0.0;
    public boolean downloadComplete = false;
    public String publishDate = "";
    public boolean showEdition = false;
    public boolean extra = false;
    public String parentChapterTitle = "";

    public MediaInfo() {
    }

    /**
     * Reads fields in writeToParcel's order, not in declaration order. For example, editionTitle
     * is read after extra, near the end. Booleans are stored as one byte, and any non-zero byte
     * reads as true.
     */
    public MediaInfo(Parcel in) {
        mediaId = in.readLong();
        chapterId = in.readLong();
        episodeId = in.readLong();
        uri = in.readString();
        thumbUri = in.readString();
        coverUri = in.readString();
        bannerUri = in.readString();
        title = in.readString();
        episodeTitle = in.readString();
        duration = in.readDouble();
        currentTime = in.readDouble();
        downloadComplete = in.readByte() != 0;
        publishDate = in.readString();
        showEdition = in.readByte() != 0;
        extra = in.readByte() != 0;
        editionTitle = in.readString();
        parentChapterTitle = in.readString();
    }

    /**
     * Passing null for all three dimensions leaves cover, thumb and banner URIs empty.
     */
    public MediaInfo(Media media) {
        MediaInfo.this.bind(media, null, null, null);
    }

    public MediaInfo(Media media, ArtworkDimension coverDimension,
                     ArtworkDimension thumbDimension, ArtworkDimension bannerDimension) {
        MediaInfo.this.bind(media, coverDimension, thumbDimension, bannerDimension);
    }

    /**
     * The media's chapter and that chapter's episode are dereferenced without checks, so both must
     * exist. The edition is only touched when it is not hidden. When it is hidden, editionTitle
     * and parentChapterTitle keep their earlier values, which are empty on a fresh object.
     */
    public void bind(Media media, ArtworkDimension coverDimension, ArtworkDimension thumbDimension, ArtworkDimension bannerDimension) {
        this.mediaId = media.getId();
        this.chapterId = media.getChapterId();
        this.episodeId = media.getChapter().getEpisodeId();
        this.uri = media.getUri();
        if (coverDimension != null) {
            this.coverUri = coverDimension.getUri();
        } else {
            this.coverUri = "";
        }
        if (thumbDimension != null) {
            this.thumbUri = thumbDimension.getUri();
        } else {
            this.thumbUri = "";
        }
        if (bannerDimension != null) {
            this.bannerUri = bannerDimension.getUri();
        } else {
            this.bannerUri = "";
        }
        this.episodeTitle = media.getChapter().getEpisode().getTitle();
        this.title = media.getTitle();
        this.duration = media.getDuration();
        // The position is reset first, so media with no playback record, or a record with no
        // current time, starts from 0.0 rather than a previous bind's value.
        this.currentTime = 0.0;
        if (media.getPlayback() != null && media.getPlayback().getCurrentTime() != null) {
            this.currentTime = media.getPlayback().getCurrentTime();
        }
        this.downloadComplete = media.getIsDownloadComplete();
        // showEdition is the inverse of the API client's hidden check. It also gates whether the
        // edition and parent chapter titles are copied.
        this.showEdition = !ApiClient.isEditionHidden(media);
        if (this.showEdition) {
            this.editionTitle = media.getEdition().getTitle();
            Chapter parent = media.getChapter().getParentChapter();
            if (parent != null) {
                this.parentChapterTitle = parent.getTitle();
            }
        }
        this.extra = media.getChapter().isExtra();
        this.publishDate = TIME_FORMAT.format(media.getChapter().getEpisode().getPublishDate());
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the wire format read back by MediaInfo(Parcel). Adding a field
        // means adding it at the same position in both.
        dest.writeLong(mediaId);
        dest.writeLong(chapterId);
        dest.writeLong(episodeId);
        dest.writeString(uri);
        dest.writeString(thumbUri);
        dest.writeString(coverUri);
        dest.writeString(bannerUri);
        dest.writeString(title);
        dest.writeString(episodeTitle);
        dest.writeDouble(duration);
        dest.writeDouble(currentTime);
        dest.writeByte((byte) (downloadComplete ? 1 : 0));
        dest.writeString(publishDate);
        dest.writeByte((byte) (showEdition ? 1 : 0));
        dest.writeByte((byte) (extra ? 1 : 0));
        dest.writeString(editionTitle);
        dest.writeString(parentChapterTitle);
    }
}
