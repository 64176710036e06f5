/*
 * Queued on the worker thread after an episode's media removal tasks, so it runs once they have
 * run; it hands the broadcast to the main thread and arms the service's idle stop.
 */
package com.lansano.kos.download;

import com.lansano.kos.dao.Episode;

public class CleanupFinishTask implements Runnable {
    public final EpisodeCleanupTask cleanupTask;
    public final Episode episode;

    public CleanupFinishTask(EpisodeCleanupTask cleanupTask, Episode episode) {
        this.cleanupTask = cleanupTask;
        this.episode = episode;
    }

    @Override
    public void run() {
        cleanupTask.service.mainHandler.post(new CleanupBroadcastTask(this));
        cleanupTask.service.scheduleStopIfIdle();
    }
}
