/*
 * Shows a dialog whose message and buttons are chosen from the first stored account's subscription
 * state, and reports each choice to AnalyticsTracker. The MediaInfo passed to newInstance is
 * stored under the argument key title, and only its editionTitle is used as the event label, or an
 * empty string when it is absent. The positive button opens the sign-up URI in a viewer, while the
 * negative button and cancelling both record Continue. onDismiss reports the Episode Details
 * screen unless instance state has already been saved.
 */
package app.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.analytics.AnalyticsTracker;
import app.media.session.MediaInfo;

import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.DataProvider;
import com.lansano.rap.pc.app.R;

import java.util.List;

public class PaidChapterDialog extends DialogFragment {

    /**
     * Set true on each dialog creation and false once state is saved, so a dismissal after saving,
     * as when the activity is torn down, does not report the Episode Details screen.
     */
    public boolean trackDismiss;
    public Account account;

    @Override
    public void onCancel(DialogInterface dialog) {
        MediaInfo mediaInfo = getArguments().getParcelable("title");
        String title = mediaInfo == null ? "" : mediaInfo.editionTitle;
        AnalyticsTracker.getInstance(getActivity()).trackEvent("Paid Chapter Dialog", "Continue", title, 0);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context activity = getActivity();

        MediaInfo mediaInfo = getArguments().getParcelable("title");
        final String title = mediaInfo == null ? "" : mediaInfo.editionTitle;

        List<Account> accounts = DataProvider.get(getActivity())
                .getDaoSession()
                .getAccountDao()
                .loadAll();
        account = accounts.size() > 0 ? accounts.get(0) : null;
        trackDismiss = true;

        // The screen is tracked only on first creation, not when the dialog is rebuilt from saved
        // state.
        if (savedInstanceState == null) {
            AnalyticsTracker.getInstance(getActivity()).trackScreen("Paid Chapter Dialog");
        }

        int message;
        int yesLabel;
        int noLabel;

        // Expired is checked before free, so an account that is both expired and free gets the
        // expired wording; a null account falls through to the unknown wording.
        if (account != null && account.getIsSubscriptionExpired()) {
            yesLabel = R.string.paid_episode_expired_account_yes;
            noLabel = R.string.paid_episode_expired_account_no;
            message = R.string.paid_episode_expired_account_message;
        } else if(account != null && account.getIsSubscriptionFree()){
            yesLabel = R.string.paid_episode_free_account_yes;
            noLabel = R.string.paid_episode_free_account_no;
            message = R.string.paid_episode_free_account_message;
        } else {
            yesLabel = R.string.paid_episode_unknown_account_yes;
            noLabel = R.string.paid_episode_unknown_account_no;
            message = R.string.paid_episode_unknown_account_message;
        }

        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // Uses the same branch order as the labels: expired gives Renew, free
                        // gives Upgrade, and anything else gives Subscribe.
                        String action = account != null && account.getIsSubscriptionExpired() ? "Renew"
                                : account != null && account.getIsSubscriptionFree() ? "Upgrade" : "Subscribe";
                        AnalyticsTracker.getInstance(activity).trackEvent("Paid Chapter Dialog", action, title, 0);
                        launchSignUpPage(activity);
                    }
                })
                .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance(activity).trackEvent("Paid Chapter Dialog", "Continue", title, 0);
                    }
                })
                .create();
    }

    public static PaidChapterDialog newInstance(MediaInfo mediaInfo) {
        Bundle args = new Bundle();
        args.putParcelable("title", mediaInfo);

        PaidChapterDialog fragment = new PaidChapterDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private void launchSignUpPage(Context context) {
        // The sign-up address comes from a string resource and is handed to any app that can view
        // it.
        Uri uri = Uri.parse(context.getString(R.string.uri_sign_up));
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Override public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (trackDismiss) {
            AnalyticsTracker.getInstance(getActivity()).trackScreen("Episode Details");
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        trackDismiss = false;
    }
}
