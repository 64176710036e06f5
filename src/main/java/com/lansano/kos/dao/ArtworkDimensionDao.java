/*
 * Stores rows that belong to an Artwork through ARTWORK_ID, each with a shortname, two URIs, file
 * size, width, height, dpi and sync status, via greenDAO's AbstractDao. bindValues and both
 * readEntity forms convert between entity fields and columns in the order set by Properties.
 * _queryArtwork_Dimensions returns the rows whose ARTWORK_ID matches one artwork id.
 * Artwork.getDimensions calls it and caches the list, which Artwork.getDimensionByShortname then
 * scans. The query is built once under a lock and run through a per-thread instance.
 */
package com.lansano.kos.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "ARTWORK_DIMENSION".
 */
public class ArtworkDimensionDao extends AbstractDao<ArtworkDimension, Long> {

    public static final String TABLENAME = "ARTWORK_DIMENSION";

    /**
     * Properties of entity ArtworkDimension.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Artwork.getDimensionByShortname matches this column with String.equals against values
         * from ArtworkDimension.ALL_SHORTNAMES, so a row whose shortname is NULL is never found
         * that way.
         */
        public final static Property Shortname = new Property(1, String.class, "shortname", false, "SHORTNAME");
        public final static Property Uri = new Property(2, String.class, "uri", false, "URI");
        public final static Property UriSecure = new Property(3, String.class, "uriSecure", false, "URI_SECURE");
        public final static Property Filesize = new Property(4, Integer.class, "filesize", false, "FILESIZE");
        public final static Property Width = new Property(5, Integer.class, "width", false, "WIDTH");
        public final static Property Height = new Property(6, Integer.class, "height", false, "HEIGHT");
        public final static Property Dpi = new Property(7, Integer.class, "dpi", false, "DPI");
        public final static Property SyncStatus = new Property(8, Integer.class, "syncStatus", false, "SYNC_STATUS");
        /**
         * Holds the owning Artwork's _id, and it is the only column _queryArtwork_Dimensions
         * filters on.
         */
        public final static Property ArtworkId = new Property(9, Long.class, "artworkId", false, "ARTWORK_ID");
    }

    /**
     * Null with the one-argument constructor, in which case attached entities get no session and
     * their delete, update and refresh throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * Built on the first _queryArtwork_Dimensions call and reused after that.
     */
    private Query<ArtworkDimension> artwork_DimensionsQuery;

    public ArtworkDimensionDao(DaoConfig config) {
        super(config);
    }

    public ArtworkDimensionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'ARTWORK_DIMENSION' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SHORTNAME' TEXT," + // 1: shortname
                "'URI' TEXT," + // 2: uri
                "'URI_SECURE' TEXT," + // 3: uriSecure
                "'FILESIZE' INTEGER," + // 4: filesize
                "'WIDTH' INTEGER," + // 5: width
                "'HEIGHT' INTEGER," + // 6: height
                "'DPI' INTEGER," + // 7: dpi
                "'SYNC_STATUS' INTEGER," + // 8: syncStatus
                "'ARTWORK_ID' INTEGER);"); // 9: artworkId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTWORK_DIMENSION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    public void bindValues(SQLiteStatement stmt, ArtworkDimension entity) {
        // Clears the previous entity's values from the reused statement, because each null field
        // below skips its bind and must end up as NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String shortname = entity.getShortname();
        if (shortname != null) {
            // A null shortname, uri or uriSecure is left NULL and reads back as null.
            stmt.bindString(2, shortname);
        }

        String uri = entity.getUri();
        if (uri != null) {
            stmt.bindString(3, uri);
        }

        String uriSecure = entity.getUriSecure();
        if (uriSecure != null) {
            stmt.bindString(4, uriSecure);
        }

        Integer filesize = entity.getFilesize();
        if (filesize != null) {
            // Integer fields are widened to long here and read back with getInt in readEntity.
            stmt.bindLong(5, filesize);
        }

        Integer width = entity.getWidth();
        if (width != null) {
            stmt.bindLong(6, width);
        }

        Integer height = entity.getHeight();
        if (height != null) {
            stmt.bindLong(7, height);
        }

        Integer dpi = entity.getDpi();
        if (dpi != null) {
            stmt.bindLong(8, dpi);
        }

        Integer syncStatus = entity.getSyncStatus();
        if (syncStatus != null) {
            stmt.bindLong(9, syncStatus);
        }

        Long artworkId = entity.getArtworkId();
        if (artworkId != null) {
            // Bind index 10 is ordinal 9 plus one, so adding a column means shifting both the bind
            // indexes and the readEntity offsets.
            stmt.bindLong(10, artworkId);
        }
    }

    @Override
    public void attachEntity(ArtworkDimension entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ArtworkDimension readEntity(Cursor cursor, int offset) {
        // With offset 0, id comes from column 0 and artworkId from column 9; a nonzero offset
        // shifts every read by the same amount.
        ArtworkDimension entity = new ArtworkDimension( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // shortname
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // uri
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // uriSecure
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // filesize
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // width
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // height
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // dpi
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // syncStatus
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // artworkId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ArtworkDimension entity, int offset) {
        // Refills an existing instance field by field, using the same offsets as the constructor
        // form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setShortname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setUri(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUriSecure(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFilesize(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setWidth(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setHeight(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDpi(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setSyncStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setArtworkId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
    }

    /** @inheritdoc */
    @Override
    public Long updateKeyAfterInsert(ArtworkDimension entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, the row id SQLite returns is the new _id.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ArtworkDimension entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the "dimensions" to-many relationship of Artwork. */
    public List<ArtworkDimension> _queryArtwork_Dimensions(Long artworkId) {
        // Only the one-time build is locked, so concurrent first calls cannot create two queries.
        synchronized (this) {
            if (artwork_DimensionsQuery == null) {
                QueryBuilder<ArtworkDimension> queryBuilder = queryBuilder();
                // eq(null) reserves parameter 0, and each call supplies the real artwork id.
                queryBuilder.where(Properties.ArtworkId.eq(null));
                artwork_DimensionsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns an instance for this thread, so setting parameter 0 does not
        // affect other threads sharing the cached query.
        Query<ArtworkDimension> query = artwork_DimensionsQuery.forCurrentThread();
        query.setParameter(0, artworkId);
        // Runs the query on each call, but Artwork stores the result in its dimensions field and
        // reuses it while that field is non-null, so rows added later are not seen there.
        return query.list();
    }
}
