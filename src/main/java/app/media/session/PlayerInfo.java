package app.media.session;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Player state snapshot sent along with status broadcasts.
 */
public class PlayerInfo implements Parcelable {
    public static final Creator<PlayerInfo> CREATOR = new Creator<PlayerInfo>() {
        @Override
        public PlayerInfo createFromParcel(Parcel in) {
            return new PlayerInfo(in);
        }

        @Override
        public PlayerInfo[] newArray(int size) {
            return new PlayerInfo[size];
        }
    };
    public boolean canSeek = false;
    public boolean isPrepared = false;
    public long positionMillis = 0;
    public boolean isPlaying = false;
    public boolean isBuffering = false;
    public float playbackSpeed = 0;
    public int queueIndex = 0;

    /**
     * The read order must match writeToParcel: the flags in the order isPlaying, isPrepared,
     * canSeek, isBuffering, then position, speed and index. The flag order differs from the order
     * the fields are declared in.
     */
    public PlayerInfo(Parcel in) {
        isPlaying = in.readByte() != 0;
        isPrepared = in.readByte() != 0;
        canSeek = in.readByte() != 0;
        isBuffering = in.readByte() != 0;
        positionMillis = in.readLong();
        playbackSpeed = in.readFloat();
        queueIndex = in.readInt();
    }

    public PlayerInfo(boolean canSeek, boolean isPrepared, boolean isPlaying,
                      boolean isBuffering, long position, float playbackSpeed, int index) {
        this.isPlaying = isPlaying;
        this.canSeek = canSeek;
        this.isPrepared = isPrepared;
        this.isBuffering = isBuffering;
        this.positionMillis = position;
        this.playbackSpeed = playbackSpeed;
        this.queueIndex = index;
    }

    public int getPositionSeconds() {
        // Integer division happens first, so the value is truncated rather than rounded: 1999 ms
        // gives 1.
        return Math.round(this.positionMillis / 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (isPlaying ? 1 : 0));
        dest.writeByte((byte) (isPrepared ? 1 : 0));
        dest.writeByte((byte) (canSeek ? 1 : 0));
        dest.writeByte((byte) (isBuffering ? 1 : 0));
        dest.writeLong(positionMillis);
        dest.writeFloat(playbackSpeed);
        dest.writeInt(queueIndex);
    }


}
