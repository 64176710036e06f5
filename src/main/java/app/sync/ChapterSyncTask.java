/*
 * Maps server chapter JSON onto local Chapter rows in three passes. upsertFromJson copies the
 * scalar fields. linkRelations rewires the one-to-one artwork, the media list and the extra
 * bindings. markSynced sets status 0. The relation pass loads related rows by id through session
 * DAOs and skips ids with no local row. linkRelations and markSynced return null without change
 * when the chapter is not stored.
 */
package app.sync;

import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.ArtworkDao;
import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.ChapterDao;
import com.lansano.kos.dao.ChapterExtraBinding;
import com.lansano.kos.dao.ChapterExtraBindingDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Extra;
import com.lansano.kos.dao.ExtraDao;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterSyncTask extends EntitySyncHandler<Chapter, ChapterDao, Integer>  {

  @Override
  public Chapter markSynced(JSONObject json) throws JSONException {
    int chapterId = json.getInt("id");
    Chapter chapter = findById(chapterId);

    if (chapter != null) {
      chapter.setSyncStatus(0);
      chapter.update();
    }
    return chapter;
  }

  /**
   * Only relations named in links are touched; the chapter.update() after them saves the artwork
   * key held on the chapter.
   */
  @Override
  public Chapter linkRelations(JSONObject json) throws JSONException {
    int chapterId = json.getInt("id");
    Chapter chapter = findById(chapterId);
    if (chapter == null) {
      return chapter;
    }
    if (json.has("links")) {
      JSONObject links = json.getJSONObject("links");
      {
        MediaDao mediaDao = session.getMediaDao();
        ArtworkDao artworkDao = session.getArtworkDao();
        ExtraDao extraDao = session.getExtraDao();
        ChapterExtraBindingDao extraBindingDao = session.getChapterExtraBindingDao();

        // There are three cases. A JSON null clears both sides. An unknown id clears the chapter's
        // link and detaches the old artwork. A found artwork is linked both ways after the old one
        // is detached and saved.
        if (links.has("artwork")) {
          Artwork oldArtwork = chapter.getArtwork();

          if (links.isNull("artwork")) {
            if (oldArtwork != null) {
              oldArtwork.setChapter(null);
              oldArtwork.update();
            }
            chapter.setArtwork(null);
          } else {
            Artwork artwork = artworkDao.load(links.getLong("artwork"));
            if (artwork == null) {
              chapter.setArtwork(null);
              if (oldArtwork != null) {
                oldArtwork.setChapter(null);
                oldArtwork.update();
              }
            } else {
              // If the new artwork is the old one, it is first saved with no chapter, then
              // relinked and saved again, so it ends linked.
              if (oldArtwork != null) {
                oldArtwork.setChapter(null);
                oldArtwork.update();
              }
              chapter.setArtwork(artwork);
              artwork.setChapter(chapter);
              artwork.update();
            }
          }
        }
        if (links.has("media")) {
          JSONArray mediaJson = links.getJSONArray("media");
          // Every current media row is detached and saved, then only the listed ones are
          // reattached; a media row missing from the array ends with no chapter.
          List<Media> media = chapter.getMedia();
          for (Media m : media) {
            m.setChapter(null);
            m.update();
          }
          media.clear();
          for (int i = 0; i < mediaJson.length(); i++) {
            Media m = mediaDao.load(mediaJson.getLong(i));
            if (m != null) {
              m.setChapter(chapter);
              m.update();
              media.add(m);
            }
          }
        }
        if (links.has("extras")) {
          JSONArray extrasJson = links.getJSONArray("extras");
          List<ChapterExtraBinding> extraBindings = chapter.getChapterExtraBindings();
          // Existing bindings are deleted and each extra's cached list reset so it reloads; a new
          // binding is then inserted per known extra id, one per occurrence in the array.
          for (ChapterExtraBinding binding : extraBindings) {
            binding.getExtra().resetChapterExtraBindings();
            binding.delete();
          }
          extraBindings.clear();
          for (int i = 0; i < extrasJson.length(); i++) {
            Extra extra = extraDao.load(extrasJson.getLong(i));
            if (extra != null) {
              ChapterExtraBinding binding = new ChapterExtraBinding();
              binding.setChapter(chapter);
              binding.setExtra(extra);
              extraBindingDao.insert(binding);
              extraBindings.add(binding);
            }
          }
        }
      }
      chapter.update();
    }
    return chapter;
  }

  /**
   * New chapters start with status 4. description and summary accept JSON null and store null. The
   * other fields must be present, or a JSONException is thrown.
   */
  @Override
  public Chapter upsertFromJson(JSONObject json) throws JSONException {
    int chapterId = json.getInt("id");
    Chapter chapter = findById(chapterId);
    if (chapter == null) {
      chapter = new Chapter();
      chapter.setSyncStatus(4);
    }
    chapter.setId(json.getLong("id"));
    chapter.setApiId(json.getInt("id"));
    if (json.isNull("description")) { chapter.setDescription(null); }
     else {chapter.setDescription(json.getString("description")); }
    chapter.setShortname(json.getString("shortname"));
    chapter.setTitle(json.getString("title"));
    chapter.setUri(json.getString("uri"));
    chapter.setModifiedDate(parseDate(json.getString("modifiedDate")));
    // isFree must be present and readable as a boolean, else getBoolean throws JSONException.
    chapter.setIsFree(json.getBoolean("isFree"));
    if (json.isNull("summary")) { chapter.setSummary(null);}
    else {chapter.setSummary(json.getString("summary")); }
    // Example: order 3 stores 3, while order null stores 0.
    chapter.setDisplayOrder(json.isNull("order") ? 0 : json.getInt("order"));
    getDao().insertOrReplace(chapter);
    return chapter;
  }
  /**
   * A cache filled on first use from this instance's session.
   */
  public ChapterDao chapterDao;

  public ChapterSyncTask(DaoSession session) {
    super(session);
  }

  @Override
  public String getTableName() {
    return "chapters";
  }

  @Override
  public Class getEntityClass() {
    return Chapter.class;
  }

  @Override
  public String getDateColumn() {
    return ChapterDao.Properties.ModifiedDate.columnName;
  }

  @Override
  public String getStatusColumn() {
    return ChapterDao.Properties.SyncStatus.columnName;
  }

  public Chapter findById(Integer id) {
    return getDao().load((long)id);
  }

  @Override
  public ChapterDao getDao() {
    if (chapterDao == null) {chapterDao = session.getChapterDao();}
    return chapterDao;
  }
}
