/*
 * Runs on the main thread as the last step of cancelling one episode's downloads: it refreshes
 * that episode's notification and progress, then sends its download info in a local CANCEL
 * broadcast.
 */
package com.lansano.kos.download;

import static java.util.Collections.singletonList;

import java.util.HashSet;

public class CleanupBroadcastTask implements Runnable {
    public final CleanupFinishTask finishTask;

    public CleanupBroadcastTask(CleanupFinishTask finishTask) {
        this.finishTask = finishTask;
    }

    @Override
    public void run() {
        DownloadService service = finishTask.cleanupTask.service;
        service.updateNotifications(new HashSet<>(singletonList(finishTask.episode)));
        service.broadcastEpisodeAction("com.lansano.kos.download.CANCEL", finishTask.episode);
    }
}
