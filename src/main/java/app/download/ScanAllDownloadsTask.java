package app.download;

import com.lansano.kos.download.DownloadService;

/**
 * SCAN with no media or episode id: brings the download status of every media that belongs to an
 * episode up to date (only those can have a download), as DownloadMediaTask does for one.
 */
public class ScanAllDownloadsTask extends QueueAllMediaTask {

    /**
     * Adds no behaviour of its own; all the work is in QueueAllMediaTask.
     */
    public ScanAllDownloadsTask(DownloadService service) {
        super(service);
    }
}
