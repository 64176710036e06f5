/*
 * Base for per-table sync tasks. Subclasses name their table, entity class, DAO, date column and
 * status column, and supply the three JSON passes. This class provides date parsing and
 * status-based queries against that table. SyncRegistry relies on getTableName, getEntityClass and
 * findLatestDate to index tasks and compare them.
 */
package app.sync;

import android.database.Cursor;

import com.lansano.kos.dao.DaoSession;

import de.greenrobot.dao.AbstractDao;

import okhttp3.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EntitySyncTask<T, D extends AbstractDao, K>  {



  abstract public String getTableName();
  abstract public Class getEntityClass();
  abstract public D getDao();
  abstract public String getDateColumn();
  abstract public String getStatusColumn();
  public final DaoSession session;

  /**
   * Hook for extra requests; the default null means this task adds none.
   */
  public List<Request> getExtraFilters(SyncRegistry registry) {
    return null;
  }




  /**
   * Shared by every task; the pattern has no zone field, so strings are read in the zone set just
   * below.
   */
  public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

  static {
    DATE_FORMAT.setTimeZone(SyncRunner.pacificTimeZone);
  }

  /**
   * Returns null instead of throwing when the string does not match the pattern.
   */
  public Date parseDate(String dateString) {
    try {
      return DATE_FORMAT.parse(dateString);
    }
    catch (ParseException e) {
      return null;
    }
  }


  abstract public Object upsertFromJson(JSONObject json) throws JSONException;


  abstract public Object linkRelations(JSONObject json) throws JSONException;


  abstract public Object markSynced(JSONObject json) throws JSONException;

  /**
   * Empty hook that subclasses may override.
   */
  public void onSyncStart() {

  }
  public EntitySyncTask(DaoSession session) {
    this.session = session;
  }

  /**
   * Counts rows whose status column equals status, passed as a bound string argument; a null count
   * yields 0.
   */
  public long countByStatus(int status) {
    Cursor c = getDao().getDatabase().query(
            this.getDao().getTablename(),
            new String[] { "COUNT(1)" },
            this.getStatusColumn() + " = ?",
            new String[] { String.valueOf(status) },
            null,
            null,
            null);
    try {
      c.moveToFirst();
      if (!c.isNull(0)) {
        return c.getLong(0);
      }
      else {
        return 0;
      }
    }
    finally {
      c.close();
    }
  }

  // latest date column value among rows whose sync status is 0
  public Date findLatestDate() {
    Cursor c = getDao().getDatabase().query(
            getDao().getTablename(),
            new String[] { "MAX(" + this.getDateColumn() + ")" },
            getStatusColumn() + " = ?",
            new String[] { String.valueOf(0) },
            null,
            null,
            null);
    try {
      c.moveToFirst();
      if (!c.isNull(0)) {
        // The column is read as a long and taken as epoch milliseconds by the Date constructor.
        return new Date(c.getLong(0));
      }
      else {
        return null;
      }
    }
    finally {
      c.close();
    }
  }

}
