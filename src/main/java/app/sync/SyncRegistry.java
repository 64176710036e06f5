/*
 * Keeps the sync tasks in registration order, plus lookups by table name and by entity class. It
 * builds each task's endpoint URL and answers date questions by querying the tasks' tables.
 */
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
  public void register(EntitySyncTask handler) {
    registeredHandlers.add(handler);
    handlersByTable.put(handler.getTableName(), handler);
    tableByClass.put(handler.getEntityClass(), handler.getTableName());
  }

  /**
   * Appends the task's table name, for example accounts, as one path segment after the base URL.
   */
  public HttpUrl buildUrl(EntitySyncTask task) {
    HttpUrl.Builder builder = baseUrl.newBuilder();
    builder.addPathSegment(task.getTableName());
    return builder.build();
  }
  public Date findEarliestPublishDate() {
    // The task under episodes is cast to EpisodeSync; returns null when none is registered or the
    // table holds no publish date.
    EpisodeSync episodeHandler = (EpisodeSync)handlersByTable.get("episodes");
    if (episodeHandler != null) {
      Cursor c = episodeHandler.getDao()
              .getDatabase()
              .query(episodeHandler.getDao().getTablename(), new String[] { "MIN(" + EpisodeDao.Properties.PublishDate.columnName + ")" },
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
    for (EntitySyncTask handler : registeredHandlers) {
      Date date = handler.findLatestDate();
      // Keeps the latest non-null date, since a null date only replaces a null latest. Example:
      // null, then A, then a later B gives B; all null gives null.
      if ((latest == null || (date != null && date.after(latest)))) {
        latest = date;
      }
    }
    return latest;
  }
}
