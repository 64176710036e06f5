/*
 * Runs the sync service's actions through SampleAccount.sync for an account added before each
 * test, then checks what the database, SyncStateStore and the sync-complete broadcasts show. The
 * sync type passed with each action is 0 for SYNC, 1 for UPLOAD and 2 for LOAD_MORE throughout.
 * Some tests first set up local rows, a changed playback, a refused token or a blocked cache path,
 * then check how the sync treats them. One test reads the playbacks back from the local server to
 * confirm an upload. Every test ends by resetting the database.
 */
package com.lansano.kos.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import app.sync.SyncStateStore;

import com.lansano.kos.dao.Artwork;
import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.dao.Subscription;
import com.lansano.rap.pc.app.R;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import support.SampleAccount;
import support.StubServer;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class SyncIntentServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private Account account;
    private String token;

    @Before
    public void signIn() throws Exception {
        account = SampleAccount.add(context);
        // The token stored for the app's auth token type; the upload test sends its part before
        // the first colon as the OAuth token.
        token = AccountManager.get(context).peekAuthToken(account, context.getString(R.string.auth_token_type));
    }

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    private void handle(String action, int syncType) {
        SampleAccount.sync(context, account, action, syncType);
    }

    private DaoSession session() {
        // Fetched again on each call, because a test closes and reopens the database and the
        // session then changes.
        return DataProvider.get(context).getDaoSession();
    }

    private Intent lastSyncComplete() {
        // getBroadcastIntents lists every broadcast in sending order, so the last match is the
        // latest sync's result; this is null if no sync has completed.
        Intent last = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.hippo.kos.pc.ACTION_SYNC_COMPLETE".equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void firstSyncStoresAPageThenLoadMoreReachesAllData() {
        SyncStateStore state = new SyncStateStore(context);
        // A fresh store reports NO_DATA before any sync has run.
        assertEquals(SyncStateStore.SyncStatus.NO_DATA, state.getSyncStatus());

        handle("com.lansano.kos.sync.action.SYNC", 0);
        // The first SYNC stores one page: 10 episodes and one account.
        assertEquals(10, session().getEpisodeDao().count());
        assertEquals(1, session().getAccountDao().count());
        assertEquals("sample@example.com", session().getAccountDao().loadAll().get(0).getEmail());
        assertEquals(SyncStateStore.SyncStatus.PARTIAL_DATA, state.getSyncStatus());
        // The default here is true, so false proves the broadcast carried HAS_ERROR set to false.
        assertEquals(false, lastSyncComplete().getBooleanExtra("HAS_ERROR", true));

        handle("com.lansano.kos.sync.action.LOAD_MORE", 2);
        // LOAD_MORE adds the remaining 3 episodes, giving 13, and the state reaches ALL_DATA.
        assertEquals(13, session().getEpisodeDao().count());
        assertEquals(SyncStateStore.SyncStatus.ALL_DATA, state.getSyncStatus());
        assertEquals(2, lastSyncComplete().getIntExtra("SYNC_TYPE", -1));
    }

    @Test
    public void firstSyncDetachesTheLocalRowsItsLinksReplace() {
        // Local rows are set up with ids that the first sync also writes, and they link to each
        // other before the sync runs.
        Episode episode = new Episode(13L);
        episode.setArtworkId(900L);
        Chapter chapter = new Chapter(25L);
        chapter.setArtworkId(901L);
        com.lansano.kos.dao.Account user = new com.lansano.kos.dao.Account(1L);
        user.setSubscriptionId(900L);
        com.lansano.kos.dao.Account other = new com.lansano.kos.dao.Account(900L);
        other.setSubscriptionId(1L);
        session().getEpisodeDao().insert(episode);
        session().getChapterDao().insert(chapter);
        session().getAccountDao().insert(user);
        session().getAccountDao().insert(other);
        session().getArtworkDao().insert(new Artwork(900L, 0, 900, null, 13L, null));
        session().getArtworkDao().insert(new Artwork(901L, 0, 901, null, null, 25L));
        session().getSubscriptionDao().insert(new Subscription(900L, null, null, null, null, 0, 900, null, 1L));
        session().getSubscriptionDao().insert(new Subscription(1L, null, null, null, null, 0, 1, null, 900L));

        handle("com.lansano.kos.sync.action.SYNC", 0);

        // After the sync, the artwork, subscription and account links to the rows it replaced are
        // null.
        assertNull(session().getArtworkDao().load(900L).getEpisodeId());
        assertNull(session().getArtworkDao().load(901L).getChapterId());
        assertNull(session().getSubscriptionDao().load(900L).getAccountId());
        assertNull(session().getAccountDao().load(900L).getSubscriptionId());
        // Account 1 now links to subscription 1, the value the sync wrote, not the 900 set above.
        assertEquals(1L, (long) session().getAccountDao().load(1L).getSubscriptionId());
    }

    @Test
    public void syncAfterTheDatabaseIsReopenedWritesThroughTheNewSession() {
        handle("com.lansano.kos.sync.action.SYNC", 0);
        // Closing and reopening replaces the session, which session() then returns.
        DataProvider.get(context).close();
        DataProvider.get(context).open();

        handle("com.lansano.kos.sync.action.LOAD_MORE", 2);
        // Reaching 13 episodes shows LOAD_MORE wrote through the reopened database.
        assertEquals(13, session().getEpisodeDao().count());
    }

    @Test
    public void changedPlaybackIsPutByTheNextSync() throws Exception {
        handle("com.lansano.kos.sync.action.SYNC", 0);
        Playback playback = session().getPlaybackDao().loadAll().get(0);
        // Sets new times and marks the row changed with status 2, so the UPLOAD run sends it.
        playback.setCurrentTime(2.5);
        playback.setHighPoint(3.5);
        playback.setModifiedDate(new Date());
        playback.setSyncStatus(2);
        playback.update();

        handle("com.lansano.kos.sync.action.UPLOAD", 1);

        // Reads back the server's playbacks with the same OAuth header format the account's token
        // gives.
        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.URL + "playbacks").openConnection();
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token.split(":")[0] + "\"");
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Accepts the value with or without a space after the colon; the body is the failure
            // message.
            assertTrue(body, body.contains("\"currentTime\": 2.5") || body.contains("\"currentTime\":2.5"));
        }
        // After a successful upload the row's sync status is back to 0.
        assertEquals(0, (int) session().getPlaybackDao().load(playback.getId()).getSyncStatus());
    }

    @Test
    public void refusedTokenWritesNothingAndReportsTheError() {
        // With this token the sync fails before anything is stored.
        AccountManager.get(context).setAuthToken(account, context.getString(R.string.auth_token_type), "refused:token");

        handle("com.lansano.kos.sync.action.SYNC", 0);

        assertEquals(0, session().getEpisodeDao().count());
        assertEquals(0, session().getAccountDao().count());
        assertEquals(SyncStateStore.SyncStatus.NO_DATA, new SyncStateStore(context).getSyncStatus());
        // The default here is false, so true must have been set by the sync.
        assertTrue(lastSyncComplete().getBooleanExtra("HAS_ERROR", false));
    }

    @Test
    public void syncWithoutItsCacheDirectoryFailsAndKeepsTheState() throws Exception {
        // A plain file named "sync" takes the path the sync cache directory needs; true confirms
        // the file did not exist before.
        assertTrue(new File(context.getCacheDir(), "sync").createNewFile());

        handle("com.lansano.kos.sync.action.SYNC", 0);

        // The failed sync leaves the state at NO_DATA.
        assertEquals(SyncStateStore.SyncStatus.NO_DATA, new SyncStateStore(context).getSyncStatus());
        assertTrue(lastSyncComplete().getBooleanExtra("HAS_ERROR", false));
    }
}
