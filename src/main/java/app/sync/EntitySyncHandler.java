package app.sync;

import com.lansano.kos.dao.DaoSession;

/**
 * Passes the session to EntitySyncTask and adds no behavior of its own.
 */
public abstract class EntitySyncHandler<T, DAO extends d.a.a.a_2, K> extends EntitySyncTask<T, DAO, K> {

    public EntitySyncHandler(final DaoSession s) {
        super(s);
    }
}
