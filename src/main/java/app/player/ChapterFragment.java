/*
 * Shows one media item, either a chapter or a commentary, chosen by the "media_info" argument and
 * the first stored account. It displays the episode line, a title with duration, contributors,
 * artwork, the play and played-toggle buttons, a commentary section, and a summary page built in a
 * WebView from a raw HTML template. onCreate loads the data, and onCreateView binds the views and
 * builds the summary page. updateViews refreshes the texts and button states, and it runs again
 * from onStart and from the broadcast receivers, which onStart registers and onStop unregisters.
 * The host activity must implement ChapterListener, and the summary page's script calls back
 * through ScrollBridge to set scrollLocked.
 */
package app.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.session.MediaInfo;
import app.media.session.PlayerStatusReceiver;
import com.lansano.kos.dao.Account;
import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.Chapter;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.Faculty;
import com.lansano.kos.dao.Media;
import com.lansano.kos.dao.MediaDao;
import com.lansano.kos.dao.MediaFacultyBinding;
import com.lansano.kos.ui.RapScrollView;
import com.lansano.rap.pc.app.R;
import core.api.ApiClient;
import support.util.CommonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChapterFragment extends Fragment {
    public static final IntentFilter playbackFilter;
    public static final IntentFilter chapterUpdateFilter;
    public static final IntentFilter syncFilter;
    public static final ChapterListener noOpListener;

    static { //any intent with this property will update media in this fragment
        chapterUpdateFilter = new IntentFilter("com.lansano.kos.up.ChapterFragment.UPDATE_ACTION");
        playbackFilter = new IntentFilter();
        playbackFilter.addAction("com.lansano.kos.media.PLAYBACK_STATUS");
        playbackFilter.addAction("com.lansano.kos.media.STOP");

        // Unlike the other two filters, syncFilter is registered on the context itself in onStart
        // rather than through LocalBroadcastManager, so it is matched against context broadcasts
        // and not only in-process ones.
        syncFilter = new IntentFilter("com.hippo.kos.pc.ACTION_SYNC_COMPLETE");
        //A reference object that prevents NPEs from the not-attached listener
        noOpListener = new ChapterListener() {
            @Override
            public void onMarkUnplayed(Media media, Account account) {/*no op*/}

            @Override
            public void onMarkPlayed(Media media, Account account) {/*no op*/}

            @Override
            public void onChapterSelected(Media media, Account account) {/*no op*/}

            @Override
            public void onCommentarySelected(Media media, Account account) { /*no op*/}
        };
    }

    /**
     * media and account stay null when no account is stored or the arguments hold no usable
     * media_info; loadArtwork then returns early and most of updateViews is skipped.
     */
    public Media media;
    public Account account;
    public TextView chapterTitle;
    public TextView episodeDetails;
    public ImageView artwork;
    public TextView contributors;
    public Button actionPlay;
    public Button actionSetPlayed;
    public WebView summaryWebView;
    /**
     * Starts as noOpListener and goes back to it on detach, so callbacks fired while no activity
     * is attached do nothing instead of failing on null.
     */
    public ChapterListener listener = noOpListener;
    public View commentaryDivider;
    public TextView commentaryTitle;
    public TextView commentaryContributors;
    public TextView commentaryHeader;
    /**
     * Written only through ScrollBridge, that is, when the summary page's script calls
     * lockScrolling or unlockScrolling.
     */
    public boolean scrollLocked = false;

    public final BroadcastReceiver mediaInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not visible are dropped; the
            // updateViews call in onStart picks up changes missed while stopped.
            if(!isVisible()) {
                return;
            }
            if(intent.hasExtra("media_info")) {
                final MediaInfo mediaInfo = intent.getParcelableExtra("media_info");
                // Only an update for the media shown here triggers a refresh: media_info with id 7
                // refreshes a fragment showing media 7 and is ignored by one showing media 8.
                if(media != null && mediaInfo.mediaId == media.getId()) {
                    updateViews();
                }
            }
        }
    };

    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs without a visibility check and, unlike the media_info receiver, also reloads
            // the artwork.
            updateViews();
            loadArtwork();
        }
    };

    public final BroadcastReceiver playbackStatusReceiver = new PlayerStatusReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            if(!isVisible()) {
                return;
            }
            boolean statusChange = intent.getAction().equals("com.lansano.kos.media.PLAYBACK_STATUS");
            boolean stopChange = intent.getAction().equals("com.lansano.kos.media.STOP");
            // mediaInfo here is inherited from PlayerStatusReceiver, since the fragment declares
            // none; the play button is disabled while that id equals this fragment's media (both 7
            // gives setEnabled(false)), and any other id enables it again.
            if((statusChange || stopChange) && mediaInfo != null) {
                if(media != null && actionPlay != null) {
                    actionPlay.setEnabled(media.getId() != mediaInfo.mediaId);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context ctx = getActivity();
        final DataProvider dataProvider = DataProvider.get(ctx);
        final MediaDao mediaDao = dataProvider.getDaoSession().getMediaDao();

        // Only the first stored account is used; with none, account stays null, no media is loaded
        // and the fragment shows nothing bound.
        final List<Account> accounts = dataProvider.getDaoSession().getAccountDao().loadAll();

        if(accounts.size() > 0) {
            account = accounts.get(0);
        }
        if(account != null) {
            if (getArguments().containsKey("media_info")) {
                MediaInfo mediaInfo = getArguments().getParcelable("media_info");
                if (mediaInfo != null) {
                    // The loaded media is checked for null before use, and the activity title is
                    // set only when the id resolved to a stored media.
                    media = mediaDao.load(mediaInfo.mediaId);
                    if(media != null) {
                        getActivity().setTitle(media.getChapter().getEpisode().getTitle());
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RapScrollView root = (RapScrollView) inflater.inflate(R.layout.fragment_chapter, container, false);

        artwork = root.findViewById(R.id.artwork);
        contributors = root.findViewById(R.id.chapter_contributors);
        commentaryDivider = root.findViewById(R.id.commentary_divider);
        commentaryTitle = root.findViewById(R.id.commentary_title);
        commentaryContributors = root.findViewById(R.id.commentary_contributors);
        commentaryHeader = root.findViewById(R.id.commentary_section_header);
        episodeDetails = root.findViewById(R.id.episode_details);
        actionPlay = root.findViewById(R.id.chapter_action_play);
        actionSetPlayed = root.findViewById(R.id.chapter_action_set_played);
        summaryWebView = root.findViewById(R.id.summary_webview);
        chapterTitle = root.findViewById(R.id.chapter_title);
        // Without media, the views stay as inflated and no summary page is loaded.
        if (media != null) {
            updateViews();
            loadArtwork();

            summaryWebView.getSettings().setJavaScriptEnabled(true);
            final Chapter chapter = media.getChapter();

            final String template;
            final Map<String, String> replacements;
            // When both summary and description are null, the empty-state template is loaded as it
            // stands, with no placeholders replaced.
            if (chapter.getSummary() == null && chapter.getDescription() == null) {
                template = readStream(getResources().openRawResource(R.raw.chapter_summary_empty));
                replacements = new HashMap<>(0);
            } else {
                //wrap tables in a responsive container
                String rawSummary = chapter.getSummary() == null ? "" : chapter.getSummary();
                // For example, "<table id=t>…</table>" becomes "<div
                // class=\"table-responsive\"><table id=t>…</table></div>"; every opening and
                // closing tag is wrapped.
                String summary = rawSummary != null ? rawSummary.replace(
                        "<table", "<div class=\"table-responsive\"><table")
                        .replace("</table>", "</table></div>") : rawSummary;

                String description = chapter.getDescription() == null ? "" : chapter.getDescription();
                template = readStream(getResources().openRawResource(R.raw.chapter_summary));
                replacements = new HashMap<>();
                replacements.put("{{{summary}}}", summary);
                replacements.put("{{{description}}}", description);
                AssetManager assets = getActivity().getAssets();
                // If the bundled script cannot be opened, {{{scripts}}} is replaced by an empty
                // string, and the page is still loaded.
                String script = "";
                try {
                    InputStream stream = assets.open("summary/app.bundle.js");
                    script = readStream(stream);
                } catch (IOException e) {
                    //script stays empty
                }
                replacements.put("{{{scripts}}}", script);
            }
            String html = template;
            // Each placeholder is replaced at every occurrence in the template; the entries are
            // visited in HashMap order, which is unspecified.
            for(Map.Entry<String, String> entry : replacements.entrySet()) {
                html = html.replace(entry.getKey(), entry.getValue());
            }
            // Relative URLs in the page resolve against the base URL from resources; the encoding
            // is passed as null and the history URL as an empty string.
            summaryWebView.loadDataWithBaseURL(getString(R.string.base_url), html , "text/html; charset=utf-8", null, "");
            summaryWebView.setOnTouchListener(new SummaryTouchListener(this));
            // The bridge appears to page script as the global object ChapterFragment, whose
            // lockScrolling and unlockScrolling set scrollLocked.
            summaryWebView.addJavascriptInterface(new ScrollBridge(), "ChapterFragment");
        }
        return root;
    }

    /**
     * Asks the chapter artwork for a scaled size for the current display metrics (index 2) and
     * loads that URI into the artwork view; with no artwork or no matching size the view is
     * cleared, so an earlier image does not stay.
     */
    public void loadArtwork() {
        if (media == null) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ArtworkDimension artworkDimension;

        Chapter chapter = media.getChapter();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);

        artworkDimension = chapter.getArtwork() == null ? null : chapter.getArtwork().getScaledDimensionByShortname(displayMetrics, 2);
        if (artworkDimension == null) {
            artwork.setImageDrawable(null);

        } else {
            final String imageUrl = artworkDimension.getUri();
            ImageHelper.with(getActivity()).load(imageUrl, artwork, ImageHelper.ImageType.CHAPTER_SMALL);
        }
    }

    /**
     * Rebinds texts and buttons from media and account; it touches the view fields without null
     * checks, so it may run only after onCreateView has assigned them, which onStart and the
     * registered receivers satisfy.
     */
    public void updateViews() {
        if(media != null) {
            final Chapter chapter = media.getChapter();

            episodeDetails.setText(getString(R.string.chapter_details_episode_details, chapter.getEpisode().getFormattedPublishDate(), chapter.getEpisode().getTitle()));

            // A chapter's title shows its chapter title and duration; a commentary's title also
            // names its edition.
            final String title = ApiClient.isChapter(media)
                    ? getString(R.string.chapter_details_title, media.getChapter().getTitle(), formatDuration(media))
                    : getString(R.string.chapter_details_title_commentary_title, chapter.getTitle(), media.getEdition().getTitle(), formatDuration(media));

            chapterTitle.setText(title);

            if (media == null) {
                contributors.setVisibility(View.GONE);
                actionPlay.setVisibility(View.GONE);
                actionSetPlayed.setVisibility(View.GONE);

            } else {
                final Media currentMedia = media;


                contributors.setVisibility(View.VISIBLE);
                actionPlay.setVisibility(View.VISIBLE);
                actionSetPlayed.setVisibility(View.VISIBLE);

                // Free or expired accounts see both buttons greyed when the media is not
                // previewable; only the text colour is changed here.
                if(account.getIsSubscriptionExpiredOrFree() && !ApiClient.isPreviewable(currentMedia)) {
                    int buttonTextDisabled = getActivity().getColor(R.color.chapter_details_title_text_disabled);
                    actionPlay.setTextColor(buttonTextDisabled);
                    actionSetPlayed.setTextColor(buttonTextDisabled);
                }

                bindContributors(contributors, currentMedia);

                if (currentMedia.getIsPlayed()) {
                    actionSetPlayed.setText(R.string.chapter_action_set_unplayed);

                } else {
                    actionSetPlayed.setText(R.string.chapter_action_set_played);
                }
                // New listeners are built on each refresh and bound to currentMedia, so a click
                // acts on the media shown at the last update.
                actionSetPlayed.setOnClickListener(new PlayedToggleListener(this, currentMedia));
                actionPlay.setOnClickListener(new PlayButtonListener(this, currentMedia));
            }

            // Filtered media size minus one: three filtered items give 2, while one item gives 0
            // and none gives -1, both of which hide the commentary section.
            final int commentaryCount = chapter.getFilteredMedia(account).size() - 1;

            // Commentary pages, and chapters with no other filtered media, hide the whole
            // commentary section, divider and header included.
            if (!ApiClient.isChapter(media) || commentaryCount <= 0) {
                commentaryDivider.setVisibility(View.GONE);
                commentaryTitle.setVisibility(View.GONE);
                commentaryContributors.setVisibility(View.GONE);
                commentaryHeader.setVisibility(View.GONE);

            } else if (media == null) {
                commentaryTitle.setVisibility(View.GONE);
                commentaryContributors.setVisibility(View.GONE);

            } else {
                commentaryTitle.setVisibility(View.VISIBLE);
                commentaryContributors.setVisibility(View.VISIBLE);

                // The loop overwrites on each non-chapter item, so the title shows the edition and
                // duration of the last one in filtered order; if every item is a chapter, both
                // stay empty strings.
                String mostRecentEditionTitle = "";
                String mostRecentDuration = "";
                for (Media item : media.getChapter().getFilteredMedia(account)) {
                    if (ApiClient.isChapter(item)) {
                        continue;
                    }
                    mostRecentDuration = formatDuration(item);
                    mostRecentEditionTitle = item.getEdition().getTitle();
                }
                commentaryTitle.setText(getString(R.string.chapter_details_commentary_title, mostRecentEditionTitle, mostRecentDuration));

                // Contributors come from the first non-chapter item; the break stops after that
                // one binding.
                for (Media item : media.getChapter().getFilteredMedia(account)) {
                    if (ApiClient.isChapter(item)) {
                        continue;
                    }
                    bindContributors(commentaryContributors, item);
                    break;
                }
            }
        }
        // Also runs when media is null, in which case the commentary wording is used.
        if(media != null && ApiClient.isChapter(media)) {
            actionPlay.setText(getString(R.string.chapter_action_play_chapter));
        } else {
            actionPlay.setText(getString(R.string.chapter_action_play_commentary));
        }
    }

    /**
     * Puts each faculty's full name on its own line: names P and Q build "P\nQ\n", and trim
     * removes the trailing newline to give "P\nQ". With no bindings, the view is hidden.
     */
    public void bindContributors(final TextView contributors, final Media media) {
        if (media.getFacultyMediaBindings().size() == 0) {
            contributors.setVisibility(View.GONE);

        } else {
            String contributorsText = "";
            for (MediaFacultyBinding binding : media.getFacultyMediaBindings()) {
                Faculty faculty = binding.getFaculty();
                contributorsText = new StringBuilder(contributorsText).append(faculty.getFullName()).append("\n").toString();
            }
            contributors.setText(contributorsText.trim());
            contributors.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by the chapter, commentary and commentary-section titles, so all of their durations
     * are formatted in minutes the same way.
     */
    public String formatDuration(Media media) {
        return CommonUtils.formatDurationWithUnits(getActivity(), media.getDuration(), DurationUnit.MINUTES, true);
    }

    /**
     * Line endings are normalised to a newline after every line, including the last. On a read
     * error the result is an empty string, even if some lines were already read. The stream is
     * closed at the end.
     */
    public String readStream(InputStream stream) {
        // InputStreamReader without a charset decodes the raw and asset files with the platform
        // default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String result = "";
        String currentLine;
        while(true) {
            try {
                currentLine = reader.readLine();
                if(currentLine != null) {
                    builder.append(currentLine).append("\n");
                } else {
                    result = builder.toString();
                    break;
                }
            } catch (IOException e) {
                break;
            }
        }
        try {
            reader.close();
        } catch (IOException e) {
            //the text is already read
        }
        return result;
    }

    @SuppressLint("NewApi")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ChapterListener; attaching to any other activity fails
        // at once with IllegalStateException rather than at a later callback.
        if (!(activity instanceof ChapterListener)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        listener = (ChapterListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = noOpListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Context ctx = getActivity();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(mediaInfoReceiver, chapterUpdateFilter);
        LocalBroadcastManager.getInstance(ctx).registerReceiver(playbackStatusReceiver, playbackFilter);
        // Each receiver must be unregistered in onStop through the same route it was registered
        // by; Context.unregisterReceiver throws for a receiver not registered on that context.
        ctx.registerReceiver(syncReceiver, syncFilter);
        // Refreshes on every start, so changes broadcast while the receivers were unregistered are
        // shown.
        updateViews();
    }

    @Override
    public void onStop() {
        super.onStop();
        final Context ctx = getActivity();
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(mediaInfoReceiver);
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(playbackStatusReceiver);
        ctx.unregisterReceiver(syncReceiver);
    }

    /**
     * Callbacks supplied by the host activity, enforced in onAttach; each receives a media
     * together with the fragment's account.
     */
    public interface ChapterListener {
        void onMarkUnplayed(Media media, Account account);
        void onMarkPlayed(Media media, Account account);
        void onChapterSelected(Media media, Account account);
        void onCommentarySelected(Media media, Account account);
    }

    public class ScrollBridge {
        @JavascriptInterface
        @SuppressWarnings("unused") //called from the summary page's script
        public void lockScrolling() {
            scrollLocked = true;
        }
        @SuppressWarnings("unused") //called from the summary page's script
        @JavascriptInterface
        public void unlockScrolling() {
            scrollLocked = false;
        }
    }
}
