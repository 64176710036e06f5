package app.download;

import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.ChapterDao;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.download.DownloadService;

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

        d.a.a.j.e_2 qb = DataProvider.get(service.getApplicationContext()).getDaoSession().getMediaDao().queryBuilder();
        d.a.a.f_2 chapterIdProperty = MediaDao.Properties.ChapterId;
        // Keeps only media with a chapter id, matching the where clause above.
        qb.a.a(chapterIdProperty.c(), new d.a.a.j.g_2[0]);

        d.a.a.f_2 chapterPrimaryKey = ChapterDao.Properties.Id;
        d.a.a.a_2 chapterDao = qb.e.getSession().getDao(Chapter.class);
        // The join alias continues the numbering after existing joins, J1 for the first.
        String alias = "J" + (qb.d_4.size() + 1);
        // Joins media.chapterId to chapter.id, with "T" as the alias of the media table.
        d.a.a.j.c_2 chapterJoin = new d.a.a.j.c_2<>("T", chapterIdProperty, chapterDao, chapterPrimaryKey, alias);
        qb.d_4.add(chapterJoin);

        // The episode filter is applied to the joined chapter table.
        chapterJoin.f.a(ChapterDao.Properties.EpisodeId.c(), new d.a.a.j.g_2[0]);

        d.a.a.j.d_2 query = qb.a();
        // Syncs the status of all media that belong to an episode.
        DownloadService.syncMediaStatus(service, query.d());

        service.workerHandler.post(new Runnable() {
            @Override
            public void run() {
                service.scheduleStopIfIdle();
            }
        });
    }
}
