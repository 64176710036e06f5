package app.sync;

import android.database.Cursor;

import com.lansano.kos.dao.EpisodeDao;

import okhttp3.HttpUrl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncRegistry {

  public final List<EntitySyncTask> registeredHandlers = new ArrayList<>(10);

  public final Map<String, EntitySyncTask> handlersByTable = new HashMap<>(10);

  public final Map<Class, String> tableByClass = new HashMap<>(10);

  public final HttpUrl baseUrl;

  public SyncRegistry(HttpUrl baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * A second task with the same table name or entity class replaces that map entry, while registeredHandlers
   * keeps both.
   */
  public void register(EntitySyncTask item) {
    registeredHandlers.add(item);
    handlersByTable.put(item.getTableName(), item);
    tableByClass.put(item.getEntityClass(), item.getTableName());
  }

  public HttpUrl buildUrl(EntitySyncTask task) {
    HttpUrl.Builder b = baseUrl.newBuilder();
    b.addPathSegment(task.getTableName());
    return b.build();
  }
  /**
   * Gives the smallest publish date in the "episodes" table. It is null when no such task is
   * registered or no row has a date. The registered task must be an EpisodeSync, or the cast
   * throws.
   */
  public Date findEarliestPublishDate() {
    EpisodeSync episodes = (EpisodeSync)handlersByTable.get("episodes");
    if (episodes != null) {
      Cursor c = episodes.getDao()
              .getDatabase()
              .query(episodes.getDao().getTablename(), new String[] { "MIN(" + EpisodeDao.Properties.PublishDate.columnName + ")" },
                      null, null, null, null, null);
      try {
        c.moveToFirst();
        if (!c.isNull(0)) { return new Date(c.getLong(0)); }
      }
      finally { c.close(); }
    }
    return null;
  }


  public Date findLatestModifiedDate() {
    Date latest = null;
    for (EntitySyncTask item : registeredHandlers) {
      Date d = item.findLatestDate();
      // Gives the newest date across all tasks. Once a date is held, a task returning null is
      // skipped.
      if ((latest == null || (d != null && d.after(latest)))) {
        latest = d;
      }
    }
    return latest;
  }
}
