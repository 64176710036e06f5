/*
 * Maps server artwork JSON onto local Artwork rows. upsertFromJson stores only the id, API id and
 * modified date. linkRelations brings in the nested dimensions array, matched by shortname.
 * markSynced sets the row's status to 0. linkRelations and markSynced return null without change
 * unless the artwork row already exists.
 */
package app.sync;

import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.ArtworkDao;
import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.ArtworkDimensionDao;
import com.lansano.kos.dao.DaoSession;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtworkSyncTask extends EntitySyncHandler<Artwork, ArtworkDao, Integer>  {

  /**
   * Sets status 0 and saves, or returns null when no artwork has this API id.
   */
  @Override
  public Artwork markSynced(JSONObject json) throws JSONException {
    int artworkId = json.getInt("id");
    Artwork artwork = findById(artworkId);
    if (artwork != null) {
      artwork.setSyncStatus(0);
      artwork.update();
    }
    return artwork;
  }

  @Override
  public Artwork linkRelations(JSONObject json) throws JSONException {
    int artworkId = json.getInt("id");
    Artwork artwork = findById(artworkId);
    if (artwork == null) {
      return artwork;
    }
    if (json.has("links")) {
      json.getJSONObject("links");
    }
    // Dimensions are matched by shortname; entries without one are skipped, and stored dimensions
    // absent from the array are left in place.
    if (json.has("dimensions")) {
      JSONArray dimensionsJson = json.getJSONArray("dimensions");
      for (int i = 0; i < dimensionsJson.length(); i++) {
        JSONObject dimensionJson = dimensionsJson.getJSONObject(i);
        if (dimensionJson.has("shortname")) {
          ArtworkDimension dimension = artwork.getDimensionByShortname(dimensionJson.getString("shortname"));
          // A missing dimension is inserted first with status 4 and added to the cached list, so
          // the update below has a row to write; its shortname is set afterwards and saved by that
          // update.
          if (dimension == null) {
            dimension = new ArtworkDimension();
            dimension.setArtwork(artwork);
            dimension.setSyncStatus(4);
            List<ArtworkDimension> dimensions = artwork.getDimensions();
            if (artworkDimensionDao == null) {artworkDimensionDao = session.getArtworkDimensionDao();}
            artworkDimensionDao.insert(dimension);
            dimensions.add(dimension);
            dimension.setShortname(dimensionJson.getString("shortname"));
          }
          dimension.setUri(dimensionJson.getString("uri"));
          dimension.setUriSecure(dimensionJson.getString("uriSecure"));
          // filesize, width, height and dpi must be present integers; a missing one throws
          // JSONException and ends the loop, leaving dimensions handled earlier already saved.
          dimension.setFilesize(dimensionJson.getInt("filesize"));
          dimension.setWidth(dimensionJson.getInt("width"));
          dimension.setHeight(dimensionJson.getInt("height"));
          dimension.setDpi(dimensionJson.getInt("dpi"));
          // Status 0 is written for new and matched dimensions alike once all fields are copied.
          dimension.setSyncStatus(0);
          dimension.update();
        }
      }


    }
    return artwork;
  }

  /**
   * New rows start with status 4; existing rows keep theirs while id, API id and modified date are
   * overwritten.
   */
  @Override
  public Artwork upsertFromJson(JSONObject json) throws JSONException {
    int artworkId = json.getInt("id");
    Artwork artwork = findById(artworkId);
    if (artwork == null) {
      artwork = new Artwork();
      artwork.setSyncStatus(4);
    }
    artwork.setId(json.getLong("id"));
    artwork.setApiId(json.getInt("id"));

    artwork.setModifiedDate(parseDate(json.getString("modifiedDate")));
    getDao().insertOrReplace(artwork);
    return artwork;
  }

  /**
   * Filled from the session on the first getDao call.
   */
  public ArtworkDao artworkDao;
  /**
   * A cache filled on first use from this instance's session.
   */
  public ArtworkDimensionDao artworkDimensionDao;

  public ArtworkSyncTask(DaoSession session) {
    super(session);
  }

  @Override
  public String getTableName() {
    return "artwork";
  }

  @Override
  public Class getEntityClass() {
    return Artwork.class;
  }

  @Override
  public String getDateColumn() {
    return ArtworkDao.Properties.ModifiedDate.columnName;
  }

  @Override
  public String getStatusColumn() {
    return ArtworkDao.Properties.SyncStatus.columnName;
  }

  public Artwork findById(Integer id) {
    return getDao().load((long)id);
  }

  @Override
  public ArtworkDao getDao() {
    if (artworkDao == null) {artworkDao = session.getArtworkDao();}
    return artworkDao;
  }
}
