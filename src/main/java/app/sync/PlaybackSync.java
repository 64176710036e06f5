package app.sync;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.AccountDao;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.dao.PlaybackDao;

import de.greenrobot.dao.query.QueryBuilder;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs Playback rows. Their ids are strings turned into local long keys by Playback.getLongId,
 * and local changes are pushed as PUT requests.
 */
public class PlaybackSync extends EntitySyncHandler<Playback, PlaybackDao, Long> {

    /* Data caches */
    public PlaybackDao playbackDao;

    @Override
    public List<Request> getExtraFilters(SyncRegistry r) {
        ArrayList<Request> requests = new ArrayList<Request>();
        QueryBuilder<Playback> qb = getDao().queryBuilder();
        // This selects playbacks whose sync status is 1 or 2, the same filter that onSyncStart
        // uses.
        qb.where(PlaybackDao.Properties.SyncStatus.in(1, 2));
        List<Playback> list = qb.build().list();

        // The base URL is built once and copied for each playback through newBuilder() before path segments
        // are added.
        HttpUrl url = r.buildRequest(this);
        for (Playback playback : list) {
            // Playbacks missing any of the three values are skipped and no request is made for
            // them.
            if ((playback.getCurrentTime() != null) && (playback.getHighPoint() != null) && (playback.getModifiedDate() != null)) {
                FormBody.Builder b = new FormBody.Builder();
                b.add("currentTime", playback.getCurrentTime().toString());
                b.add("highPoint", playback.getHighPoint().toString());
                // The shared DATE_FORMAT is used so the sent date matches the format the server
                // dates are parsed with.
                b.add("modifiedDate", EntitySyncTask.DATE_FORMAT.format(playback.getModifiedDate()));
                FormBody body = b.build();
                // Append the account id and media id to the URL
                HttpUrl.Builder ub = url.newBuilder();
                // The account and media ids are read without null checks, so both must be set for
                // every playback that passes the check above.
                ub.addPathSegment(playback.getAccountId().toString());
                ub.addPathSegment(playback.getMediaId().toString());
                HttpUrl playbackUrl = ub.build();
                // Playback request at URL, passing body
                Request.Builder pb = new Request.Builder();
                pb.url(playbackUrl);
                pb.put(body);
                // Add final request to the list
                requests.add(pb.build());
            }
        }
        return requests;
    }

    @Override
    public Object markSynced(final JSONObject saved) throws JSONException {
        // The "id" is read as a string, not an int, because playback ids go through getLongId.
        Playback obj = loadById(saved.getString("id"));
        if (obj != null) {
            obj.setSyncStatus(0);
            obj.update();
        }
        return obj;
    }

    /**
     * Resets the sync status of playbacks with a status of 1 or 2.
     * @see #markSynced(org.json.JSONObject)
     */
    @Override
    public void onSyncStart() {
        // This runs at sync start and resets every playback with status 1 or 2 to 0.
        QueryBuilder<Playback> qb = getDao().queryBuilder();
        qb.where(PlaybackDao.Properties.SyncStatus.in(1, 2));
        List<Playback> list = qb.build().list();
        for (Playback playback : list) {
            playback.setSyncStatus(0);
            playback.update();
        }
    }

    @Override
    public Object linkRelations(final JSONObject saved) throws JSONException {
        Playback obj = loadById(saved.getString("id"));
        if (obj != null) {
            if (saved.has("links")) {
                JSONObject links = saved.getJSONObject("links");
                AccountDao accountDao = session.getAccountDao();
                MediaDao mediaDao = session.getMediaDao();
                if (links.has("account")) {
                    // An unknown account id leaves the current account as it is, while a null
                    // account clears it.
                    if (!links.isNull("account")) {
                        Account a = accountDao.load(links.getLong("account"));
                        if (a != null) {
                            obj.setAccount(a);
                        }
                    } else {
                        obj.setAccount(null);
                    }
                }
                if (links.has("media")) {
                    // The "media" value must be a number; unlike "account", a null value here
                    // throws.
                    Media m = mediaDao.load(links.getLong("media"));
                    if (m != null) {
                        obj.setMedia(m);
                        // The back reference on the media is set and saved too, so both sides
                        // point to each other.
                        m.setPlayback(obj);
                        m.update();
                    }
                }
                obj.update();
            }
        }
        return obj;
    }

    @Override
    public Object upsertFromJson(final JSONObject obj) throws JSONException {
        Playback playback = loadById(obj.getString("id"));
        if (playback == null) {
            playback = new Playback();
            playback.setSyncStatus(4);
        }
        // The local key comes from getLongId on the string id, and the raw string is kept as the
        // api id, so loadById and this line must use the same mapping.
        playback.setId(Playback.getLongId(obj.getString("id")));
        playback.setApiId(obj.getString("id"));
        playback.setCurrentTime(obj.getDouble("currentTime"));
        playback.setHighPoint(obj.getDouble("highPoint"));
        playback.setModifiedDate(parseDate(obj.getString("modifiedDate")));
        getDao().insertOrReplace(playback);
        return playback;
    }

    public PlaybackSync(final DaoSession s) {
        super(s);
    }

    @Override
    public String getTableName() {
        return "playbacks";
    }

    @Override
    public Class getEntityClass() {
        return Playback.class;
    }

    @Override
    public String getDateColumn() {
        return PlaybackDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return PlaybackDao.Properties.SyncStatus.columnName;
    }

    @Override
    public PlaybackDao getDao() {
        if (playbackDao == null) {
            playbackDao = session.getPlaybackDao();
        }
        return playbackDao;
    }

    public Playback loadById(final String id) {
        // The lookup must go through the same getLongId mapping used when rows are stored.
        long longId = Playback.getLongId(id);
        return getDao().load(longId);
    }

}
