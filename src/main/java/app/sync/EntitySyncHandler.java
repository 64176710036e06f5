/*
 * Abstract subclass of EntitySyncTask that only passes the session up through its constructor.
 */
package app.sync;

import com.lansano.kos.dao.DaoSession;

import de.greenrobot.dao.AbstractDao;

public abstract class EntitySyncHandler<T, DAO extends AbstractDao, K> extends EntitySyncTask<T, DAO, K> {

    public EntitySyncHandler(final DaoSession session) {
        super(session);
    }
}
