/*
 * Synchronises media rows: their file and stream columns, their single edition, and their
 * many-to-many faculty bindings. upsertFromJson writes the columns, linkRelations sets the edition
 * and rebuilds the bindings, and markSynced sets status to 0. EditionSync sets the same
 * media-to-edition link from the edition side, and FacultySync rewrites the same binding rows from
 * the faculty side, so each link can change from either end. Every lookup goes through loadById
 * and the DAO that getDao caches, so a media row must be upserted before its links are applied.
 */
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

public class MediaSync extends EntitySyncHandler<Media, MediaDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public MediaDao mediaDao;

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        // Returns null and writes nothing when the id is not stored.
        Media media = loadById(json.getInt("id"));
        if (media != null) {
            media.setSyncStatus(0);
            media.update();
        }
        return media;
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        Media media = loadById(json.getInt("id"));
        if (media != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");
                EditionDao editionDao = session.getEditionDao();
                FacultyDao facultyDao = session.getFacultyDao();
                MediaFacultyBindingDao bindingDao = session.getMediaFacultyBindingDao();
                if (links.has("edition")) {
                    // A JSON null edition and an id with no local Edition both clear the link;
                    // only a row that is found is set. Without an edition key the current edition
                    // is left alone.
                    if (!links.isNull("edition")) {
                        Edition edition = editionDao.load(links.getLong("edition"));
                        if (edition != null) media.setEdition(edition);
                        else media.setEdition(null);
                    } else {
                        media.setEdition(null);
                    }
                }
                if (links.has("faculty")) {
                    JSONArray facultyJson = links.getJSONArray("faculty");
                    // Media side of MediaFacultyBinding; the existing rows are deleted so the JSON
                    // array becomes the complete set of faculty for this media.
                    List<MediaFacultyBinding> bindings = media.getFacultyMediaBindings();
                    for (MediaFacultyBinding binding : bindings) {
                        // The faculty's cached binding list is reset before deleting, so that
                        // faculty loads its bindings again instead of keeping the deleted row.
                        binding.getFaculty().resetFacultyMediaBindings();
                        binding.delete();
                    }
                    bindings.clear();
                    for (int i = 0; i < facultyJson.length(); i++) {
                        Faculty faculty = facultyDao.load(facultyJson.getLong(i));
                        if (faculty != null) {
                            // One new binding is inserted for each faculty id that has a local
                            // row; unknown ids are skipped.
                            MediaFacultyBinding binding = new MediaFacultyBinding();
                            binding.setMedia(media);
                            binding.setFaculty(faculty);
                            bindingDao.insert(binding);
                            bindings.add(binding);
                        }
                    }
                }
                // A single save covers the edition change; the binding rows were already written
                // through their own DAO.
                media.update();
            }
        }
        return media;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Media media = loadById(json.getInt("id"));
        if (media == null) {
            media = new Media();
            // Only a new row gets status 4; an existing row keeps its status.
            media.setSyncStatus(4);
        }
        media.setId(json.getLong("id"));
        media.setApiId(json.getInt("id"));

        // Every field here is required: a missing key throws JSONException before insertOrReplace,
        // so no partly updated row is saved.
        media.setDuration(json.getDouble("duration"));
        media.setFilesize(json.getLong("filesize"));
        media.setFilename(json.getString("filename"));
        media.setUri(json.getString("uri"));
        media.setUriSecure(json.getString("uriSecure"));
        media.setMimeType(json.getString("mimeType"));

        media.setModifiedDate(parseDate(json.getString("modifiedDate")));

        getDao().insertOrReplace(media);
        return media;
    }

    public MediaSync(DaoSession session) {
        super(session);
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
