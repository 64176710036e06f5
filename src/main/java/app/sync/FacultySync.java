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

/**
 * Syncs Faculty rows; faculty links to media through MediaFacultyBinding join rows.
 */
public class FacultySync extends EntitySyncTask<Faculty, FacultyDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public FacultyDao facultyDao;

    @Override
    public Object markSynced(final JSONObject saved) throws JSONException {
        Faculty obj = loadById(saved.getInt("id"));
        if (obj != null) {
            obj.setSyncStatus(0);
            obj.update();
        }
        return obj;
    }

    @Override
    public Object linkRelations(final JSONObject saved) throws JSONException {
        Faculty obj = loadById(saved.getInt("id"));
        if (obj != null) {
            if (saved.has("links")) {
                JSONObject links = saved.getJSONObject("links");
                MediaDao mediaDao = session.getMediaDao();
                MediaFacultyBindingDao mfbDao = session.getMediaFacultyBindingDao();
                if (links.has("media")) {
                    JSONArray media = links.getJSONArray("media");
                    // All existing join rows for this faculty are deleted, and each media's cached
                    // binding list is reset so it does not keep the stale rows.
                    List<MediaFacultyBinding> toClean = obj.getFacultyMediaBindings();
                    for (MediaFacultyBinding mfb : toClean) {
                        mfb.getMedia().resetFacultyMediaBindings();
                        mfb.delete();
                    }
                    toClean.clear();
                    // One binding is inserted per known media id, and unknown ids are skipped.
                    // Repeated ids give duplicate bindings.
                    for (int i = 0; i < media.length(); i++) {
                        Media m = mediaDao.load(media.getLong(i));
                        if (m != null) {
                            MediaFacultyBinding mfb = new MediaFacultyBinding();
                            mfb.setMedia(m);
                            mfb.setFaculty(obj);
                            mfbDao.insert(mfb);
                            // The cached list mirrors the inserted rows so callers see the new
                            // bindings at once.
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
        // The existing row is reused; only new rows are marked with sync status 4.
        Faculty faculty = loadById(obj.getInt("id"));
        if (faculty == null) {
            faculty = new Faculty();
            faculty.setSyncStatus(4);
        }
        faculty.setId(obj.getLong("id"));
        faculty.setApiId(obj.getInt("id"));

        faculty.setFullName(obj.getString("fullName"));
        faculty.setFirstName(obj.getString("firstName"));
        faculty.setLastName(obj.getString("lastName"));
        // A null "suffix" is stored as null; the name fields are required and a missing one
        // throws.
        faculty.setSuffix(obj.isNull("suffix") ? null : obj.getString("suffix"));

        faculty.setModifiedDate(parseDate(obj.getString("modifiedDate")));

        getDao().insertOrReplace(faculty);
        return faculty;
    }

    public FacultySync(final DaoSession s) {
        super(s);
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
