/*
 * Keeps local Subscription rows in step with server JSON for the generic EntitySyncTask flow,
 * which supplies the session and helpers such as parseDate. Each JSON method reads the record's
 * "id" and looks the row up through findById, which uses the server id as the local primary key.
 * upsertFromJson writes scalar fields, markSynced resets the sync status, and linkRelations keeps
 * the one-to-one account link consistent on both sides. The DAO is fetched from the session lazily
 * and cached in a public field.
 */
package app.sync;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.Subscription;
import com.lansano.kos.dao.SubscriptionDao;

import de.greenrobot.dao.AbstractDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * EntitySyncTask for {@link Subscription} entities.
 *
 */
public class SubscriptionSyncHandler extends EntitySyncTask {

    @Override
    public SubscriptionDao getDao() {
        // The DAO is obtained once and reused, so every later call shares the same instance from
        // this handler's session.
        if (subscriptionDao == null) subscriptionDao = session.getSubscriptionDao();
        return subscriptionDao;
    }

    @Override
    public String getTableName() {
        return "subscriptions";
    }

    @Override
    public Class getEntityClass() {
        return Subscription.class;
    }

    @Override
    public String getDateColumn() {
        return SubscriptionDao.Properties.ModifiedDate.columnName;
    }

    @Override
    public String getStatusColumn() {
        return SubscriptionDao.Properties.SyncStatus.columnName;
    }

    @Override
    public Object upsertFromJson(JSONObject json) throws JSONException {
        int subscriptionApiId = json.getInt("id");  // extract id
        // The lookup by primary key works because the id is stored as the local key just below, so
        // server and local ids are always equal.
        Subscription subscription = findById(subscriptionApiId);

        if (subscription == null) {
            subscription = new Subscription();
            // Only newly created rows get status 4; an existing row keeps whatever sync status it
            // already had.
            subscription.setSyncStatus(4);
        }

        subscription.setId(json.getLong("id"));
        subscription.setApiId(json.getInt("id"));

        subscription.setTitle(json.getString("title"));
        subscription.setType(json.getString("type"));

        subscription.setStartDate(parseDate(json.getString("startDate")));
        subscription.setExpiryDate(parseDate(json.getString("expiryDate")));
        subscription.setModifiedDate(parseDate(json.getString("modifiedDate")));

        // insertOrReplace covers both paths: a new row is inserted, and an existing row with the
        // same key is overwritten.
        getDao().insertOrReplace(subscription);
        return subscription;
    }

    @Override
    public Object markSynced(JSONObject json) throws JSONException {
        int subscriptionApiId = json.getInt("id");  // extract id
        Subscription subscription = findById(subscriptionApiId);

        // With no local row nothing is written and null is returned.
        if (subscription != null) {     // update data, if exists
            subscription.setSyncStatus(0);
            subscription.update();
        }
        return subscription;
    }

    @Override
    public Object linkRelations(JSONObject json) throws JSONException {
        int subscriptionApiId = json.getInt("id");  // extract id
        Subscription subscription = findById(subscriptionApiId);

        // Without a "links" object the row is left untouched and not even saved.
        if (subscription != null && json.has("links")) {
            JSONObject links = json.getJSONObject("links");
            AbstractDao accountDao = session.getAccountDao();
            Account account; // updated account

            // link account
            if ( links.has("account") ) {
                Account oldAccount = subscription.getAccount();

                // An explicit JSON null unlinks the subscription and clears the back-reference on
                // its previous account.
                if ( links.isNull("account") ) {
                    if (oldAccount != null) {
                        oldAccount.setSubscription(null);
                        oldAccount.update();
                    }
                    subscription.setAccount(null);
                } else {
                    // An account id that has no local row is handled like an unlink, in the else
                    // branch below.
                    account = (Account) accountDao.load(links.getLong("account"));
                    if (account != null) {
                        // The old account and the new one's old subscription are detached first,
                        // so neither keeps pointing at a row that now links elsewhere.
                        if (oldAccount != null) {
                            oldAccount.setSubscription(null);
                            oldAccount.update();
                        }
                        Subscription oldSubscription = account.getSubscription();
                        if (oldSubscription != null) {
                            oldSubscription.setAccount(null);
                            oldSubscription.update();
                        }
                        subscription.setAccount(account);

                        account.setSubscription(subscription);
                        account.update();
                    } else {
                        if (oldAccount != null) {
                            oldAccount.setSubscription(null);
                            oldAccount.update();
                        }
                        subscription.setAccount(null);
                    }
                }
            }

            // Saves the subscription after any link change; this also runs when "links" exists but
            // has no "account" key.
            subscription.update();
        }
        return subscription;
    }

    /**
     * Filled from this instance's session on the first getDao() call.
     */
    public SubscriptionDao subscriptionDao;

    public SubscriptionSyncHandler(DaoSession session) {
        super(session);
    }

    /**
     * apiId must be non-null because it is unboxed to long before loading.
     */
    public Subscription findById(Integer apiId) {
        return getDao().load((long) apiId);
    }
}
