/*
 * Starts from two pairs, account 1 with subscription 1 and account 2 with subscription 2, each
 * stored in the shared DataProvider session. It then applies links that point subscription 1 at
 * account 2. It checks that both former partners lose their link and that both sides of the new
 * pair point at each other.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Subscription;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.TestDatabase;

/**
 * A subscription's own links, as a sync that brings the subscription without its account
 * applies them (a full sync links the account first, through AccountSyncTask).
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionSyncHandlerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        // Each test writes to the database reached through DataProvider, so TestDatabase resets it
        // after every test.
        TestDatabase.reset(context);
    }

    @Test
    public void linkToAnotherAccountDetachesTheOldPartners() throws Exception {
        DaoSession session = DataProvider.get(context).getDaoSession();
        Account first = new Account(1L);
        // Each account points at the subscription with its own id, so both pairs start linked on
        // the account side.
        first.setSubscriptionId(1L);
        Account second = new Account(2L);
        second.setSubscriptionId(2L);
        session.getAccountDao().insert(first);
        session.getAccountDao().insert(second);
        session.getSubscriptionDao().insert(new Subscription(1L, null, null, null, null, 0, 1, null, 1L));
        session.getSubscriptionDao().insert(new Subscription(2L, null, null, null, null, 0, 2, null, 2L));

        // The JSON names subscription id 1 and links it to account 2, which already belongs to
        // subscription 2.
        new SubscriptionSyncHandler(session).linkRelations(new JSONObject("{\"id\":1,\"links\":{\"account\":2}}"));

        // Account 1 and subscription 2 lost their partners. Subscription 1 and account 2 now point
        // at each other.
        assertNull(session.getAccountDao().load(1L).getSubscriptionId());
        assertNull(session.getSubscriptionDao().load(2L).getAccountId());
        assertEquals(2L, (long) session.getSubscriptionDao().load(1L).getAccountId());
        assertEquals(1L, (long) session.getAccountDao().load(2L).getSubscriptionId());
    }
}
