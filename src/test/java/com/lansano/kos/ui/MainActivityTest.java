/*
 * Launches MainActivity under Robolectric with no account, an account without data, or a synced
 * account, and checks which screen it starts next. It also checks that the activity queues the
 * download service's CLEAN_UP and SCAN starts. Two tests take the failure path of the
 * security-provider check: one calls onProviderInstallFailed directly, the other installs a Play
 * Store package so the real check runs. Both must end at the TLS warning, and closing it continues
 * to sign-in. closeDatabase resets the store after every test.
 */
package com.lansano.kos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.lansano.kos.download.DownloadService;
import com.lansano.rap.pc.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import support.SampleAccount;
import support.TestDatabase;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabase() throws Exception {
        TestDatabase.reset(context);
    }

    /** Launches the app (no Play Store here, so the provider check is skipped) and gives the next screen. */
    private Intent launch() {
        // setup() runs the whole start-up, and the activity finishes at once after handing over to
        // the next screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertHousekeepingSent();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertHousekeepingSent() {
        ShadowApplication app = shadowOf(context);
        // Takes the next two started services in order, so CLEAN_UP must be queued right before
        // SCAN, with nothing earlier left in the queue.
        for (String action : new String[] {"com.lansano.kos.download.CLEAN_UP", "com.lansano.kos.download.SCAN"}) {
            Intent service = app.getNextStartedService();
            assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
            assertEquals(action, service.getAction());
        }
    }

    /** The TLS warning is showing: closing it goes on to sign-in and the download housekeeping. */
    private void closeTlsWarningAndExpectSignIn(MainActivity activity) {
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.main_tls_warning_message), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, after which sign-in is the next started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertHousekeepingSent();
    }

    @Test
    public void firstLaunchOpensSignInAsAFirstRunAddingAnAccount() {
        Intent next = launch();

        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // Without an account, sign-in opens flagged both as first run and as adding an account of
        // the app's account type.
        assertTrue(next.getBooleanExtra("APP_FIRST_RUN", false));
        assertTrue(next.getBooleanExtra("IS_ADDING_ACCOUNT", false));
        assertEquals(context.getString(R.string.account_type), next.getStringExtra("ACCOUNT_TYPE"));
    }

    @Test
    public void accountWithoutDataOpensSignInWhichRunsTheFirstSync() throws Exception {
        SampleAccount.add(context);
        Intent next = launch();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // With an account present, sign-in is not adding one, and building it queues the first
        // sync.
        assertFalse(next.getBooleanExtra("IS_ADDING_ACCOUNT", false));

        Robolectric.buildActivity(SignInActivity.class, next).setup();
        assertEquals("com.lansano.kos.sync.action.SYNC", shadowOf(context).getNextStartedService().getAction());
    }

    @Test
    public void syncedAccountOpensAllEpisodes() throws Exception {
        SampleAccount.addAndSync(context);
        assertEquals(AllEpisodesActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void unrecoverableProviderFailureShowsTheTlsWarningAndClosingItGoesOn() {
        // Only create() runs, and the failure callback is then called by hand.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        activity.onProviderInstallFailed(8, null);
        // No screen is started while the warning is showing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        closeTlsWarningAndExpectSignIn(activity);
    }

    @Test
    public void withThePlayStoreTheProviderCheckFailsToItsDialogsAndGoesOn() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.nonLocalizedLabel = "Google Play Store";
        // A package named com.android.vending makes the app see a Play Store, so it runs the
        // provider check instead of skipping it.
        shadowOf(context.getPackageManager()).installPackage(store);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The check runs on Play services' own AsyncTask: Play services is missing here.
        String tag = "GooglePlayServicesErrorDialog";
        // Polls up to 500 times, 10 ms apart (about five seconds), draining the main looper each
        // time so the background result can land and add the error dialog fragment.
        for (int i = 0; i < 500 && activity.getFragmentManager().findFragmentByTag(tag) == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().cancel();
        // Cancelling the error dialog must lead on to the TLS warning.
        shadowOf(Looper.getMainLooper()).idle();
        closeTlsWarningAndExpectSignIn(activity);
    }
}
