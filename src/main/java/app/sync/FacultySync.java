/*
 * Synchronises faculty records and their many-to-many links to media, which are stored as
 * MediaFacultyBinding rows. upsertFromJson writes the name columns and the modified date,
 * linkRelations replaces every binding for the faculty with one per media id that is found, and
 * markSynced sets status to 0. MediaSync rewrites the same binding table from the media side, so
 * the two classes edit shared rows. As in the other tables, linkRelations only acts on a faculty
 * that upsertFromJson has already stored.
 */
package app.sync;

import com.lansano.kos.dao.DaoSession;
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

public class FacultySync extends EntitySyncTask<Faculty, FacultyDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public FacultyDao facultyDao;

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        // Returns null and writes nothing when the id is not stored.
        Faculty faculty = loadById(json.getInt("id"));
        if (faculty != null) {
            faculty.setSyncStatus(0);
            faculty.update();
        }
        return faculty;
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        Faculty faculty = loadById(json.getInt("id"));
        if (faculty != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");
                MediaDao mediaDao = session.getMediaDao();
                MediaFacultyBindingDao bindingDao = session.getMediaFacultyBindingDao();
                if (links.has("media")) {
                    JSONArray mediaJson = links.getJSONArray("media");
                    // Faculty side of the bindings; for an id pair that both classes name,
                    // whichever of this method and the media-side one in MediaSync runs later
                    // decides the final rows.
                    List<MediaFacultyBinding> bindings = faculty.getFacultyMediaBindings();
                    for (MediaFacultyBinding binding : bindings) {
                        // The media's cached binding list is reset before the row is deleted, so
                        // that media loads its bindings again and does not keep the deleted
                        // binding.
                        binding.getMedia().resetFacultyMediaBindings();
                        binding.delete();
                    }
                    bindings.clear();
                    for (int i = 0; i < mediaJson.length(); i++) {
                        Media media = mediaDao.load(mediaJson.getLong(i));
                        if (media != null) {
                            // A binding is inserted only for media ids that have a local row; for
                            // example [5, 8] with only 8 stored yields a single binding.
                            MediaFacultyBinding binding = new MediaFacultyBinding();
                            binding.setMedia(media);
                            binding.setFaculty(faculty);
                            bindingDao.insert(binding);
                            bindings.add(binding);
                        }
                    }
                }
                // Saves the faculty whenever links is present; the bindings are already persisted
                // by this point.
                faculty.update();
            }
        }
        return faculty;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Faculty faculty = loadById(json.getInt("id"));
        if (faculty == null) {
            faculty = new Faculty();
            // Only a new row gets status 4; an existing row keeps its status.
            faculty.setSyncStatus(4);
        }
        faculty.setId(json.getLong("id"));
        faculty.setApiId(json.getInt("id"));

        // fullName, firstName and lastName are required; a missing key throws JSONException before
        // insertOrReplace runs, so the row is not written.
        faculty.setFullName(json.getString("fullName"));
        faculty.setFirstName(json.getString("firstName"));
        faculty.setLastName(json.getString("lastName"));
        // A JSON null suffix is stored as null.
        faculty.setSuffix(json.isNull("suffix") ? null : json.getString("suffix"));

        faculty.setModifiedDate(parseDate(json.getString("modifiedDate")));

        getDao().insertOrReplace(faculty);
        return faculty;
    }

    public FacultySync(final DaoSession session) {
        super(session);
    }

    @Override
    public String getTableName() {
        return "faculty";
    }

    @Override
    public Class getEntityClass() {
        return Faculty.class;
    }

    @Override
    public String getDateColumn() {
        return FacultyDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return FacultyDao.Properties.SyncStatus.columnName;
    }

    @Override
    public FacultyDao getDao() {
        if (facultyDao == null) {
            facultyDao = session.getFacultyDao();
        }
        return facultyDao;
    }


    public Faculty loadById(final Integer id) {
        return getDao().load(Long.valueOf(id));
    }

}
