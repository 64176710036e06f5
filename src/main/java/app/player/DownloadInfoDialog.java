/*
 * Shows an AlertDialog with a progress bar and a status line for one episode's download. It loads
 * the episode from the episode_id argument and uses the first stored account. Between onStart and
 * onStop it listens for local progress broadcasts to keep both views current. updateStatus reads
 * the episode's download state for that account and rewrites both views; it runs on creation, on
 * every start, and whenever a broadcast names this episode. The hosting activity must implement
 * Callbacks, which receives the cancel button, and presses, cancels and dismissals are reported to
 * AnalyticsTracker.
 */
package app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.analytics.AnalyticsTracker;
import app.download.DownloadInfo;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Episode;
import com.lansano.rap.pc.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog fragment which displays information about an episode
 * which it has started to download.
 */
public class DownloadInfoDialog extends DialogFragment {

    /**
     * Callbacks for activities using {@link DownloadInfoDialog}.
     */
    public interface Callbacks {
        /**
         * Called from the negative button's click handler, before the cancel analytics event is
         * logged.
         */
        void onDownloadCancelled();
    }

    /**
     * Local broadcast action this dialog listens to; it is registered in onStart and removed in
     * onStop, so no updates arrive while the fragment is stopped.
     */
    public static final IntentFilter PROGRESS_FILTER =
            new IntentFilter("com.lansano.kos.download.PROGRESS");

    public static final Callbacks NO_OP_CALLBACKS = new Callbacks() {
        public void onDownloadCancelled() { }
    };

    /**
     * Loaded in onCreateDialog and read by updateStatus, so updateStatus must not run before
     * onCreateDialog.
     */
    public Episode episode;
    /**
     * First row of the account table, or null when the table is empty.
     */
    public Account account;
    /**
     * Taken from the inflated layout in onCreateDialog and rewritten by every updateStatus call.
     */
    public ProgressBar progressBar;
    public TextView statusView;
    public Callbacks callbacks = NO_OP_CALLBACKS;
    /**
     * True from creation until onSaveInstanceState. While it is false, a dismissal logs no Episode
     * Details screen, so a dismiss caused by teardown after state was saved is not counted as the
     * user leaving.
     */
    public boolean shouldLogDismiss;

    /**
     * Ignores broadcasts while the dialog is absent or hidden. Otherwise it collects the episode
     * ids from the DOWNLOAD_INFO list and refreshes only if this episode is among them, so
     * progress for other episodes causes no redraw.
     */
    public final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getDialog() == null || !getDialog().isShowing()) {
                return;
            }
            ArrayList<DownloadInfo> downloadInfos = intent.getParcelableArrayListExtra("DOWNLOAD_INFO");
            ArrayList<Long> ids = new ArrayList<>(downloadInfos.size());

            for (DownloadInfo downloadInfo : downloadInfos) {
                ids.add(downloadInfo.episodeId);
            }

            if (ids.contains(episode.getId())) {
                updateStatus();
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments bundle must carry episode_id and three string resource ids for the title
        // and the two buttons; a missing int key reads as 0.
        long episodeId = getArguments().getLong("episode_id");
        episode = DataProvider.get(getActivity()).getDaoSession().getEpisodeDao().load(episodeId);
        List<Account> userAccounts = DataProvider.get(getActivity()).getDaoSession().getAccountDao().loadAll();
        account = (userAccounts.size() > 0) ? userAccounts.get(0) : null;
        shouldLogDismiss = true;

        int title = getArguments().getInt("title");
        int continueButton = getArguments().getInt("continue_button");
        int cancelButton = getArguments().getInt("cancel_button");

        // Logs the screen only on first creation, not when the dialog is rebuilt from saved state,
        // so a rotation does not count a second view.
        if (savedInstanceState == null) {
            AnalyticsTracker.getInstance(getActivity()).trackScreen("Download Info Dialog");
        }

        View contentView = getActivity().getLayoutInflater()
                .inflate(R.layout.fragment_episode_download_progress, null);

        progressBar = contentView.findViewById(R.id.progress);
        statusView = contentView.findViewById(R.id.status);
        // Fills the views once before the dialog is shown; onStart refreshes them again after
        // registering the receiver.
        updateStatus();

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(contentView)
                .setPositiveButton(continueButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance(getActivity()).trackEvent("Download Info Dialog", "Continue", episode.getTitle(), 0);
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    // The activity is told first, then the event is logged; after onDetach this
                    // reaches the no-op callbacks.
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onDownloadCancelled();
                        AnalyticsTracker.getInstance(getActivity()).trackEvent("Download Info Dialog", "Cancel Download", episode.getTitle(), 0);
                    }
                })
                .create();
    }

    /**
     * Measures against the full file size, or against the free media size when the account's
     * subscription is expired or free. Progress is scaled to 0..1000, so 150 MB downloaded of 600
     * MB gives 250. STOPPED shows the size over an empty bar. RUNNING and PAUSED show downloaded
     * of total with the scaled value. FAILED shows the error message with the last progress, and
     * COMPLETED fills the bar.
     */
    public void updateStatus() {
        long fileSize = episode.getTotalFileSize(account);
        if (account.getIsSubscriptionExpiredOrFree()) {
            fileSize = episode.getTotalFreeMediaFileSize(account);
        }
        int currentProgress = Math.round(episode.getTotalDownloadedBytes(account) * 1000.0F / fileSize);
        switch (episode.getDownloadStatus(account)) {
            case STOPPED:
                statusView.setText(Formatter.formatFileSize(getActivity(), fileSize));
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                progressBar.setProgress(0);
                break;

            case RUNNING:
                statusView.setText(getActivity().getString(R.string.download_status_running,
                        Formatter.formatFileSize(getActivity(), episode.getTotalDownloadedBytes(account)),
                        Formatter.formatFileSize(getActivity(), fileSize)));
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                progressBar.setProgress(currentProgress);
                break;

            case PAUSED:
                statusView.setText(getActivity().getString(R.string.download_status_paused,
                        Formatter.formatFileSize(getActivity(), episode.getTotalDownloadedBytes(account)),
                        Formatter.formatFileSize(getActivity(), fileSize)));
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                progressBar.setProgress(currentProgress);
                break;

            case PENDING:
                statusView.setText(R.string.download_status_pending);
                // PENDING leaves max and progress untouched; every other case calls
                // setIndeterminate(false), so a bar that was pending returns to determinate.
                progressBar.setIndeterminate(true);
                break;

            case FAILED:
                statusView.setText(getActivity().getString(R.string.download_status_error,
                        episode.getDownloadErrorMessage()));
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                progressBar.setProgress(currentProgress);
                break;

            case COMPLETED:
                statusView.setText(getActivity().getString(R.string.download_status_completed,
                        Formatter.formatFileSize(getActivity(), fileSize)));
                progressBar.setIndeterminate(false);
                progressBar.setMax(1000);
                // Filled to the maximum regardless of the byte counts.
                progressBar.setProgress(1000);
                break;

            default:
                // Ignore
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails on attach when the activity lacks Callbacks, rather than at the first cancel
        // click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (Callbacks) activity;
    }

    /**
     * A back press or touch outside is logged as Continue, the same as the positive button.
     */
    public void onCancel(DialogInterface dialog) {
        AnalyticsTracker.getInstance(getActivity()).trackEvent("Download Info Dialog", "Continue", episode.getTitle(), 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so a late click cannot reach a detached activity.
        callbacks = NO_OP_CALLBACKS;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (shouldLogDismiss) {
            AnalyticsTracker.getInstance(getActivity()).trackScreen("Episode Details");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared after the state is saved, so the dismissal that follows during teardown skips
        // the screen log in onDismiss.
        shouldLogDismiss = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered before the refresh. updateStatus picks up changes made while
        // stopped, and the receiver picks up later ones.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(progressReceiver, PROGRESS_FILTER);
        updateStatus();
    }

    @Override
    public void onStop() {
        // Unregistered before super.onStop, mirroring onStart, so the receiver is active only
        // while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
        super.onStop();
    }
}
