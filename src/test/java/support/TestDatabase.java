package support;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lansano.kos.dao.DataProvider;

import java.lang.reflect.Field;

import support.util.CommonUtils;

/**
 * Gives each test a database of its own: the app keeps one per process (DataProvider), and one
 * LocalBroadcastManager, whose receivers would outlive the test that registered them.
 */
public final class TestDatabase {

    public static void reset(Context context) throws Exception {
        // Closed before the singleton is dropped, so the old connection is not left open.
        DataProvider.get(context).close();
        // Clearing the private static "instance" makes the next DataProvider.get open a fresh
        // database.
        Field instance = DataProvider.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Keeps one test's token from signing the next test's requests.
        CommonUtils.setCredentials(null);
        // Clearing "mInstance" makes the next getInstance build a manager with no receivers from
        // earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }
}
