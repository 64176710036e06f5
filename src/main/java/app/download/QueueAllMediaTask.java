/*
 * Refreshes the stored download status of every media item attached to a chapter that belongs to
 * an episode, then lets the service stop if it is idle. The whole media table is covered by one
 * query.
 */
package app.download;

import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.ChapterDao;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.download.DownloadService;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

public class QueueAllMediaTask implements Runnable {
    public final DownloadService service;

    public QueueAllMediaTask(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // select * from media
        // inner join chapter
        // on chapterId = chapter.id
        // where chapterId is not null and chapter.episodeId is not null

        QueryBuilder<Media> qb = DataProvider.get(service.getApplicationContext()).getDaoSession().getMediaDao().queryBuilder();
        Property chapterIdProperty = MediaDao.Properties.ChapterId;
        qb.where(chapterIdProperty.isNotNull());

        Property chapterPrimaryKey = ChapterDao.Properties.Id;
        // This is an inner join, so media whose chapterId points at no chapter row are also left
        // out, besides those with a null chapterId.
        Join<Media, Chapter> chapterJoin = qb.join(chapterIdProperty, Chapter.class, chapterPrimaryKey);

        chapterJoin.where(ChapterDao.Properties.EpisodeId.isNotNull());

        Query<Media> query = qb.build();
        // query.list() loads every matching row into memory at once before the status sync starts.
        DownloadService.syncMediaStatus(service, query.list());

        service.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                service.scheduleStopIfIdle();
            }
        });
    }
}
