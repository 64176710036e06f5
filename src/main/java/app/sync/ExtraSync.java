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

/**
 * Syncs Extra rows; extras link to chapters through ChapterExtraBinding join rows.
 */
public class ExtraSync extends EntitySyncTask<Extra, ExtraDao, Long> {

    /* Data caches */
    public ExtraDao extraDao;

    @Override
    public Object markSynced(final JSONObject saved) throws JSONException {
        Extra obj = loadById(saved.getInt("id"));
        if (obj != null) {
            obj.setSyncStatus(0);
            obj.update();
        }
        return obj;
    }

    @Override
    public Object linkRelations(final JSONObject saved) throws JSONException {
        Extra obj = loadById(saved.getInt("id"));
        if (obj != null) {
            if (saved.has("links")) {
                JSONObject links = saved.getJSONObject("links");
                ChapterDao chapterDao = session.getChapterDao();
                ChapterExtraBindingDao cebDao = session.getChapterExtraBindingDao();
                if (links.has("chapters")) {
                    JSONArray chapters = links.getJSONArray("chapters");
                    // Old bindings are deleted instead of edited, and each chapter's cached
                    // binding list is reset so it reloads without the deleted rows.
                    List<ChapterExtraBinding> toClean = obj.getChapterExtraBindings();
                    for (ChapterExtraBinding ceb : toClean) {
                        // This runs before delete() while the binding still gives access to its
                        // chapter.
                        ceb.getChapter().resetChapterExtraBindings();
                        ceb.delete();
                    }
                    toClean.clear();
                    // A new join row is inserted for each known chapter id. Unknown ids are
                    // skipped, and repeated ids insert duplicate bindings.
                    for (int i = 0; i < chapters.length(); i++) {
                        Chapter c = chapterDao.load(chapters.getLong(i));
                        if (c != null) {
                            ChapterExtraBinding ceb = new ChapterExtraBinding();
                            ceb.setChapter(c);
                            ceb.setExtra(obj);
                            cebDao.insert(ceb);
                            // The cached list is kept in step with the inserts so no reload is
                            // needed.
                            toClean.add(ceb);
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
        // The existing row is reused when present; new rows get sync status 4.
        Extra extra = loadById(obj.getInt("id"));
        if (extra == null) {
            extra = new Extra();
            extra.setSyncStatus(4);
        }
        extra.setId(obj.getLong("id"));
        extra.setApiId(obj.getInt("id"));
        extra.setTitle(obj.getString("title"));
        // A null "color" is stored as null; "title" and "modifiedDate" are required.
        extra.setColor(obj.isNull("color") ? null : obj.getString("color"));
        extra.setModifiedDate(parseDate(obj.getString("modifiedDate")));
        getDao().insertOrReplace(extra);
        return extra;
    }

    public ExtraSync(final DaoSession s) {
        super(s);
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
