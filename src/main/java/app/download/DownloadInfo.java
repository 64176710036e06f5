/*
 * Snapshot of one episode's download progress for an account, flattened into plain fields so it
 * can pass between components as a Parcelable. The account-based constructor reads everything from
 * the episode. The parcel constructor and writeToParcel copy the same fields in the same order.
 */
package app.download;

import android.os.Parcel;
import android.os.Parcelable;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Episode;

public class DownloadInfo implements Parcelable {
	public long episodeId = 0;
	public long downloadedBytes = 0;
	public long totalSize = 0;
	public long freeSize = 0;
	public Episode.DownloadStatus status = Episode.DownloadStatus.STOPPED;
	public String title = "";
	public boolean subscriptionExpired = false;

	/**
	 * account is dereferenced directly below, so it must not be null.
	 */
	public DownloadInfo(Account account, Episode episode) {

		// Get the info
		episode.updateComputedFields(account);
		episodeId = episode.getId();
		downloadedBytes = episode.getTotalDownloadedBytes(account);
		totalSize = episode.getTotalFileSize(account);
		status = episode.getDownloadStatus(account);
		title = episode.getTitle();
		freeSize = episode.getTotalFreeMediaFileSize(account);
		subscriptionExpired = account.getIsSubscriptionExpiredOrFree();
	}

	public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator() {
		public DownloadInfo createFromParcel(Parcel in) {
			return new DownloadInfo(in);
		}

		public DownloadInfo[] newArray(int size) {
			return new DownloadInfo[size];
		}
	};

	public DownloadInfo(Parcel in) {
		episodeId = in.readLong();
		downloadedBytes = in.readLong();
		totalSize = in.readLong();

		int statusIndex = in.readInt();

		// Status travels as its ordinal, so both ends need the same DownloadStatus order;
		// reordering or removing a constant changes which status an index maps to.
		status = Episode.DownloadStatus.values()[statusIndex];

		title = in.readString();
		freeSize = in.readLong();
		// Any nonzero byte reads as true; writeToParcel only writes 1 or 0.
		subscriptionExpired = in.readByte() != 0;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(episodeId);
		out.writeLong(downloadedBytes);
		out.writeLong(totalSize);
		out.writeInt(status.ordinal());
		out.writeString(title);
		out.writeLong(freeSize);
		out.writeByte((byte) (subscriptionExpired ? 1 : 0));	}
}
