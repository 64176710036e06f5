/*
 * Static helpers used across the app. They build greenDAO SQL fragments with quoted names and ?
 * placeholders, and build a cached OkHttp client that OAuth-signs requests, sets a user agent and
 * uses TLS 1.2 with the platform's default trust manager. Other helpers copy streams with a
 * listener that can cancel, pick a cache directory, and format durations from string resources.
 * setCredentials and getHttpClient share credentials and httpClient: a credential change clears
 * the client, so the next getHttpClient call rebuilds it with the new token.
 */
package support.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;

import app.account.OAuthToken;
import app.net.query.UserAgentInterceptor;
import app.player.DurationUnit;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import com.lansano.rap.pc.app.R;

import de.greenrobot.dao.Property;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer;
import se.akerfeldt.okhttp.signpost.SigningInterceptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class CommonUtils {

    public static Boolean cachedFlag;
    /**
     * Cached results of system feature queries; null means the feature has not been queried yet.
     */
    public static Boolean cnFeature;
    /**
     * Built on demand by getHttpClient and set back to null by setCredentials.
     */
    public static OkHttpClient httpClient;
    /**
     * Token applied to the OAuth consumer when a client is built; when it is null, the consumer is
     * built without a token.
     */
    public static OAuthToken credentials;
    public static Boolean watchFeature;

    /**
     * Appends table."col"=? for each column, separated by commas. For example, table T with cols
     * {a,b} gives T."a"=?,T."b"=?. An empty array appends nothing.
     */
    public static StringBuilder appendColumnsWithPlaceholders(StringBuilder builder, String table, String[] cols) {
        for (int i = 0; i < cols.length; i++) {
            String col = cols[i];

            builder.append(table);
            builder.append(".\"");
            builder.append(col);
            builder.append('"');
            builder.append("=?");

            if (i < cols.length - 1) {
                builder.append(',');
            }
        }
        return builder;
    }
    
    /**
     * Appends n question marks separated by commas, so n=3 gives ?,?,?. An n of 0 or less appends
     * nothing.
     */
    public static StringBuilder appendPlaceholders(StringBuilder builder, int n) {
        for (int i = 0; i < n; i++) {
            if (i < n - 1) {
                builder.append("?,");
            } else {
                builder.append('?');
            }
        }

        return builder;
    }

    /**
     * Produces the same qualified, quoted list as appendColumnsWithPlaceholders but without =?.
     * For example, table T with cols {a,b} gives T."a",T."b".
     */
    public static StringBuilder appendQualifiedColumns(StringBuilder builder, String table, String[] cols) {
        int count = cols.length;

        for (int i = 0; i < count; i++) {
            String col = cols[i];

            builder.append(table);
            builder.append(".\"");
            builder.append(col);
            builder.append('"');

            if (i < count - 1) {
                builder.append(',');
            }
        }
        return builder;
    }

    /**
     * A null table leaves the column unqualified, giving only the quoted column name.
     */
    public static StringBuilder appendQuotedColumn(StringBuilder builder, String table, Property property) {
        if (table != null) {
            builder.append(table);
            builder.append('.');
        }
        builder.append('"');
        builder.append(property.columnName);
        builder.append('"');
        return builder;
    }

    public static Executor createExecutor(int threadPoolSize, int threadPriority, QueueProcessingType tasksProcessingType) {
        return DefaultConfigurationFactory.createExecutor(threadPoolSize, threadPriority, tasksProcessingType);
    }

    /**
     * The consumer key and secret come from string resources, and stored credentials add the user
     * token. OkHttp runs interceptors in the order they are added, so signing runs before the user
     * agent is set.
     */
    public static OkHttpClient.Builder createHttpClientBuilder(Context context) throws KeyManagementException, NoSuchAlgorithmException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        String key = context.getString(R.string.oauth_consumer_key);
        String secret = context.getString(R.string.oauth_consumer_secret);
        OkHttpOAuthConsumer consumer = new OkHttpOAuthConsumer(key, secret);
        if (credentials != null) {
            consumer.setTokenWithSecret(credentials.token, credentials.tokenSecret);
        }
        
        SigningInterceptor requestSigner = new SigningInterceptor(consumer);
        builder.addInterceptor(requestSigner);

        String appName = context.getString(R.string.app_name);

        // Falls back to ?.?.? when the package can't be found or has no version name. For example,
        // the agent then reads "Name App/?.?.? OkHttp/3.2.0 (Android)".
        String appVersion = "?.?.?";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (appVersion == null) {
                appVersion = "?.?.?";
            }
        }
        catch (PackageManager.NameNotFoundException e) {}
        String userAgent = String.format("%s App/%s OkHttp/3.2.0 (Android)", appName, appVersion);
        UserAgentInterceptor userAgentInterceptor = new UserAgentInterceptor(userAgent);
        builder.addInterceptor(userAgentInterceptor);

        // A connection must open within 5 seconds; each read or write may take up to 30 seconds.
        builder.connectTimeout(5000L, TimeUnit.MILLISECONDS);
        builder.readTimeout(30000L, TimeUnit.MILLISECONDS);
        builder.writeTimeout(30000L, TimeUnit.MILLISECONDS);

        // Redirect responses go back to the caller instead of being followed.
        builder.followRedirects(false);

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // The platform's default trust manager; null arguments use the default key managers and
        // random source.
        X509TrustManager trustManager;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The first manager from the default factory is cast to X509TrustManager. OkHttp's
            // sslSocketFactory overload needs this same manager alongside the factory built from
            // it.
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (KeyStoreException e) {
            // KeyStoreException is wrapped so the method throws only its declared exception types.
            throw new KeyManagementException(e);
        }
        sslContext.init(null, new TrustManager[] { trustManager }, null);

        SSLSocketFactory factory = sslContext.getSocketFactory();

        builder.sslSocketFactory(factory, trustManager);

        return builder;
    }

    /**
     * Builds verb"table" ("c1","c2") VALUES (?,?) with nothing added between verb and the quoted
     * table. For example, "INSERT INTO " with T and {a,b} gives INSERT INTO "T" ("a","b") VALUES
     * (?,?).
     */
    public static String buildInsertStatement(String verb, String table, String[] columns) {
        StringBuilder sb = new StringBuilder(verb);
        sb.append('"');
        sb.append(table);
        sb.append('"');
        sb.append(" (");

        int count = columns.length;
        for (int i = 0; i < count; i++) {
            sb.append('"');
            sb.append(columns[i]);
            sb.append('"');

            if (i < count - 1) {
                sb.append(',');
            }
        }

        sb.append(") VALUES (");
        CommonUtils.appendPlaceholders(sb, columns.length).append(')');
        return sb.toString();
    }

    public static String buildSelectStatement(String tableName, String alias, String[] columns) {
        if (alias.length() < 0) {
            throw new de.greenrobot.dao.DaoException("Table alias required");
        }

        // For example, table T, alias A and cols {x} give SELECT A."x" FROM "T" A, with a trailing
        // space so a further clause can be appended directly.
        final StringBuilder stringBuilder = new StringBuilder("SELECT ");

        CommonUtils.appendQualifiedColumns(stringBuilder, alias, columns);

        stringBuilder.append(" FROM ").append('\"').append(tableName).append('\"')
                .append(' ').append(alias).append(' ');

        return stringBuilder.toString();
    }

    /**
     * Synchronized on the class like setCredentials, so building a client and changing credentials
     * never interleave, and one client is built per credential change.
     */
    public static synchronized OkHttpClient getHttpClient(Context context) throws KeyManagementException, NoSuchAlgorithmException {
        if (httpClient == null) {
            httpClient = createHttpClientBuilder(context).build();
        }
        
        return httpClient;
    }

    /**
     * Uses Android/data/<package>/cache on external storage only when preferExternal is set, the
     * state is mounted and write permission is granted. Otherwise, or if that directory can't be
     * created, it falls back to the context's cache directory, then to a fixed path under
     * /data/data.
     */
    public static File getCacheDirectory(Context context, boolean preferExternal) {
        String externalStorageState = "";

        // If the state query throws NullPointerException, the state stays empty and fails the
        // mounted check.
        try {
            externalStorageState = Environment.getExternalStorageState();
        }
        catch (NullPointerException ex) {}

        File appCacheDir = null;

        if (preferExternal && "mounted".equals(externalStorageState) &&
                context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");

            appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");

            if (!appCacheDir.exists()) {
                if (appCacheDir.mkdirs()) {
                    try {
                        // The .nomedia file is created only when the directory is newly made;
                        // failing to create it is logged and the directory is still used.
                        new File(appCacheDir, ".nomedia").createNewFile();
                    }
                    catch (IOException ex) {
                        L.i("Can't create \".nomedia\" file in application external cache directory");
                    }
                } else {
                    L.w("Unable to create external cache directory");

                    appCacheDir = null;
                }
            }
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";

            L.w("Can't define system cache directory! '%s' will be used.", cacheDirPath);

            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }
    
    /**
     * For example, a URL with a query gives /a/b?x=1, and one without gives just /a/b.
     */
    public static String getPathAndQuery(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();

        return query != null ? path + "?" + query : path;
    }

    /**
     * Every method other than GET and HEAD counts as having a body; the comparison is
     * case-sensitive.
     */
    public static boolean isMethodWithBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    // Replaces the stored credentials and drops the cached client when they change.
    public static synchronized void setCredentials(OAuthToken token) {
        OAuthToken current = credentials;
        if (current != null) {
            // When credentials are stored, a null token or a different token or secret replaces
            // them and clears the client; an identical pair keeps the current client.
            if (!(token != null && current.token.equals(token.token) && current.tokenSecret.equals(token.tokenSecret))) {
                credentials = token;
                httpClient = null;
                return;
            }
        }
        // Reached when nothing was stored or the pair matched. A stored pair or a null token
        // returns here, so the lines below store only a first non-null token.
        if (credentials != null || token == null) {
            return;
        }
        credentials = token;
        httpClient = null;
    }

    /**
     * Stops only when the listener declines and fewer than CONTINUE_LOADING_PERCENTAGE percent of
     * the bytes are done. For example, declining at 30 of 100 bytes gives 30 percent, which stops
     * the copy only if the threshold is higher. Without a listener the copy never stops early.
     */
    public static boolean shouldStopCopying(IoUtils.CopyListener listener, int progress, int available) {
        if (listener != null) {
            boolean shouldContinue = listener.onBytesCopied(progress, available);

            if (!shouldContinue && progress * 100 / available < IoUtils.CONTINUE_LOADING_PERCENTAGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * On N and later, the cn.google feature must be present before the watch feature is checked;
     * earlier versions check only the watch feature. Both answers are cached in static fields, so
     * the package manager is queried once per feature.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isWatch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (cnFeature == null) cnFeature = context.getPackageManager().hasSystemFeature("cn.google");
            
            if (!cnFeature) {
                return false;
            }
        }

        if (watchFeature == null) {
            watchFeature = context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
        }

        if (!watchFeature) {
            return false;
        }

        return true;
    }

    /**
     * Logs under the greenDAO tag and returns the value from Log.w.
     */
    public static int logWarning(String message, Throwable th) {
        return Log.w("greenDAO", message, th);
    }
    
    /**
     * Runs the callable under the LAX thread policy and restores the caller's policy whether it
     * succeeds or fails. Any throwable from the callable is caught and turned into null, so a null
     * result and a failure look the same to the caller.
     */
    public static <V> V runWithPermissiveStrictMode(final Callable<V> callable) {
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        try {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            final V value = callable.call();
            StrictMode.setThreadPolicy(threadPolicy);
            return value;
        }
        catch (Throwable t) {
            StrictMode.setThreadPolicy(threadPolicy);
            return null;
        }
    }

    public static boolean copyStream(InputStream is, OutputStream os, IoUtils.CopyListener listener, int bufferSize) throws IOException {
        int bytesRead;
        int progressSize = 0;
        // available() is only an estimate. A value of 0 or less is replaced by
        // DEFAULT_IMAGE_TOTAL_SIZE as the total passed to the listener.
        int totalSize = is.available();

        if (totalSize <= 0) {
            totalSize = IoUtils.DEFAULT_IMAGE_TOTAL_SIZE;
        }
        byte[] buffer = new byte[bufferSize];

        // The listener is asked once before any bytes are copied, so it can cancel at 0 percent.
        if (shouldStopCopying(listener, 0, totalSize)) {
            return false;
        }

        while ((bytesRead = is.read(buffer, 0, bufferSize)) != -1) {
            os.write(buffer, 0, bytesRead);
            progressSize += bytesRead;

            if (shouldStopCopying(listener, progressSize, totalSize)) {
                // An early return skips the flush; the output is flushed only after a full copy.
                return false;
            }
        }

        os.flush();

        return true;
    }

    public static String formatDuration(Context context, double duration, DurationUnit durationUnit) {
        return CommonUtils.formatDurationWithUnits(context, duration, durationUnit, false);
    }

    /**
     * The sign selects the _neg string variants, while the value is floored from its absolute
     * value, so -75.9 becomes 75 with sign -1. AUTO chooses hours above 3600 and minutes above 60,
     * so exactly 60 stays in seconds and exactly 3600 in minutes.
     */
    public static String formatDurationWithUnits(Context context, double duration, DurationUnit units, boolean allowUnits) {
        Resources resources = context.getResources();
        int sign = (int) Math.signum(duration);

        duration = Math.floor(Math.abs(duration));

        if (units == DurationUnit.AUTO) {
            if (duration > 3600.0) {
                units = DurationUnit.HOURS;
            } else {
                units = duration > 60.0 ? DurationUnit.MINUTES : DurationUnit.SECONDS;
            }
        }

        switch (units) {
            case HOURS:
                // For example, 3725 seconds gives 1 hour and (3725 - 3600) / 60 = 2 minutes; the
                // remaining 5 seconds are not shown.
                int hours = (int) Math.floor(duration / 3600.0);
                int minutes = (int) Math.floor((duration - hours * 3600.0) / 60.0);

                final int hoursUnitsStringId = sign < 0 ? R.string.time_format_hours_units_neg : R.string.time_format_hours_units;
                // allowUnits selects the _units strings; each choice also has a negative form
                // picked by the sign.
                final int hoursStringId = allowUnits ? hoursUnitsStringId : (sign < 0 ? R.string.time_format_hours_neg : R.string.time_format_hours);
                return String.format(resources.getString(hoursStringId), hours, minutes);

            case MINUTES:
                minutes = (int) Math.floor(duration / 60.0);
                // For example, 125 seconds gives 2 minutes and 5 seconds.
                int seconds = (int) Math.floor(duration - minutes * 60.0);

                final int minutesUnitsStringId = sign < 0 ? R.string.time_format_minutes_units_neg : R.string.time_format_minutes_units;
                final int minutesStringId = allowUnits ? minutesUnitsStringId : (sign < 0 ? R.string.time_format_minutes_neg : R.string.time_format_minutes);
                return String.format(resources.getString(minutesStringId), minutes, seconds);

            default:
                seconds = (int) Math.floor(duration);

                final int secondsUnitsStringId = sign < 0 ? R.string.time_format_seconds_units_neg : R.string.time_format_seconds_units;
                final int secondsStringId = allowUnits ? secondsUnitsStringId : (sign < 0 ? R.string.time_format_seconds_neg : R.string.time_format_seconds);
                return String.format(resources.getString(secondsStringId), seconds);
        }
    }

}
