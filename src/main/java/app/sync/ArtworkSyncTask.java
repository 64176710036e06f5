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

  @Override
  public Artwork markSynced(JSONObject itemSource) throws JSONException {
    int artworkId = itemSource.getInt("id");
    Artwork artwork = findById(artworkId);
    if (artwork != null) {
      artwork.setSyncStatus(0);
      artwork.update();
    }
    return artwork;
  }

  @Override
  public Artwork linkRelations(JSONObject itemSource) throws JSONException {
    int artworkId = itemSource.getInt("id");
    Artwork artwork = findById(artworkId);
    if (artwork == null) {
      return artwork;
    }
    if (itemSource.has("links")) {
      // The value is discarded. The call throws JSONException only when "links" isn't an object.
      itemSource.getJSONObject("links");
    }
    if (itemSource.has("dimensions")) {
      JSONArray dimensions = itemSource.getJSONArray("dimensions");
      for (int i = 0; i < dimensions.length(); i++) {
        JSONObject item = dimensions.getJSONObject(i);
        // Dimensions are matched by shortname. Entries without one are skipped.
        if (item.has("shortname")) {
          ArtworkDimension dimension = artwork.getDimensionByShortname(item.getString("shortname"));
          if (dimension == null) {
            dimension = new ArtworkDimension();
            dimension.setArtwork(artwork);
            // A new dimension is inserted first so it has a key for update below. Shortname and
            // the other fields are saved by that update.
            dimension.setSyncStatus(4);
            List<ArtworkDimension> dimensions2 = artwork.getDimensions();
            if (artworkDimensionDao == null) {artworkDimensionDao = session.getArtworkDimensionDao();}
            artworkDimensionDao.insert(dimension);
            dimensions2.add(dimension);
            dimension.setShortname(item.getString("shortname"));
          }
          dimension.setUri(item.getString("uri"));
          dimension.setUriSecure(item.getString("uriSecure"));
          dimension.setFilesize(item.getInt("filesize"));
          dimension.setWidth(item.getInt("width"));
          dimension.setHeight(item.getInt("height"));
          dimension.setDpi(item.getInt("dpi"));
          // Status 0 is set after all fields, so every listed dimension ends up marked synced.
          dimension.setSyncStatus(0);
          dimension.update();
        }
      }


    }
    return artwork;
  }

  @Override
  public Artwork upsertFromJson(JSONObject item) throws JSONException {
    int artworkId = item.getInt("id");
    Artwork entry = findById(artworkId);
    if (entry == null) {
      entry = new Artwork();
      // New rows start at status 4. Existing rows keep theirs.
      entry.setSyncStatus(4);
    }
    entry.setId(item.getLong("id"));
    entry.setApiId(item.getInt("id"));

    entry.setModifiedDate(parseDate(item.getString("modifiedDate")));
    getDao().insertOrReplace(entry);
    return entry;
  }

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
