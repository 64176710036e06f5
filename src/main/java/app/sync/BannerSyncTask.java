/*
 * Maps server banner JSON onto local Banner rows. upsertFromJson copies the text fields and three
 * dates, and markSynced sets status 0. linkRelations only checks that the row exists, as it links
 * no relations.
 */
package app.sync;

import com.lansano.kos.dao.Banner;
import com.lansano.kos.dao.BannerDao;
import com.lansano.kos.dao.DaoSession;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerSyncTask extends EntitySyncTask<Banner, BannerDao, Integer>  {

  /**
   * Returns null and writes nothing when no banner has this API id.
   */
  @Override
  public Banner markSynced(JSONObject json) throws JSONException {
    int bannerId = json.getInt("id");
    Banner banner = findById(bannerId);

    if (banner != null) {
      banner.setSyncStatus(0);
      banner.update();
    }
    return banner;
  }

  @Override
  public Banner linkRelations(JSONObject json) throws JSONException {
    int bannerId = json.getInt("id");
    Banner banner = findById(bannerId);
    if (banner == null) {
      return banner;
    }
    if (json.has("links")) {
      json.getJSONObject("links");
    }

    return banner;
  }

  /**
   * New banners start with status 4; existing ones keep theirs while every field below is
   * overwritten and saved with insertOrReplace.
   */
  @Override
  public Banner upsertFromJson(JSONObject json) throws JSONException {
    int bannerId = json.getInt("id");
    Banner banner = findById(bannerId);
    if (banner == null) {
      banner = new Banner();
      banner.setSyncStatus(4);
    }
    banner.setId(json.getLong("id"));
    banner.setApiId(json.getInt("id"));
    // bodyText is required; buttonText, buttonUrl and title accept JSON null and store null.
    banner.setBodyText(json.getString("bodyText"));
    if (json.isNull("buttonText")) { banner.setButtonText(null); }
    else { banner.setButtonText(json.getString("buttonText")); }
    if (json.isNull("buttonUrl")) { banner.setButtonUrl(null); }
    else { banner.setButtonUrl(json.getString("buttonUrl")); }
    if (json.isNull("title")) { banner.setTitle(null); }
    else { banner.setTitle(json.getString("title")); }
    // Each date string goes through parseDate, so an unparsable value is stored as null instead of
    // failing the upsert.
    banner.setPublishDate(parseDate(json.getString("publishDate")));
    banner.setExpiryDate(parseDate(json.getString("expiryDate")));
    banner.setModifiedDate(parseDate(json.getString("modifiedDate")));
    getDao().insertOrReplace(banner);
    return banner;
  }
  /**
   * A cache filled on first use from this instance's session.
   */
  public BannerDao bannerDao;

  public BannerSyncTask(DaoSession session) {
    super(session);
  }

  @Override
  public String getTableName() {
    return "banners";
  }

  @Override
  public Class getEntityClass() {
    return Banner.class;
  }

  @Override
  public String getDateColumn() {
    return BannerDao.Properties.ModifiedDate.columnName;
  }

  @Override
  public String getStatusColumn() {
    return BannerDao.Properties.SyncStatus.columnName;
  }

  public Banner findById(Integer id) {
    return getDao().load((long)id);
  }

  @Override
  public BannerDao getDao() {
    // Looked up from the session once and reused.
    if (bannerDao == null) {bannerDao = session.getBannerDao();}
    return bannerDao;
  }
}
