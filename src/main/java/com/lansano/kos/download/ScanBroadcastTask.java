/*
 * Final main-thread step of cancelling all downloads: it refreshes notifications for the episodes
 * the scan touched and sends their download info in a local CANCEL broadcast.
 */
package com.lansano.kos.download;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download.DownloadInfo;

import java.util.ArrayList;

public class ScanBroadcastTask implements Runnable {
    public final ScanFinishTask finishTask;

    public ScanBroadcastTask(ScanFinishTask finishTask) {
        this.finishTask = finishTask;
    }

    @Override
    public void run() {
        DownloadService service = finishTask.scanTask.service;
        service.updateNotifications(finishTask.episodes);

        // Both calls pass the same set, which buildDownloadInfos extends with the episode of each
        // media still holding a DownloadManager id.
        ArrayList<DownloadInfo> downloadInfos = service.buildDownloadInfos(finishTask.episodes);
        Intent intent = new Intent("com.lansano.kos.download.CANCEL");
        intent.putParcelableArrayListExtra("DOWNLOAD_INFO", downloadInfos);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }
}
