/*
 * Restarts every system download that has not succeeded. It removes each such download, finds the
 * media rows pointing at it, and enqueues a fresh request to the same temp file. It then stores
 * the new download id on the media. The database changes are committed in one transaction.
 */
package app.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.download.DownloadService;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RequeueFailedTask implements Runnable {
    public final DownloadService service;

    public RequeueFailedTask(DownloadService service) {
        this.service = service;
    }

    @Override
    public void run() {
        ArrayList<Long> oldDownloads = new ArrayList<Long>();

        Cursor cursor = service.queryAllDownloads();
        int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        while (cursor.moveToNext()) {
            long id = cursor.getLong(idIndex);
            int status = cursor.getInt(statusIndex);
            // Pending, running and paused downloads count as unfinished too, not only failed ones.
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                service.downloadManager.remove(id);
                oldDownloads.add(id);
            }
        }
        cursor.close();

        DaoSession session = DataProvider.get(service.getApplicationContext()).getDaoSession();

        // media whose download id is one of the unfinished downloads
        QueryBuilder<Media> qb = session.getMediaDao().queryBuilder();
        Property downloadIdProperty = MediaDao.Properties.DownloadId;
        // Matches media by old download id; downloads with no media row are removed but never
        // requeued.
        WhereCondition condition = downloadIdProperty.in(oldDownloads.toArray());
        qb.where(condition);

        // The transaction groups the media reads and id updates so they commit together.
        session.getDatabase().beginTransaction();
        try {

            List<Media> media = qb.list();
            Map<Long, DownloadManager.Request> requests
                    = new HashMap<Long, DownloadManager.Request>();

            for (Media m : media) {
                Uri destination = Uri.parse(service.getTempFile(m.getChapter().getEpisode(), m).toURI().toString());

                DownloadManager.Request request
                        = service.buildRequest(Uri.parse(m.getUri()), destination, m.getTitle());

                // Keyed by the old id; if two media share one id, the later request replaces the
                // earlier one.
                requests.put(m.getDownloadId(), request);
            }
            Map<Long, Long> newDownloadIds
                    = new HashMap<Long, Long>();

            for (Long id : oldDownloads) {
                DownloadManager.Request request = requests.get(id);

                if (request != null) {
                    long newId = service.downloadManager.enqueue(request);

                    // For example, old id 15 might become 22; the map lets the loop below move
                    // each media to its new id.
                    newDownloadIds.put(id, newId);
                }
            }

            for (Media m : media) {
                // Every media here came from the query above, so its old id has a request and maps
                // to a new id.
                m.setDownloadId(newDownloadIds.get(m.getDownloadId()));

                m.update();
            }

            session.getDatabase().setTransactionSuccessful();
        }
        finally {
            session.getDatabase().endTransaction();
        }
    }
}
