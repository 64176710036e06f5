package app.download;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.download.DownloadService;

import core.api.ApiClient;

public class QueueEpisodeTask implements Runnable {
    public final DownloadService service;
    public final Long episodeId;

    public QueueEpisodeTask(DownloadService service, Long episodeId) {
        this.service = service;
        this.episodeId = episodeId;
    }

    @Override
    public void run() {
        Account account = service.getAccount();
        Episode episode = service.loadEpisode(episodeId);

        if (account != null && episode != null) {
            for (Media media : episode.getFilteredMedia(account)) {
                // Expired or free accounts only queue media that pass ApiClient.isPreviewable; paid
                // accounts queue everything.
                boolean queue = !account.getIsSubscriptionExpiredOrFree() || ApiClient.isPreviewable(media);

                if (queue) {
                    service.enqueueDownload(episode, media);
                }
            }

            // Posting to the worker handler runs this after tasks already queued there.
            service.workerHandler.post(new EpisodeReadyTask(episode));
        }
    }

    public class EpisodeReadyTask implements Runnable {
        public final Episode episode;

        public EpisodeReadyTask(Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // do this just before broadcasting download start, so that the rest of the queued tasks
            // will run before the periodic scan kicks in
            service.mainHandler.post(new StartBroadcastTask());
        }

        public class StartBroadcastTask implements Runnable {
            @Override
            public void run() {
                // The periodic scan starts only after queued work is done, then the start
                // broadcast is sent.
                service.startPeriodicScan();
                service.broadcastEpisodeAction("com.lansano.kos.download.START", episode);
            }
        }
    }
}
