/*
 * Synchronises playback positions in both directions. Incoming JSON is upserted and linked to its
 * account and media, keyed by a string API id that Playback.getLongId turns into the numeric key.
 * Outgoing changes come from getExtraFilters, which turns each playback with status 1 or 2 into an
 * HTTP PUT carrying its current time, high point and modified date. onSyncStart sets those same
 * rows back to status 0, and markSynced does the same for the id named in a JSON reply.
 */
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

public class PlaybackSync extends EntitySyncHandler<Playback, PlaybackDao, Long> {

    /* Data caches */
    public PlaybackDao playbackDao;

    @Override
    public List<Request> getExtraFilters(SyncRegistry registry) {
        ArrayList<Request> requests = new ArrayList<Request>();
        QueryBuilder<Playback> qb = getDao().queryBuilder();
        // Selects the same status 1 and 2 rows that onSyncStart resets, so a row already reset to
        // 0 there is no longer picked up here.
        qb.where(PlaybackDao.Properties.SyncStatus.in(1, 2));
        List<Playback> playbacks = qb.build().list();

        // The base URL is built once and copied for each playback through newBuilder() before path segments
        // are added.
        HttpUrl url = registry.buildUrl(this);
        for (Playback playback : playbacks) {
            // Rows missing the current time, high point or modified date are skipped and produce
            // no request.
            if ((playback.getCurrentTime() != null) && (playback.getHighPoint() != null) && (playback.getModifiedDate() != null)) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("currentTime", playback.getCurrentTime().toString());
                formBuilder.add("highPoint", playback.getHighPoint().toString());
                // The modified date is sent in the shared EntitySyncTask.DATE_FORMAT.
                formBuilder.add("modifiedDate", EntitySyncTask.DATE_FORMAT.format(playback.getModifiedDate()));
                FormBody body = formBuilder.build();
                // Append the account id and media id to the URL
                HttpUrl.Builder urlBuilder = url.newBuilder();
                // Example: with account 7 and media 12, the request goes to the base URL followed
                // by /7/12; the base HttpUrl itself is left unchanged.
                urlBuilder.addPathSegment(playback.getAccountId().toString());
                urlBuilder.addPathSegment(playback.getMediaId().toString());
                HttpUrl playbackUrl = urlBuilder.build();
                // Playback request at URL, passing body
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(playbackUrl);
                // Sends the three fields as a form-encoded body with PUT.
                requestBuilder.put(body);
                // Add final request to the list
                requests.add(requestBuilder.build());
            }
        }
        return requests;
    }

    @Override
    public Object markSynced(final JSONObject json) throws JSONException {
        // Playback ids are strings, so this reads id with getString where the other tables use
        // getInt.
        Playback playback = loadById(json.getString("id"));
        if (playback != null) {
            playback.setSyncStatus(0);
            playback.update();
        }
        return playback;
    }

    /**
     * Resets the sync status of playbacks with a status of 1 or 2.
     * @see #markSynced(org.json.JSONObject)
     */
    @Override
    public void onSyncStart() {
        QueryBuilder<Playback> qb = getDao().queryBuilder();
        qb.where(PlaybackDao.Properties.SyncStatus.in(1, 2));
        List<Playback> playbacks = qb.build().list();
        for (Playback playback : playbacks) {
            playback.setSyncStatus(0);
            playback.update();
        }
    }

    @Override
    public Object linkRelations(final JSONObject json) throws JSONException {
        // Looks up by the string id through the same conversion used when the row was upserted.
        Playback playback = loadById(json.getString("id"));
        if (playback != null) {
            if (json.has("links")) {
                JSONObject links = json.getJSONObject("links");
                AccountDao accountDao = session.getAccountDao();
                MediaDao mediaDao = session.getMediaDao();
                if (links.has("account")) {
                    // A JSON null account clears the link, but an account id with no local row
                    // leaves the current account unchanged, unlike the edition link in MediaSync.
                    if (!links.isNull("account")) {
                        Account account = accountDao.load(links.getLong("account"));
                        if (account != null) {
                            playback.setAccount(account);
                        }
                    } else {
                        playback.setAccount(null);
                    }
                }
                if (links.has("media")) {
                    // When the media is found, both sides are set and the media row is saved here;
                    // an unknown media id leaves the playback's current media as it is.
                    Media media = mediaDao.load(links.getLong("media"));
                    if (media != null) {
                        playback.setMedia(media);
                        media.setPlayback(playback);
                        media.update();
                    }
                }
                // Saves the playback side of both links whenever links is present.
                playback.update();
            }
        }
        return playback;
    }

    @Override
    public Object upsertFromJson(final JSONObject json) throws JSONException {
        Playback playback = loadById(json.getString("id"));
        if (playback == null) {
            playback = new Playback();
            // Only a new row gets status 4; an existing row keeps its status.
            playback.setSyncStatus(4);
        }
        // The numeric key comes from Playback.getLongId and the raw string is kept as apiId;
        // loadById applies the same conversion, so a later lookup by this id finds this row.
        playback.setId(Playback.getLongId(json.getString("id")));
        playback.setApiId(json.getString("id"));
        // currentTime and highPoint are read as doubles and are required; a missing key throws
        // before insertOrReplace.
        playback.setCurrentTime(json.getDouble("currentTime"));
        playback.setHighPoint(json.getDouble("highPoint"));
        playback.setModifiedDate(parseDate(json.getString("modifiedDate")));
        getDao().insertOrReplace(playback);
        return playback;
    }

    public PlaybackSync(final DaoSession session) {
        super(session);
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

    /**
     * Converts the string API id to the long primary key with the same helper that upsertFromJson
     * uses to set id.
     */
    public Playback loadById(final String id) {
        long longId = Playback.getLongId(id);
        return getDao().load(longId);
    }

}
