package app.sync;

import com.lansano.kos.dao.Banner;
import com.lansano.kos.dao.BannerDao;
import com.lansano.kos.dao.DaoSession;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerSyncTask extends EntitySyncTask<Banner, BannerDao, Integer>  {

  @Override
  public Banner markSynced(JSONObject json) throws JSONException {
    // An id with no local banner changes nothing and gives null.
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
      // The value is ignored. The call throws JSONException only if "links" isn't an object.
      json.getJSONObject("links");
    }

    return banner;
  }

  @Override
  public Banner upsertFromJson(JSONObject item) throws JSONException {
    int bannerId = item.getInt("id");
    Banner entry = findById(bannerId);
    if (entry == null) {
      entry = new Banner();
      // New banners start at status 4. Existing ones keep their status.
      entry.setSyncStatus(4);
    }
    entry.setId(item.getLong("id"));
    entry.setApiId(item.getInt("id"));
    entry.setBodyText(item.getString("bodyText"));
    // These three fields may be absent or null. bodyText and the dates are required keys.
    if (item.isNull("buttonText")) { entry.setButtonText(null); }
    else { entry.setButtonText(item.getString("buttonText")); }
    if (item.isNull("buttonUrl")) { entry.setButtonUrl(null); }
    else { entry.setButtonUrl(item.getString("buttonUrl")); }
    if (item.isNull("title")) { entry.setTitle(null); }
    else { entry.setTitle(item.getString("title")); }
    // A date string that doesn't parse is stored as null rather than failing the item.
    entry.setPublishDate(parseDate(item.getString("publishDate")));
    entry.setExpiryDate(parseDate(item.getString("expiryDate")));
    entry.setModifiedDate(parseDate(item.getString("modifiedDate")));
    getDao().insertOrReplace(entry);
    return entry;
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
    if (bannerDao == null) {bannerDao = session.getBannerDao();}
    return bannerDao;
  }
}
