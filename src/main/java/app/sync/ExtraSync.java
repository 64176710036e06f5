/*
 * Synchronises extras and their many-to-many links to chapters, which are stored as separate
 * ChapterExtraBinding rows. upsertFromJson writes the extra's own columns, linkRelations deletes
 * the binding rows and creates them again from a list of chapter ids, and markSynced sets status
 * to 0. Lookups go through loadById and the DAO that getDao caches, so an extra must be upserted
 * before its links are applied.
 */
package app.sync;

import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.ChapterDao;
import com.lansano.kos.dao.ChapterExtraBinding;
import com.lansano.kos.dao.ChapterExtraBindingDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Extra;
import com.lansano.kos.dao.ExtraDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtraSync extends EntitySyncTask<Extra, ExtraDao, Long> {

    /* Data caches */
    public ExtraDao extraDao;

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        // Returns null and writes nothing when the id is not stored.
        Extra extra = loadById(json.getInt("id"));
        if (extra != null) {
            extra.setSyncStatus(0);
            extra.update();
        }
        return extra;
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        Extra extra = loadById(json.getInt("id"));
        if (extra != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");
                ChapterDao chapterDao = session.getChapterDao();
                ChapterExtraBindingDao bindingDao = session.getChapterExtraBindingDao();
                if (links.has("chapters")) {
                    JSONArray chaptersJson = links.getJSONArray("chapters");
                    List<ChapterExtraBinding> bindings = extra.getChapterExtraBindings();
                    // For each old binding, the chapter's cached binding list is reset before the
                    // row is deleted, so that chapter loads its bindings again instead of keeping
                    // the deleted one.
                    for (ChapterExtraBinding binding : bindings) {
                        binding.getChapter().resetChapterExtraBindings();
                        binding.delete();
                    }
                    bindings.clear();
                    for (int i = 0; i < chaptersJson.length(); i++) {
                        Chapter chapter = chapterDao.load(chaptersJson.getLong(i));
                        if (chapter != null) {
                            // One new binding row is inserted for each chapter that is found;
                            // unknown ids add no binding, and the in-memory list is refilled to
                            // match.
                            ChapterExtraBinding binding = new ChapterExtraBinding();
                            binding.setChapter(chapter);
                            binding.setExtra(extra);
                            bindingDao.insert(binding);
                            bindings.add(binding);
                        }
                    }
                }
                // Saves the extra even when links has no chapters key; the binding rows were
                // already written above through their own DAO.
                extra.update();
            }
        }
        return extra;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Extra extra = loadById(json.getInt("id"));
        if (extra == null) {
            extra = new Extra();
            // Only a new extra gets status 4; an existing one keeps its status.
            extra.setSyncStatus(4);
        }
        extra.setId(json.getLong("id"));
        extra.setApiId(json.getInt("id"));
        extra.setTitle(json.getString("title"));
        // A JSON null color is stored as null; title and modifiedDate are required and throw
        // JSONException if missing.
        extra.setColor(json.isNull("color") ? null : json.getString("color"));
        extra.setModifiedDate(parseDate(json.getString("modifiedDate")));
        getDao().insertOrReplace(extra);
        return extra;
    }

    public ExtraSync(final DaoSession session) {
        super(session);
    }

    @Override
    public String getTableName() {
        return "extras";
    }

    @Override
    public Class getEntityClass() {
        return Extra.class;
    }

    @Override
    public String getDateColumn() {
        return ExtraDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return ExtraDao.Properties.SyncStatus.columnName;
    }

    @Override
    public ExtraDao getDao() {
        if (extraDao == null) {
            extraDao = session.getExtraDao();
        }
        return extraDao;
    }


    public Extra loadById(final Integer id) {
        return getDao().load(Long.valueOf(id));
    }

}
