/*
 * Runs on the main thread to cancel one episode's downloads: it loads the episode by id and queues
 * a RemoveMediaTask on the worker thread for each media of each chapter, passing both its final
 * and temporary file. A CleanupFinishTask queued behind them runs once they have run.
 */
package com.lansano.kos.download;

import app.download.RemoveMediaTask;

import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;

import java.io.File;

public class EpisodeCleanupTask implements Runnable {
    public final DownloadService service;
    public final Long episodeId;

    public EpisodeCleanupTask(DownloadService service, Long episodeId) {
        this.service = service;
        this.episodeId = episodeId;
    }

    @Override
    public void run() {
        Episode episode = service.loadEpisode(episodeId);
        // An unknown id queues nothing, so no finish broadcast is sent and the idle stop is not
        // armed here.
        if (episode != null) {
            for (Chapter chapter : episode.getChapters())
                for (Media media : chapter.getMedia()) {
                    File mediaFile = service.getFinalFile(episode, media);
                    File partFile = service.getTempFile(episode, media);
                    service.workerHandler.post(new RemoveMediaTask(service, media, mediaFile, partFile));
                }
            service.workerHandler.post(new CleanupFinishTask(EpisodeCleanupTask.this, episode));
        }
    }
}
