/*
 * Runs on the main thread to cancel every download. It walks all DownloadManager entries, and for
 * each one matched to a media row it queues a RemoveMediaTask on the worker thread and records the
 * episode. A ScanFinishTask carrying the collected episodes is queued after them, so it runs once
 * those removals have run.
 */
package com.lansano.kos.download;

import android.app.DownloadManager;
import android.database.Cursor;

import app.download.RemoveMediaTask;

import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ScanDownloadsTask implements Runnable {
    public final DownloadService service;

    public ScanDownloadsTask(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Set<Episode> updatedEpisodes = new HashSet<>();
        Cursor cursor = service.queryAllDownloads();
        int downloadIdColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        while (cursor.moveToNext()) {
            long currentId = cursor.getLong(downloadIdColumn);
            Media currentMedia = DownloadService.findMediaByDownloadId(service, currentId);
            // Entries that match no media are left in DownloadManager; the CLEAN_UP command
            // removes such orphans.
            if (currentMedia != null) {
                Episode episode = currentMedia.getChapter().getEpisode();
                File mediaFile = service.getFinalFile(episode, currentMedia);
                File partFile = service.getTempFile(episode, currentMedia);
                service.workerHandler.post(new RemoveMediaTask(service, currentMedia, mediaFile, partFile));
                updatedEpisodes.add(episode);
            }
        }
        cursor.close();
        service.workerHandler.post(new ScanFinishTask(this, updatedEpisodes));
    }
}
