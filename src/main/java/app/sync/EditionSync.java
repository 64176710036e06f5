/*
 * Maps edition records from JSON into the local Edition table and keeps the link from media to
 * edition in step. upsertFromJson writes the edition's own columns, linkRelations rebinds media
 * rows by id, and markSynced sets the stored sync status to 0. Each of them finds the row through
 * loadById, which uses the DAO that getDao caches. linkRelations only loads rows that already
 * exist, so an edition, and the media it names, must be upserted before links between them can be
 * made.
 */
package app.sync;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Edition;
import com.lansano.kos.dao.EditionDao;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditionSync extends EntitySyncTask<Edition, EditionDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public EditionDao editionDao;

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        Edition edition = loadById(json.getInt("id"));
        if (edition != null) {
            edition.setSyncStatus(0);
            edition.update();
        }
        return edition;
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        /* Remove the currently bound info */
        Edition edition = loadById(json.getInt("id"));
        if (edition != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");

                MediaDao mediaDao = session.getMediaDao();
                if (links.has("media")) {
                    JSONArray mediaJson = links.getJSONArray("media");
                    // Each media row that points at this edition is detached and saved before the
                    // cached list is cleared, so a media id left out of the new array ends up with
                    // no edition.
                    List<Media> media = edition.getMedia();
                    for (Media m : media) {
                        m.setEdition(null);
                        m.update();
                    }
                    media.clear();
                    for (int i = 0; i < mediaJson.length(); i++) {
                        // Ids with no local Media row are skipped instead of failing the whole
                        // list; for example [3, 99] with only 3 stored binds just media 3.
                        Media m = mediaDao.load(mediaJson.getLong(i));
                        if (m != null) {
                            m.setEdition(edition);
                            m.update();
                            media.add(m);
                        }
                    }
                }
                // Runs whenever links is present, even when it has no media key, so the edition
                // row is saved in both cases.
                edition.update();
            }
        }
        return edition;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Edition edition = loadById(json.getInt("id"));
        if (edition == null) {
            edition = new Edition();
            // Only a newly created row gets status 4; an existing row keeps its status, because
            // only the columns below are overwritten.
            edition.setSyncStatus(4);
        }
        edition.setId(json.getLong("id"));
        edition.setApiId(json.getInt("id"));
        edition.setTitle(json.getString("title"));
        edition.setIsPrimary(json.getBoolean("isPrimary"));
        edition.setModifiedDate(parseDate(json.getString("modifiedDate")));
        // A JSON null order is stored as 0.
        edition.setDisplayOrder(json.isNull("order") ? 0 : json.getInt("order"));
        getDao().insertOrReplace(edition);
        return edition;
    }

    public EditionSync(final DaoSession session) {
        super(session);
    }

    @Override
    public String getTableName() {
        return "editions";
    }

    @Override
    public Class getEntityClass() {
        return Edition.class;
    }

    @Override
    public String getDateColumn() {
        return EditionDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return EditionDao.Properties.SyncStatus.columnName;
    }

    @Override
    public EditionDao getDao() {
        if (editionDao == null) {
            editionDao = session.getEditionDao();
        }
        return editionDao;
    }

    /**
     * Widens the int API id to the Long primary key; upsertFromJson stores the same JSON id as
     * both id and apiId, so this lookup finds rows written there.
     */
    public Edition loadById(final Integer id) {
        return getDao().load(Long.valueOf(id));
    }

}
