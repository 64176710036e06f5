/*
 * Deletes a media item's downloaded and partial files, cancels its system download if one is
 * recorded, then clears its download fields in the database.
 */
package app.download;

import com.lansano.kos.dao.Media;
import com.lansano.kos.download.DownloadService;

import java.io.File;

public class RemoveMediaTask implements Runnable {
    public final DownloadService service;
    public final Media media;
    public final File file;
    public final File partFile;

    public RemoveMediaTask(DownloadService service, Media media, File file, File partFile) {
        this.service = service;
        this.media = media;
        this.file = file;
        this.partFile = partFile;
    }

    @Override
    public void run() {
        // Each delete's result is ignored, so a missing file is not treated as an error.
        file.delete();
        partFile.delete();
        if (media.getDownloadId() != null) {
            service.downloadManager.remove(media.getDownloadId());
        }
        // The entity reset runs on the main handler, after the file and download removal above.
        service.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                media.setDownloadedBytes(0L);
                media.setDownloadStatus(null);
                media.setDownloadReason(null);
                media.setDownloadId(null);
                media.update();
            }
        });
    }
}
