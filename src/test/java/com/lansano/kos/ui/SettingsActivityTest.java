/*
 * Exercises the settings screen over a synced sample account: the summaries it shows, sign-out
 * with its confirmation, the cellular download toggle and the licence entry. Robolectric runs no
 * services by itself, so runServices plays the host. It runs each queued SyncIntentService start
 * synchronously and passes other starts to one shared DownloadService instance, while idle
 * alternates between that service's worker looper and the main looper. Sign-out queues a download
 * cancel and a playback upload. confirmSignOut takes both starts without running them, so tests
 * can replay them around pauses and recreations and check that the account goes only once the
 * upload has run.
 */
package com.lansano.kos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.Playback;
import com.lansano.kos.download.DownloadService;
import com.lansano.kos.sync.SyncIntentService;
import com.lansano.rap.pc.app.R;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import support.SampleAccount;
import support.StubServer;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Kept from setup so the sign-out test can read the token before the account is removed.
     */
    private Account account;
    private ActivityController<SettingsActivity> screen;
    private SettingsActivity activity;
    /**
     * Created on the first non-sync start and then reused, so its worker looper and queue persist
     * across starts.
     */
    private DownloadService downloads;

    @Before
    public void open() throws Exception {
        account = SampleAccount.addAndSync(context);
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = screen.get();
    }

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    private DaoSession session() {
        return DataProvider.get(context).getDaoSession();
    }

    /** Clicks a preference's row as the user does. */
    private void click(String key) {
        ListView list = activity.findViewById(android.R.id.list);
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the fragment's Preference object; a key with no
            // row clicks nothing.
            if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the host: runs the services the app starts until none is left. */
    private void runServices() {
        idle();
        for (Intent service; (service = shadowOf(context).getNextStartedService()) != null; ) {
            if (service.getComponent().getClassName().equals(SyncIntentService.class.getName())) {
                // Each sync start gets a fresh service whose work runs on this thread.
                Robolectric.buildService(SyncIntentService.class, service).create().get().onHandleIntent(service);
            } else {
                if (downloads == null) {
                    downloads = Robolectric.buildService(DownloadService.class, service).create().get();
                }
                downloads.onStartCommand(service, 0, 1);
            }
            // A start can queue further starts, so the loop goes on until the queue stays empty.
            idle();
        }
    }

    private void idle() {
        // Four rounds let work pass back and forth a few times between the download worker and the
        // main thread; a longer chain would be left pending.
        for (int i = 0; i < 4; i++) {
            if (downloads != null) {
                shadowOf(downloads.workerHandler.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsTheAccountNameAndVersion() {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);

        // The sign-out summary carries the account's display name.
        assertEquals(activity.getString(R.string.pref_description_sign_out, "Sam Sample"),
                fragment.findPreference("account_sign_out").getSummary());
        assertEquals("1.0", fragment.findPreference("about_version").getSummary());
    }

    @Test
    public void confirmingSignOutUploadsPlaybacksRemovesTheAccountAndFinishes() throws Exception {
        Playback playback = session().getPlaybackDao().loadAll().get(0);
        playback.setCurrentTime(4.5);
        playback.setModifiedDate(new Date());
        playback.setSyncStatus(2);
        // Gives the first playback a local change to upload: position 4.5, a fresh modified date
        // and sync status 2, all stored by update().
        playback.update();
        // The token is read now because the account is gone once sign-out finishes.
        String token = AccountManager.get(context).peekAuthToken(account, context.getString(R.string.auth_token_type));

        click("account_sign_out");
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runServices();

        HttpURLConnection connection = (HttpURLConnection) new URL(StubServer.URL + "playbacks").openConnection();
        // Asks the stub server for its stored playbacks, using the part of the token before the
        // colon, to see whether the change reached it.
        connection.setRequestProperty("Authorization", "OAuth oauth_token=\"" + token.split(":")[0] + "\"");
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Accepts the JSON with or without a space after the colon.
            assertTrue(body, body.contains("\"currentTime\": 4.5") || body.contains("\"currentTime\":4.5"));
        }
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        assertEquals(0, session().getAccountDao().count());
        assertEquals(0, session().getPlaybackDao().count());
        assertEquals(0, session().getSubscriptionDao().count());
        assertTrue(activity.isFinishing());
        // Sign-out removes the system account and empties the account, playback and subscription
        // tables, and the activity finishes with result code 2.
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancellingSignOutKeepsTheAccount() {
        click("account_sign_out");
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirmation.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        runServices();

        // Cancelling leaves both the system account and its stored row in place.
        assertEquals(1, AccountManager.get(context).getAccounts().length);
        assertEquals(1, session().getAccountDao().count());
        assertFalse(activity.isFinishing());
    }

    /** Confirms the sign-out and takes the two services it starts: the downloads' cancel, then the upload. */
    private Intent[] confirmSignOut() {
        click("account_sign_out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only idles, so both starts stay queued for the caller.
        idle();
        return new Intent[] {shadowOf(context).getNextStartedService(), shadowOf(context).getNextStartedService()};
    }

    @Test
    public void leavingAndReturningDuringSignOutStillWaitsForTheUpload() {
        Intent[] started = confirmSignOut();
        context.startService(started[0]);
        runServices();
        screen.pause().stop().restart().start().resume();
        runServices();
        // Running the cancel and restarting the screen are not enough; the account stays until the
        // upload runs.
        assertEquals(1, AccountManager.get(context).getAccounts().length);

        context.startService(started[1]);
        runServices();
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationAfterTheUploadStillFinishesTheSignOut() {
        Intent[] started = confirmSignOut();
        // Here the upload runs first, and the screen is recreated before the cancel.
        context.startService(started[1]);
        runServices();
        screen.recreate();
        context.startService(started[0]);
        runServices();
        assertEquals(0, AccountManager.get(context).getAccounts().length);
        // screen.get() is now the recreated activity, and it is the one that must finish.
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void aRotationWhileTheAccountIsRemovedStillClearsIt() {
        Intent[] started = confirmSignOut();
        context.startService(started[0]);
        runServices();
        // The upload runs by hand, outside runServices, so the broadcast it posts stays queued.
        Robolectric.buildService(SyncIntentService.class, started[1]).create().get().onHandleIntent(started[1]);
        // the sync-complete broadcast: the account removal starts
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Recreating right after that one task checks that a removal already under way still
        // completes.
        screen.recreate();
        idle();
        assertEquals(0, session().getAccountDao().count());
    }

    @Test
    public void downloadOverCellularReloadsTheQueueOfTheRunningService() throws Exception {
        // The service runs; a media's file is on disk but the row does not know it yet.
        activity.startService(new Intent(activity, DownloadService.class).setAction("com.lansano.kos.download.CLEAN_UP"));
        // Creates the shared DownloadService, which getFinalFile and the reload below need.
        runServices();
        Episode episode = session().getEpisodeDao().loadAll().get(0);
        Media media = episode.getChapters().get(0).getMedia().get(0);
        File file = downloads.getFinalFile(episode, media);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file the media's full size without writing data.
            out.setLength(media.getFilesize());
        }

        // Turning on cellular downloads must make the running service reload its queue, which then
        // finds the complete file.
        click("download_cell");
        idle();

        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_cell", false));
        // clear() drops the session's cached entities, so load reads the row back from the
        // database.
        session().clear();
        assertTrue(session().getMediaDao().load(media.getId()).getIsDownloadComplete());
    }

    @Test
    public void licenceEntryOpensTheLicenceScreenWithItsHtml() {
        click("about_license");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), started.getComponent().getClassName());

        LicenseActivity licence = Robolectric.buildActivity(LicenseActivity.class, started).setup().get();
        // The <fragment> gives its id to the fragment's view, the WebView.
        WebView text = licence.findViewById(R.id.license_fragment);

        // The licence WebView shows exactly the license_text string.
        assertEquals(licence.getString(R.string.license_text), shadowOf(text).getLastLoadDataWithBaseURL().data);
    }
}
