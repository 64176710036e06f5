package app.sync;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Edition;
import com.lansano.kos.dao.EditionDao;
import com.lansano.kos.dao.Faculty;
import com.lansano.kos.dao.FacultyDao;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.dao.MediaFacultyBinding;
import com.lansano.kos.dao.MediaFacultyBindingDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs Media rows, including the edition link and the faculty join rows.
 */
public class MediaSync extends EntitySyncHandler<Media, MediaDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public MediaDao mediaDao;

    @Override
    public Object markSynced(final JSONObject saved) throws JSONException {
        Media obj = loadById(saved.getInt("id"));
        if (obj != null) {
            obj.setSyncStatus(0);
            obj.update();
        }
        return obj;
    }

    @Override
    public Object linkRelations(final JSONObject saved) throws JSONException {
        Media obj = loadById(saved.getInt("id"));
        if (obj != null) {
            if (saved.has("links")) {
                JSONObject links = saved.getJSONObject("links");
                EditionDao editionDao = session.getEditionDao();
                FacultyDao facultyDao = session.getFacultyDao();
                MediaFacultyBindingDao mfbDao = session.getMediaFacultyBindingDao();
                // An absent key keeps the edition; a null or unknown edition id clears it.
                if (links.has("edition")) {
                    if (!links.isNull("edition")) {
                        Edition e = editionDao.load(links.getLong("edition"));
                        if (e != null) obj.setEdition(e);
                        else obj.setEdition(null);
                    } else {
                        obj.setEdition(null);
                    }
                }
                if (links.has("faculty")) {
                    JSONArray faculty = links.getJSONArray("faculty");
                    // This mirrors FacultySync from the media side: old join rows are deleted,
                    // each faculty's cache is reset, and rows are reinserted from the array.
                    List<MediaFacultyBinding> toClean = obj.getFacultyMediaBindings();
                    for (MediaFacultyBinding mfb : toClean) {
                        // The cache is reset before delete() while the binding still gives access
                        // to its faculty.
                        mfb.getFaculty().resetFacultyMediaBindings();
                        mfb.delete();
                    }
                    toClean.clear();
                    // Unknown faculty ids are skipped; an empty array leaves this media with no
                    // faculty.
                    for (int i = 0; i < faculty.length(); i++) {
                        Faculty f = facultyDao.load(faculty.getLong(i));
                        if (f != null) {
                            MediaFacultyBinding mfb = new MediaFacultyBinding();
                            mfb.setMedia(obj);
                            mfb.setFaculty(f);
                            mfbDao.insert(mfb);
                            toClean.add(mfb);
                        }
                    }
                }
                obj.update();
            }
        }
        return obj;
    }

    @Override
    public Object upsertFromJson(final JSONObject obj) throws JSONException {
        // The existing row is reused; only new rows start with sync status 4.
        Media media = loadById(obj.getInt("id"));
        if (media == null) {
            media = new Media();
            media.setSyncStatus(4);
        }
        media.setId(obj.getLong("id"));
        media.setApiId(obj.getInt("id"));

        // All of these fields are required; a missing key throws JSONException before anything is
        // written.
        media.setDuration(obj.getDouble("duration"));
        media.setFilesize(obj.getLong("filesize"));
        media.setFilename(obj.getString("filename"));
        media.setUri(obj.getString("uri"));
        media.setUriSecure(obj.getString("uriSecure"));
        media.setMimeType(obj.getString("mimeType"));

        media.setModifiedDate(parseDate(obj.getString("modifiedDate")));

        getDao().insertOrReplace(media);
        return media;
    }

    public MediaSync(DaoSession s) {
        super(s);
    }

    @Override
    public String getTableName() {
        return "media";
    }

    @Override
    public Class getEntityClass() {
        return Media.class;
    }

    @Override
    public String getDateColumn() {
        return MediaDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return MediaDao.Properties.SyncStatus.columnName;
    }

    @Override
    public MediaDao getDao() {
        if (mediaDao == null) {
            mediaDao = session.getMediaDao();
        }
        return mediaDao;
    }

    public Media loadById(final Integer id) {
        return getDao().load(Long.valueOf(id));
    }


}
