package app.download;

import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Media;
import com.lansano.kos.download.DownloadService;

import java.util.ArrayList;
import java.util.List;

public class DownloadMediaTask implements Runnable {
    public final DownloadService service;
    public final Long mediaId;
    public DownloadMediaTask(DownloadService service, Long mediaId) {
        this.service = service;
        this.mediaId = mediaId;
    }

    @Override
    public void run() {
        // Unboxing throws NullPointerException if mediaId is null.
        long id = mediaId;
        Media media = DataProvider.get(service.getApplicationContext()).getDaoSession().getMediaDao().load(id);

        if (media != null) {
            List<Media> mediaList = new ArrayList<>(1);
            mediaList.add(media);
            // Status sync takes a list, so the single media is wrapped in one.
            DownloadService.syncMediaStatus(service, mediaList);
        }

        // The idle check is queued on the worker handler so it runs after work already posted
        // there, also when the media is missing, so the service can still stop.
        service.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                service.scheduleStopIfIdle();
            }
        });
    }
}
