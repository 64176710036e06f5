/*
 * Runs on the worker thread behind the scan's removal tasks; it passes the episode set to the main
 * thread for the broadcast and arms the service's idle stop.
 */
package com.lansano.kos.download;

import java.util.Set;

public class ScanFinishTask implements Runnable {
    public final ScanDownloadsTask scanTask;
    public final Set episodes;

    public ScanFinishTask(ScanDownloadsTask scanTask, Set episodes) {
        this.scanTask = scanTask;
        this.episodes = episodes;
    }

    @Override
    public void run() {
        scanTask.service.mainHandler.post(new ScanBroadcastTask(this));
        scanTask.service.scheduleStopIfIdle();
    }
}
