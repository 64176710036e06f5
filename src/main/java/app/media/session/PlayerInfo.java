/*
 * Parcelable snapshot of the player's state: play, stop, pause and buffering flags, position in
 * milliseconds, volume and queue index. It is sent alongside MediaInfo in status broadcasts, and
 * the notification and receivers read its position.
 */
package app.media.session;

import android.os.Parcel;
import android.os.Parcelable;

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
    public boolean isPlaying = false;
    public boolean isStopped = false;
    public long positionMillis = 0;
    public boolean isPaused = false;
    public boolean isBuffering = false;
    public float volume = 0;
    public int queueIndex = 0;

    /**
     * The read order must match writeToParcel: the flags in the order isPaused, isStopped,
     * isPlaying, isBuffering, then position, volume and index. The flag order differs from the order
     * the fields are declared in.
     */
    public PlayerInfo(Parcel in) {
        isPaused = in.readByte() != 0;
        isStopped = in.readByte() != 0;
        isPlaying = in.readByte() != 0;
        isBuffering = in.readByte() != 0;
        positionMillis = in.readLong();
        volume = in.readFloat();
        queueIndex = in.readInt();
    }

    /**
     * The parameter order (playing, stopped, paused) differs from the parcel order (paused,
     * stopped, playing), so callers must pass the flags by position carefully.
     */
    public PlayerInfo(boolean isPlaying, boolean isStopped, boolean isPaused,
                      boolean isBuffering, long position, float volume, int index) {
        this.isPaused = isPaused;
        this.isPlaying = isPlaying;
        this.isStopped = isStopped;
        this.isBuffering = isBuffering;
        this.positionMillis = position;
        this.volume = volume;
        this.queueIndex = index;
    }

    /**
     * The division is integer division and happens before rounding, so the result is truncated:
     * 1999 ms gives 1, not 2.
     */
    public int getPositionSeconds() {
        return Math.round(this.positionMillis / 1000);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // isPaused is written first. The order must stay in step with the Parcel constructor.
        dest.writeByte((byte) (isPaused ? 1 : 0));
        dest.writeByte((byte) (isStopped ? 1 : 0));
        dest.writeByte((byte) (isPlaying ? 1 : 0));
        dest.writeByte((byte) (isBuffering ? 1 : 0));
        dest.writeLong(positionMillis);
        dest.writeFloat(volume);
        dest.writeInt(queueIndex);
    }


}
