/*
 * Refreshes the stored download status of one episode's media for the current account, then asks
 * the service to stop if it has nothing left to do.
 */
package app.download;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.download.DownloadService;

import java.util.List;

public class DownloadEpisodeTask implements Runnable {
    public final DownloadService service;
    public final Long episodeId;

    public DownloadEpisodeTask(DownloadService service, Long episodeId) {
        this.service = service;
        this.episodeId = episodeId;
    }

    @Override
    public void run() {
        // Unboxing here means a null episodeId throws before any work is done.
        long id = episodeId;
        Episode episode = service.loadEpisode(id);
        Account account = service.getAccount();

        if (account != null && episode != null) {
            List<Media> renewList = episode.getFilteredMedia(account);
            DownloadService.syncMediaStatus(service, renewList);
        }

        // Posted even when the account or episode is missing, so the service can still stop.
        service.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                service.scheduleStopIfIdle();
            }
        });
    }
}
