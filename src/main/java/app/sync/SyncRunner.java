/*
 * Runs one sync for an account. It gets the account's OAuth token and picks a set of API requests
 * based on the stored data state and the SYNC_TYPE extra. Each request runs on its own thread and
 * writes its response to a temp file in the cache directory. When every request succeeds, the
 * files are merged into one JSON dictionary, and the registered table handlers apply it in a
 * single database transaction: upsert, then link, then mark synced. The stored sync state is then
 * advanced, start and complete broadcasts go to this package, and analytics events are logged; a
 * sync type other than 0 or 2 sends only the handlers' extra filter requests.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lansano.kos.dao.ArtworkDimension;
import com.lansano.kos.dao.DaoSession;
import com.lansano.kos.dao.DataProvider;
import com.lansano.kos.dao.EpisodeDao;
import com.lansano.rap.pc.app.R;

import de.greenrobot.dao.query.QueryBuilder;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.account.OAuthToken;
import app.analytics.AnalyticsTracker;
import core.api.ApiClient;
import support.util.CommonUtils;

/**
 * Extends ContextWrapper so that getString, getCacheDir, getApplicationContext and sendBroadcast
 * all act on the context given to the constructor.
 */
public class SyncRunner extends ContextWrapper {

    public final AccountManager accountManager;
    public final SyncRegistry handlers;
    public final SyncStateStore stateStore;
    public final DaoSession daoSession;

    /**
     * Formats every date query parameter. It is static, so the server time zone set during one
     * sync stays in effect for later syncs in the same process.
     */
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    public static final TimeZone pacificTimeZone = TimeZone.getTimeZone("America/Los_Angeles");
    static {
        // Pacific time is the starting zone until a response's meta.timeZone replaces it.
        isoDateFormat.setTimeZone(pacificTimeZone);
    }
    /**
     * Snapshot of the stored state taken when performSync starts; the state transition at the end
     * is chosen from this value, not from the state after the merge.
     */
    public SyncStateStore.SyncStatus syncState;

    /**
     * Builds the handler registry from the api_url resource and registers one handler per table.
     * The casts in performSync assume the handler found under each table name is of the class
     * registered here.
     */
    public SyncRunner(Context context) {
        super(context);

        accountManager = AccountManager.get(context);

        String serverUrl = context.getString(R.string.api_url);
        // HttpUrl.parse returns null for an unparseable api_url string, and that value is passed
        // to the registry as is.
        HttpUrl apiUrl = HttpUrl.parse(serverUrl);
        handlers = new SyncRegistry(apiUrl);
        daoSession = DataProvider.get(context).getDaoSession();
        handlers.register(new EpisodeSync(daoSession));
        handlers.register(new ChapterSyncTask(daoSession));
        handlers.register(new MediaSync(daoSession));
        handlers.register(new AccountSyncTask(daoSession));
        handlers.register(new PlaybackSync(daoSession));
        handlers.register(new SubscriptionSyncHandler(daoSession));
        handlers.register(new ExtraSync(daoSession));
        handlers.register(new EditionSync(daoSession));
        handlers.register(new FacultySync(daoSession));
        handlers.register(new ArtworkSyncTask(daoSession));
        handlers.register(new BannerSyncTask(daoSession));
        stateStore = new SyncStateStore(context);
    }

    /**
     * Blocks on the auth token request and on every HTTP thread, so it cannot run on the main
     * thread. Failures are counted in syncResult.stats and reported through the HAS_ERROR extra of
     * the complete broadcast; no exception from these steps leaves the method.
     */
    public void performSync(Account account, Bundle extras, SyncResult syncResult) {
        // Reads the state once for the end-of-sync transition; the request switch below reads the
        // store again.
        syncState = stateStore.getSyncStatus();
        // The result of this read is not used.
        extras.getBoolean("PERIODIC", false);

        OAuthToken token = null;
        sendSyncBroadcast("com.hippo.kos.pc.ACTION_SYNC_STARTED", null);

        boolean hasError = false;
        // Starts from the store's all-data flag and is recomputed only after a first sync or a
        // load-more, from the local episode count.
        boolean isHistoryComplete = stateStore.hasAllData();

        /* Retrieve the auth token for this account to use in API requests. */
        try {
            // The final true lets AccountManager post a notification if the user must sign in
            // again instead of returning a token.
            String loadedToken =
                    accountManager.blockingGetAuthToken(account, getString(R.string.auth_token_type), true);
            // A null token falls through to the check below, which counts an auth exception and
            // skips every request.
            if (loadedToken == null) {
                Log.e("Sync Runner", "Account was de-authenticated or removed before sync requests could be made.");
            } else {
                token = OAuthToken.parse(loadedToken);
            }
        } catch (OperationCanceledException e) {
            Log.e("Sync Runner", "User cancelled auth token request.", e);
        } catch (AuthenticatorException e) {
            Log.e("Sync Runner", "Authentication error getting cached auth token.", e);
        } catch (OAuthToken.TokenFormatException e) {
            Log.e("Sync Runner", "Stored OAuth token is incorrectly formatted. Clearing stored token.", e);
            /* Delete the cached token if it can't be read. */
            accountManager.setAuthToken(account, getString(R.string.auth_token_type), null);
        } catch (IOException e) {
            Log.e("Sync Runner", "I/O error getting cached auth token.", e);
        }
        // Without a token no request is built or sent, but the complete broadcast and a "Sync
        // Failed" event still go out below.
        if (token == null) {
            Log.e("Sync Runner", "Failed to get auth token from account. Unable to perform sync.");
            syncResult.stats.numAuthExceptions++;
            hasError = true;
        } else {

            /* Build the authenticated API requests. */
            List<Request> requests = new ArrayList<Request>();

            // The analytics names at the end label 0 as Sync, 1 as Upload Sync and 2 as Load More.
            // Only 0 and 2 build table requests here, so type 1 sends only the extra filter
            // requests.
            int syncType = extras.getInt("SYNC_TYPE", 0);

            if ((syncType == 0) || (syncType == 2)) {
                /* Pick the requests by the stored data state. */
                switch (stateStore.getSyncStatus()) {
                    // With no data stored: fetch the newest 10 episodes with all related records,
                    // the account, and the banners.
                    case NO_DATA: {
                        // This list replaces requests. Three requests are added to it; the initial
                        // capacity only sizes the backing array.
                        List<Request> noDataRequests = new ArrayList<Request>(2);
                        requests = noDataRequests;

                        /* Load the most recent page of episodes with their related records. */
                        EpisodeSync episodeHandler = (EpisodeSync) handlers.handlersByTable.get("episodes");
                        HttpUrl episodeUrl = handlers.buildUrl(episodeHandler);
                        HttpUrl.Builder episodeUrlBuilder = episodeUrl.newBuilder();
                        // Ten is also the threshold used after the merge: fewer than 10 local
                        // episodes marks the history as complete.
                        episodeUrlBuilder.addQueryParameter("limit", String.valueOf(10));
                        episodeUrlBuilder.addQueryParameter("include", "chapters,editions,extras,faculty,media,artwork");
                        // Asks for every artwork dimension short name as one comma-separated
                        // value.
                        episodeUrlBuilder.addQueryParameter("dimensions", TextUtils.join(",", ArtworkDimension.ALL_SHORTNAMES));
                        Request.Builder initialEpisodeRequest = new Request.Builder();
                        ApiClient.addRequest(episodeUrlBuilder, initialEpisodeRequest, noDataRequests);

                        /* Load the account with its subscriptions and playbacks. */
                        AccountSyncTask accountHandler = (AccountSyncTask) handlers.handlersByTable.get("accounts");
                        HttpUrl accountUrl = handlers.buildUrl(accountHandler);
                        HttpUrl.Builder accountUrlBuilder = accountUrl.newBuilder();
                        accountUrlBuilder.addQueryParameter("include", "subscriptions,playbacks");
                        // Limits the account's playbacks to the same 10 episodes as the episode
                        // page.
                        accountUrlBuilder.addQueryParameter("episodeLimit", String.valueOf(10));
                        ApiClient.addRequest(accountUrlBuilder, new Request.Builder(), noDataRequests);

                        /* Load the banners. */
                        BannerSyncTask bannerHandler = (BannerSyncTask) handlers.handlersByTable.get("banners");
                        ApiClient.addRequest(handlers.buildUrl(bannerHandler).newBuilder(), new Request.Builder(), noDataRequests);
                        break;
                    }
                    case PARTIAL_DATA_NO_ACCOUNT:
                    // In the no-account states, the account and media requests are limited by the
                    // earliest local publish date, and each episode-related table also by the
                    // latest modified date.
                    case ALL_DATA_NO_ACCOUNT: {
                        List<Request> allNewRequests = new ArrayList<Request>(2);
                        requests = allNewRequests;

                        /* Load the account with its subscriptions and playbacks. */
                        AccountSyncTask accountHandler = (AccountSyncTask) handlers.handlersByTable.get("accounts");
                        HttpUrl accountUrl = handlers.buildUrl(accountHandler);
                        HttpUrl.Builder accountUrlBuilder = accountUrl.newBuilder();
                        accountUrlBuilder.addQueryParameter("include", "subscriptions,playbacks");
                        // Both dates come from local data and may be null, for example on an empty
                        // table; each null date just leaves its parameter out.
                        Date earliestPublishDate = handlers.findEarliestPublishDate();
                        Date lastModifiedDate = handlers.findLatestModifiedDate();
                        // The account request gets a publishedSince cutoff only while the store
                        // reports that not all data is loaded.
                        if (!stateStore.hasAllData() && earliestPublishDate != null) {
                            accountUrlBuilder.addQueryParameter("publishedSince", isoDateFormat.format(earliestPublishDate));
                        }
                        ApiClient.addRequest(accountUrlBuilder, new Request.Builder(), allNewRequests);

                        /* Load media records. */
                        MediaSync mediaHandler = (MediaSync) handlers.handlersByTable.get("media");
                        HttpUrl mediaUrl = handlers.buildUrl(mediaHandler);
                        HttpUrl.Builder mediaUrlBuilder = mediaUrl.newBuilder();
                        // Unlike the account request, media uses the cutoff whenever a local
                        // publish date exists, whatever hasAllData reports.
                        if (earliestPublishDate != null) {
                            mediaUrlBuilder.addQueryParameter("publishedSince", isoDateFormat.format(earliestPublishDate));
                        }
                        ApiClient.addRequest(mediaUrlBuilder, new Request.Builder(), allNewRequests);

                        /* Load the records of the episode-related tables. */
                        String[] linkedTables = {"episodes", "chapters", "editions", "extras", "faculty", "artwork", "banners"};
                        List<EntitySyncTask> linkedHandlers = new ArrayList<EntitySyncTask>(linkedTables.length);
                        for (String linkedTable : linkedTables) {
                            // A table name with no registered handler is skipped rather than
                            // failing in buildUrl.
                            if (handlers.handlersByTable.get(linkedTable) != null) {
                                linkedHandlers.add(handlers.handlersByTable.get(linkedTable));
                            }
                        }
                        for (EntitySyncTask entityHandler : linkedHandlers) {
                            HttpUrl url = handlers.buildUrl(entityHandler);
                            HttpUrl.Builder builder = url.newBuilder();
                            if (lastModifiedDate != null) {
                                builder.addQueryParameter("modifiedSince", isoDateFormat.format(lastModifiedDate));
                            }
                            // Handlers that are EntitySyncTask but not EntitySyncHandler get only
                            // the modifiedSince filter.
                            if (!stateStore.hasAllData() && (entityHandler instanceof EntitySyncHandler)) {
                                /* Only send a date cutoff parameter if not all records have been loaded
                                 * and this handler is a normal EntitySyncHandler. */
                                if (earliestPublishDate != null) {
                                    builder.addQueryParameter("publishedSince", isoDateFormat.format(earliestPublishDate));
                                }
                            }
                            ApiClient.addRequest(builder, new Request.Builder(), allNewRequests);
                        }
                        break;
                    }
                    case PARTIAL_DATA:
                        // Falls through to the default branch when SYNC_TYPE is not 2, so a stored
                        // state of PARTIAL_DATA runs the normal modified-since sync unless a
                        // load-more was requested.
                        if (extras.getInt("SYNC_TYPE", 0) == 2) {
                            /* Load the next (oldest) page of episodes. */
                            List<Request> loadMoreRequests = new ArrayList<Request>(2);
                            requests = loadMoreRequests;

                            EpisodeSync loadMoreEpisodeHandler =
                                    (EpisodeSync) handlers.handlersByTable.get("episodes");
                            HttpUrl.Builder episodeUrlBuilder = handlers.buildUrl(loadMoreEpisodeHandler).newBuilder();
                            episodeUrlBuilder.addQueryParameter("limit", String.valueOf(10));
                            episodeUrlBuilder.addQueryParameter("include", "chapters,editions,extras,faculty,media,artwork");
                            episodeUrlBuilder.addQueryParameter("dimensions", TextUtils.join(",", ArtworkDimension.ALL_SHORTNAMES));
                            // The oldest local publish date becomes publishedBefore, so each
                            // load-more asks for the 10 episodes just older than what is stored.
                            Date lastLoadedDate = handlers.findEarliestPublishDate();
                            if (lastLoadedDate != null) {
                                episodeUrlBuilder.addQueryParameter("publishedBefore", isoDateFormat.format(lastLoadedDate));
                            }
                            Request.Builder loadMoreEpisodeRequest = new Request.Builder();
                            ApiClient.addRequest(episodeUrlBuilder, loadMoreEpisodeRequest, loadMoreRequests);

                            /* Load the playbacks for that page of episodes. */
                            PlaybackSync loadMorePlaybackHandler =
                                    (PlaybackSync) handlers.handlersByTable.get("playbacks");
                            HttpUrl playbackUrl = handlers.buildUrl(loadMorePlaybackHandler);
                            HttpUrl.Builder playbackUrlBuilder = playbackUrl.newBuilder();
                            // The playback request uses the same limit and cutoff as the episode
                            // page, so the playbacks match the episodes fetched.
                            playbackUrlBuilder.addQueryParameter("episodeLimit", String.valueOf(10));
                            if (lastLoadedDate != null) {
                                playbackUrlBuilder.addQueryParameter("publishedBefore", isoDateFormat.format(lastLoadedDate));
                            }
                            Request.Builder loadMorePlaybackRequest = new Request.Builder();
                            ApiClient.addRequest(playbackUrlBuilder, loadMorePlaybackRequest, loadMoreRequests);
                            break;
                        }
                    // Covers ALL_DATA, any other state, and PARTIAL_DATA without a load-more;
                    // buildRequests sends one modified-since request per registered handler.
                    default:
                        /* Load records modified since the last sync. */
                        requests = buildRequests();
                        break;
                }
            }

            /* Check if any sync handlers have specified additional filter request to be run. */
            List<Request> filterRequests = new ArrayList<Request>();
            // Runs for every sync type, including type 1, which built no table requests above.
            for (EntitySyncTask handler : handlers.registeredHandlers) {
                List<Request> extraFilterRequests = handler.getExtraFilters(handlers);
                if (extraFilterRequests != null) {
                    filterRequests.addAll(extraFilterRequests);
                }
            }
            // Order in this list does not matter, because all requests run at once and the results
            // are read back from the directory.
            requests.addAll(filterRequests);

            // mkdirs returns false when the directory already exists, so isDirectory tells an
            // existing directory apart from a failed creation.
            final File outputDir = new File(getCacheDir(), "sync");
            if (!outputDir.mkdirs() && !outputDir.isDirectory()) {
                Log.e("Sync Runner", "Unable to create temp directory for sync files.");
                syncResult.stats.numIoExceptions++;
                hasError = true;
            } else {
                /* Run each API call on its own thread and send the responses to files. */
                try {
                    // Credentials are set before the client is built. Building the client is what
                    // can throw the TLS exceptions caught below.
                    CommonUtils.setCredentials(token);
                    OkHttpClient client = CommonUtils.getHttpClient(this);

                    // Each task sends this realm, URL-encoded, in its Authorization header.
                    String realm = getString(R.string.oauth_realm);
                    final List<Thread> requestThreads = new ArrayList<Thread>();
                    final List<ApiRequestTask> requestTasks = new ArrayList<ApiRequestTask>();
                    for (final Request request : requests) {
                        ApiRequestTask task = new ApiRequestTask(realm, client, request, outputDir);
                        requestTasks.add(task);
                        Thread thread = new Thread(task, "Sync-HTTP");
                        requestThreads.add(thread);
                        // Every thread is started before any is joined, so all requests run at the
                        // same time, one thread per request.
                        thread.start();
                    }
                    /* Wait for all the HTTP request threads to finish before taking
                     * further action. */
                    for (Thread requestThread : requestThreads) {
                        try {
                            // join also makes each task's status write visible to this thread
                            // before the statuses are read below.
                            requestThread.join();
                        } catch (InterruptedException e) {
                            Log.e("Sync Runner", "HTTP request thread was interrupted.");
                            // An interruption is only counted in the stats; hasError is set from
                            // the task statuses alone just below.
                            syncResult.stats.numIoExceptions++;
                        }
                    }
                    // The outcome from here on depends on the statuses of the finished tasks.
                    hasError = false;
                    for (ApiRequestTask requestTask : requestTasks) {
                        switch (requestTask.status) {
                            case FILE_IO_ERROR:
                                Log.e("Sync Runner", "IO error saving API response to file.");
                                syncResult.stats.numIoExceptions++;
                                hasError = true;
                                break;
                            case PROTOCOL_ERROR:
                                Log.e("Sync Runner", "Protocol error with API request.");
                                syncResult.stats.numIoExceptions++;
                                hasError = true;
                                break;
                            case NETWORK_ERROR:
                                Log.e("Sync Runner", "Network error with API request.");
                                syncResult.stats.numIoExceptions++;
                                hasError = true;
                                break;
                            case RESPONSE_ERROR:
                                Log.e("Sync Runner", "HTTP response code was not OK.");
                                syncResult.stats.numIoExceptions++;
                                hasError = true;
                                break;
                            // A failure to build the Authorization header is counted as an auth
                            // exception, not an I/O one.
                            case SIGNATURE_ERROR:
                                Log.e("Sync Runner", "Failed to sign API request.");
                                syncResult.stats.numAuthExceptions++;
                                hasError = true;
                                break;
                            case SUCCESS:
                            default:
                                break;
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                    // Both TLS setup failures are handled the same way: no request is sent and the
                    // sync is marked as failed.
                    Log.e("Sync Runner", "TLS 1.2 unavailable, unable to create TLS socket factory: " + e.getMessage());
                    syncResult.stats.numIoExceptions++;
                    hasError = true;
                } catch (KeyManagementException e) {
                    Log.e("Sync Runner", "TLS 1.2 unavailable, unable to create TLS socket factory: " + e.getMessage());
                    syncResult.stats.numIoExceptions++;
                    hasError = true;
                }
                // Listed before the parse check so the files are deleted below even when parsing
                // is skipped.
                File[] results = outputDir.listFiles();
                // A single failed request skips the whole merge, so partial responses are never
                // written to the database.
                if (!hasError) {
                    /* Parse the JSON response. */
                    for (EntitySyncTask handler : handlers.registeredHandlers) {
                        // Every handler gets onSyncStart before any record is parsed or stored.
                        handler.onSyncStart();
                    }

                    /* Merge all json responses together into a single dictionary. */
                    JSONObject dictionary = new JSONObject();
                    // listFiles order is not specified. Since arrays are concatenated, the order
                    // only affects record order within a table and which file's scalar values win.
                    for (File result : results) {
                        try {
                            JSONObject currentObject = readJsonFile(result);
                            // Arrays under the same key are joined: file A {"episodes":[e1,e2]}
                            // and file B {"episodes":[e3]} give {"episodes":[e1,e2,e3]}.
                            mergeJson(dictionary, currentObject);
                        } catch (JSONException e) {
                            Log.e("Sync Runner", "Failed to parse JSON for file " + result.toString(), e);
                            syncResult.stats.numSkippedEntries++;
                            hasError = true;
                        } catch (IOException e) {
                            Log.e("Sync Runner", "Failed to read file contents for file " + result.toString(), e);
                            syncResult.stats.numSkippedEntries++;
                            hasError = true;
                        }
                    }

                    // Any unreadable or malformed file stops the database step, but the temp files
                    // are still removed.
                    if (!hasError) {
                        TimeZone serverTimeZone = pacificTimeZone;
                        try {
                            // Nested meta objects are merged, so when several responses carry a
                            // timeZone, the one from the last file merged is used.
                            JSONObject meta = dictionary.getJSONObject("meta");
                            String tzName = meta.getString("timeZone");
                            serverTimeZone = TimeZone.getTimeZone(tzName);
                            /* An unknown time zone ID comes back as GMT. */
                            if (!tzName.equals("GMT") && serverTimeZone.getID().equals("GMT")) {
                                serverTimeZone = pacificTimeZone;
                            }
                        } catch (JSONException e) {
                            /* Keep the default time zone. */
                            serverTimeZone = pacificTimeZone;
                        }
                        // Both formatters are static, so record date parsing and later query
                        // parameters use the server zone from now on.
                        EntitySyncTask.DATE_FORMAT.setTimeZone(serverTimeZone);
                        isoDateFormat.setTimeZone(serverTimeZone);

                        // Merging, linking and marking share one transaction; endTransaction in
                        // finally rolls back everything unless setTransactionSuccessful was
                        // reached.
                        daoSession.getDatabase().beginTransaction();
                        try {
                            /* Insert the records to the database (one table at a time). */
                            mergeRecords(dictionary);

                            /* A page with fewer episodes than requested means all of them are loaded. */
                            if ((stateStore.getSyncStatus() == SyncStateStore.SyncStatus.NO_DATA) || (extras.getInt("SYNC_TYPE") == 2)) {
                                EpisodeSync episodeHandler =
                                        (EpisodeSync) handlers.handlersByTable.get("episodes");
                                // The local count of episodes with status 4 is compared with the
                                // page size of 10: for instance, 7 gives true (history complete)
                                // and 10 gives false.
                                long localEpisodeCount = episodeHandler.countByStatus(4);
                                isHistoryComplete = localEpisodeCount < 10L;
                            }

                            // Runs after every table has been upserted, so each handler links
                            // against rows from all tables in this response.
                            linkRecords(dictionary);

                            // Uses the same id rule as mergeRecords, so only records that were
                            // upserted are marked.
                            markRecordsSynced(dictionary);

                            daoSession.getDatabase().setTransactionSuccessful();
                        } finally {
                            daoSession.getDatabase().endTransaction();
                        }
                    }
                }
                /* Clear all temporary sync files from the cache directory. */
                for (File tempFile : results) {
                    //noinspection ResultOfMethodCallIgnored
                    tempFile.delete();
                }
            }
        }
        /* Advance the stored data state after a successful sync. */
        if (!hasError) {
            // Switches on the state as it was before this sync. A first sync that loaded the whole
            // history goes to LOAD_LAST; otherwise it goes to SIGN_IN.
            switch (syncState) {
                case NO_DATA:
                    if (!isHistoryComplete) {
                        stateStore.resolveSyncStatus(SyncStateStore.SyncAction.SIGN_IN);
                    } else {
                        stateStore.resolveSyncStatus(SyncStateStore.SyncAction.LOAD_LAST);
                    }
                    break;
                case PARTIAL_DATA_NO_ACCOUNT:
                case ALL_DATA_NO_ACCOUNT:
                    stateStore.resolveSyncStatus(SyncStateStore.SyncAction.SIGN_IN);
                    break;
                case PARTIAL_DATA:
                    // A load-more that leaves fewer than 10 local episodes in the counted status
                    // moves to LOAD_LAST, and otherwise to LOAD_MORE. A plain sync in PARTIAL_DATA
                    // refreshes.
                    if (extras.getInt("SYNC_TYPE", 0) == 2) {
                        if (isHistoryComplete) {
                            stateStore.resolveSyncStatus(SyncStateStore.SyncAction.LOAD_LAST);
                        } else {
                            stateStore.resolveSyncStatus(SyncStateStore.SyncAction.LOAD_MORE);
                        }
                    } else {
                        stateStore.resolveSyncStatus(SyncStateStore.SyncAction.REFRESH);
                    }
                    break;
                case ALL_DATA:
                    stateStore.resolveSyncStatus(SyncStateStore.SyncAction.REFRESH);
                    break;
                default:
                    break;
            }
        }

        // getInt without a default returns 0 when the extra is missing, the same as the defaulted
        // reads above.
        int syncType = extras.getInt("SYNC_TYPE");
        Bundle resultExtras = new Bundle();
        resultExtras.putBoolean("HAS_ERROR", hasError);
        resultExtras.putInt("SYNC_TYPE", syncType);
        // Sent on every path, including a missing token, so listeners of the start broadcast
        // always get a matching complete broadcast.
        sendSyncBroadcast("com.hippo.kos.pc.ACTION_SYNC_COMPLETE", resultExtras);
        QueryBuilder episodeQuery =
                handlers.handlersByTable.get("episodes").getDao().queryBuilder();
        // Counts episodes whose SyncStatus is 0; this count is the value attached to both
        // analytics events.
        episodeQuery.where(EpisodeDao.Properties.SyncStatus.eq(0));
        List<?> allDownloaded = episodeQuery.list();
        int downloadedCount = (allDownloaded != null) ? allDownloaded.size() : 0;

        /* Send the sync type as an analytics event. */
        String eventName;
        // Any failure reports "Sync Failed" whatever the sync type.
        if (hasError) {
            eventName = "Sync Failed";
        } else {
            switch (syncType) {
                case 2:
                    eventName = "Load More";
                    break;
                case 1:
                    eventName = "Upload Sync";
                    break;
                case 0:
                default:
                    eventName = "Sync";
                    break;
            }
        }
        AnalyticsTracker.getInstance(this).trackEvent("Sync", eventName, null,
                downloadedCount);
        // Checked after the state transition, so a sync that just loaded the last page is reported
        // here.
        if (stateStore.hasAllData()) {
            AnalyticsTracker.getInstance(this).trackEvent("Sync", "All Episodes Loaded", null,
                    downloadedCount);
        }
    }

    /**
     * Build a request per registered handler for records modified since the last sync.
     */
    public final List<Request> buildRequests() {
        // One request per registered handler, including tables such as accounts and playbacks that
        // the no-account branch does not list.
        List<Request> modifiedRequests = new ArrayList<Request>(handlers.registeredHandlers.size());

        // Both dates are read once, so every request in this batch uses the same cutoffs.
        final Date lastModified = handlers.findLatestModifiedDate();
        final Date earliestPublish = handlers.findEarliestPublishDate();
        for (EntitySyncTask handler : handlers.registeredHandlers) {
            HttpUrl url = handlers.buildUrl(handler);
            HttpUrl.Builder builder = url.newBuilder();
            if (lastModified != null) {
                builder.addQueryParameter("modifiedSince", isoDateFormat.format(lastModified));
            }
            // The publishedSince cutoff is left out once all data is loaded, and always for
            // handlers that are not EntitySyncHandler.
            if (!stateStore.hasAllData() && (handler instanceof EntitySyncHandler)) {
                /* Only send a date cutoff parameter if not all records have been loaded
                 * and this handler is a normal EntitySyncHandler. */
                if (earliestPublish != null) {
                    builder.addQueryParameter("publishedSince", isoDateFormat.format(earliestPublish));
                }
            }
            ApiClient.addRequest(builder, new Request.Builder(), modifiedRequests);
        }
        return modifiedRequests;
    }

    /**
     * Pass each record of the response to its table's handler to mark it as synced.
     *
     * @param dictionary the parsed JsonResponse.
     */
    public final void markRecordsSynced(final JSONObject dictionary) {
        // Tables missing from the response are skipped. A JSONException stops the rest of that
        // table but not the other tables or the transaction.
        for (EntitySyncTask handler : handlers.registeredHandlers) {
            if (dictionary.has(handler.getTableName())) {
                try {
                    /* For each table, push over each JSON object to the corresponding
                     * handler for that table.
                     */
                    JSONArray records = dictionary.getJSONArray(handler.getTableName());
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        /* A record without an ID is skipped, as mergeRecords skips it. */
                        if (!record.has("id")) {
                            continue;
                        }
                        handler.markSynced(record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Call upsertFromJson on all registered handlers to merge their JSON objects into the local
     * database.
     *
     * @param dictionary the parsed JsonResponse.
     */
    public final void mergeRecords(JSONObject dictionary) {
        // Handlers run in the registry's iteration order, one table at a time. A record without an
        // "id" key is ignored. A JSONException is printed and ends only that table's loop, so the
        // transaction still commits.
        for (EntitySyncTask handler : handlers.registeredHandlers) {
            if (dictionary.has(handler.getTableName())) {
                try {
                    JSONArray responseArray = dictionary.getJSONArray(handler.getTableName());
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject record = responseArray.getJSONObject(i);
                        if (record.has("id")) {
                            handler.upsertFromJson(record);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pass each record of the response to its table's handler to link its relations.
     */
    public final void linkRecords(final JSONObject dictionary) {
        // Called after mergeRecords for all tables; each record with an id is passed to its
        // table's linkRelations.
        for (EntitySyncTask handler : handlers.registeredHandlers) {
            if (dictionary.has(handler.getTableName())) {
                try {
                    JSONArray responseArray = dictionary.getJSONArray(handler.getTableName());
                    for (int i = 0; i < responseArray.length(); i++) {
                        JSONObject record = responseArray.getJSONObject(i);
                        /* A record without an ID is skipped, as mergeRecords skips it. */
                        if (!record.has("id")) {
                            continue;
                        }
                        handler.linkRelations(record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Copies the given extras, if any, into the intent before it is sent.
     */
    public final void sendSyncBroadcast(String intentAction, Bundle extras) {
        Intent intent = new Intent(intentAction);
        if (extras != null) {
            intent.putExtras(extras);
        }
        /* Restrict the broadcast to this app's package. */
        intent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(intent);
    }

    /**
     * @param absoluteJson json dictionary to write new data to.
     * @param updatedJson  json received from request calls.
     */
    public final void mergeJson(JSONObject absoluteJson, JSONObject updatedJson) throws JSONException {
        // Merges updatedJson into absoluteJson in place. Objects under the same key are merged
        // recursively, arrays of the same type are appended, and any other pair is replaced. For
        // example, {"meta":{"a":1}} merged with {"meta":{"b":2}} gives {"meta":{"a":1,"b":2}}, and
        // {"x":[1]} merged with {"x":2} gives {"x":2}.
        for (Iterator<String> iter = updatedJson.keys(); iter.hasNext(); ) {
            String key = iter.next();
            if (absoluteJson.has(key)) {
                // JSONObject.get never returns null for a present key; a JSON null is the
                // JSONObject.NULL object, so getClass is always defined here.
                Class<?> updatedClass = updatedJson.get(key).getClass();
                Class<?> absoluteClass = absoluteJson.get(key).getClass();
                if (updatedClass.equals(JSONObject.class) && updatedClass.equals(absoluteClass)) {
                    mergeJson(absoluteJson.getJSONObject(key), updatedJson.getJSONObject(key));
                } else if (updatedClass.equals(JSONArray.class) && updatedClass.equals(absoluteClass)) {
                    JSONArray existingArray = absoluteJson.getJSONArray(key);
                    JSONArray newArray = updatedJson.getJSONArray(key);
                    for (int i = 0; i < newArray.length(); i++) {
                        // Appends to the existing array object, so the array inside absoluteJson
                        // grows without being replaced.
                        existingArray.put(newArray.get(i));
                    }
                } else {
                    absoluteJson.put(key, updatedJson.get(key));
                }
            } else {
                absoluteJson.put(key, updatedJson.get(key));
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it as one top-level JSON object.
     */
    public final JSONObject readJsonFile(File file) throws IOException, JSONException {
        /* Convert the file contents to a string. */
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String line;
        StringBuilder responseStringBuilder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks. This cannot change valid JSON, because strings
                // cannot hold raw newlines and newlines elsewhere are only whitespace.
                responseStringBuilder.append(line);
            }
        } finally {
            reader.close();
        }
        String resultJson = responseStringBuilder.toString();
        // A response whose top level is an array or is empty throws JSONException, which the
        // caller counts as a skipped entry.
        return new JSONObject(resultJson);
    }

    /**
     * Outcome of one ApiRequestTask, which performSync maps to a log message and a stats counter.
     */
    public enum RequestStatus {
        FILE_IO_ERROR, PROTOCOL_ERROR, NETWORK_ERROR, RESPONSE_ERROR, SIGNATURE_ERROR, SUCCESS
    }

    /**
     * Runnable for a thread that sends an API request and writes the result to a file.
     */
    public class ApiRequestTask implements Runnable {
        /**
         * The client is shared by all request threads; each task holds its own request builder and
         * output directory reference.
         */
        public final OkHttpClient client;
        public final String realm;
        public final Request.Builder requestBuilder;
        public final File outputDir;
        /**
         * Stays SUCCESS unless run() records a failure. It is written only by the task's thread
         * and read by performSync after join.
         */
        public RequestStatus status = RequestStatus.SUCCESS;

        public ApiRequestTask(String realm, OkHttpClient client, Request request, File outputDir) {
            this.client = client;
            this.realm = realm;
            /* Copy the request into a new builder. */
            this.requestBuilder = request.newBuilder();
            this.outputDir = outputDir;
        }

        @Override
        public void run() {
            try {
                // An exception from URL-encoding the realm falls to the outer catch and is
                // reported as SIGNATURE_ERROR.
                requestBuilder.header("Authorization", "OAuth realm=" + URLEncoder.encode(realm, "UTF-8"));
                Request authenticatedRequest = requestBuilder.build();
                try {
                    // execute runs the call synchronously on this worker thread.
                    Response response = client.newCall(authenticatedRequest).execute();
                    int code = response.code();
                    // Any 2xx code counts as success; every other code is reported as
                    // RESPONSE_ERROR.
                    if (code >= 200 && code < 300) {
                        try {
                            // string() reads the full body into memory and closes it.
                            final String body = response.body().string();
                            // The UUID prefix keeps names unique; the suffix has no dot, so a name
                            // ends in "json" rather than ".json".
                            File tempFile = File.createTempFile(UUID.randomUUID().toString(), "json", outputDir);
                            FileOutputStream outputStream = new FileOutputStream(tempFile);
                            try {
                                outputStream.write(body.getBytes("UTF-8"));
                            } finally {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            status = RequestStatus.FILE_IO_ERROR;
                        }
                    } else {
                        // The body is closed without being read so the connection is released.
                        response.body().close();
                        status = RequestStatus.RESPONSE_ERROR;
                    }
                } catch (IOException e) {
                    // String.valueOf turns a null exception message into the text "null" before it
                    // is logged.
                    Log.e("Sync Runner", String.valueOf(e.getMessage()));
                    status = RequestStatus.NETWORK_ERROR;
                }
            } catch (IOException e) {
                status = RequestStatus.SIGNATURE_ERROR;
            }
        }
    }
}
