/*
 * Synchronises episodes. It upserts their columns from JSON, rewires their single artwork and
 * their list of chapters, sets sync status to 0, and reports the newest stored date.
 * findLatestDate takes the later of the maximum modified date and the maximum publish date, so a
 * publish date later than every edit is the one returned. linkRelations only works on episodes
 * that are already in the table, so upsertFromJson must run for an id first. All table access goes
 * through the DAO that getDao caches.
 */
package app.sync;

import android.database.Cursor;

import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.ArtworkDao;
import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.ChapterDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.EpisodeDao;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeSync extends EntitySyncHandler<Episode, EpisodeDao, Long> {

    /**
     * Filled lazily from this instance's session on the first getDao() call.
     */
    public EpisodeDao episodeDao;

    @Override
    public Date findLatestDate() {
        // Builds MAX aggregates over the whole table with no WHERE clause, so the query yields
        // exactly one row, which is why the result of moveToFirst is not checked.
        StringBuilder modifiedQuery = new StringBuilder("MAX(").append(EpisodeDao.Properties.ModifiedDate.columnName).append(")");
        StringBuilder publishQuery = new StringBuilder("MAX(").append(EpisodeDao.Properties.PublishDate.columnName).append(")");
        Cursor dateCursor = getDao().getDatabase().query(getDao().getTablename(), new String[]{ modifiedQuery.toString(), publishQuery.toString() }, null, null, null, null, null);
        Date last = null;
        Date mod = null;
        Date pub = null;
        try {
            dateCursor.moveToFirst();
            // Each date is read as a long of epoch milliseconds; a SQL NULL, from an empty table
            // or a column that is all null, gives null instead of the epoch.
            mod = (!dateCursor.isNull(0)) ? new Date(dateCursor.getLong(0)) : null;
            pub = (!dateCursor.isNull(1)) ? new Date(dateCursor.getLong(1)) : null;
        } finally {
            dateCursor.close();
        }
        // Example: mod 1000 and pub 2000 returns pub; mod 1000 and pub null returns mod; both null
        // returns null, which is the result for an empty table.
        if (mod != null) {
            if (pub != null) {
                // Return the more recent date of the two
                last = (pub.after(mod)) ? pub : mod;
            } else {
                last = mod;
            }
        } else {
            last = pub;
        }
        return last;
    }

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        Episode episode = loadById(json.getInt("id"));
        if (episode != null) {
            episode.setSyncStatus(0);
            episode.update();
        }
        return episode;
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        /* Remove the currently bound info */
        Episode episode = loadById(json.getInt("id"));
        if (episode != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");
                ChapterDao chapterDao = session.getChapterDao();
                ArtworkDao artworkDao = session.getArtworkDao();
                if (links.has("artwork")) {
                    Artwork oldArtwork = episode.getArtwork();
                    // Three cases: an explicit JSON null, an id with no local row, and a row that
                    // is found; the first two both leave no artwork, and the third swaps in the
                    // new one.
                    if (links.isNull("artwork")) {
                        if (oldArtwork != null) {
                            oldArtwork.setEpisode(null);
                            oldArtwork.update();
                        }
                        episode.setArtwork(null);
                    } else {
                        Artwork artwork = artworkDao.load(links.getLong("artwork"));
                        if (artwork == null) {
                            episode.setArtwork(null);
                            if (oldArtwork != null) {
                                oldArtwork.setEpisode(null);
                                oldArtwork.update();
                            }
                        } else {
                            // The old artwork is detached first, so only the new one keeps this
                            // episode's reference.
                            if (oldArtwork != null) {
                                oldArtwork.setEpisode(null);
                                oldArtwork.update();
                            }
                            // If the new artwork is the same row as the old one, detaching first
                            // and attaching here leaves it attached. The artwork row is saved at
                            // once, while the episode side is saved by the single update() after
                            // both link blocks.
                            episode.setArtwork(artwork);
                            artwork.setEpisode(episode);
                            artwork.update();
                        }
                    }
                }
                if (links.has("chapters")) {
                    JSONArray chaptersJson = links.getJSONArray("chapters");
                    // Existing chapters are unlinked and saved before the cached list is cleared,
                    // so a chapter left out of the new array keeps no episode.
                    List<Chapter> chapters = episode.getChapters();
                    for (Chapter chapter : chapters) {
                        chapter.setEpisode(null);
                        chapter.update();
                    }
                    chapters.clear();
                    for (int i = 0; i < chaptersJson.length(); i++) {
                        // Unknown chapter ids are skipped, and the in-memory list is rebuilt in
                        // the order of the JSON array.
                        Chapter chapter = chapterDao.load(chaptersJson.getLong(i));
                        if (chapter != null) {
                            chapter.setEpisode(episode);
                            chapter.update();
                            chapters.add(chapter);
                        }
                    }
                }
                // Runs whenever links is present, even when neither artwork nor chapters was sent.
                episode.update();
            }
        }
        return episode;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Episode episode = loadById(json.getInt("id"));
        if (episode == null) {
            episode = new Episode();
            // Only a new episode gets status 4; an existing one keeps its status.
            episode.setSyncStatus(4);
        }
        episode.setId(json.getLong("id"));
        episode.setApiId(json.getInt("id"));
        // Only description may be JSON null and is then stored as null; a missing required key
        // throws before insertOrReplace, so nothing is written.
        episode.setDescription(json.isNull("description") ? null : json.getString("description"));
        episode.setShortname(json.getString("shortname"));
        episode.setTitle(json.getString("title"));
        episode.setModifiedDate(parseDate(json.getString("modifiedDate")));
        episode.setPublishDate(parseDate(json.getString("publishDate")));
        episode.setIsFree(json.getBoolean("isFree"));
        getDao().insertOrReplace(episode);
        return episode;
    }

    public EpisodeSync(final DaoSession session) {
        super(session);
    }

    @Override
    public String getTableName() {
        return "episodes";
    }

    @Override
    public Class getEntityClass() {
        return Episode.class;
    }

    @Override
    public String getDateColumn() {
        return EpisodeDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return EpisodeDao.Properties.SyncStatus.columnName;
    }

    @Override
    public EpisodeDao getDao() {
        if (episodeDao == null) {
            episodeDao = session.getEpisodeDao();
        }
        return episodeDao;
    }

    public Episode loadById(final Integer id) {
        return getDao().load(Long.valueOf(id));
    }

}
