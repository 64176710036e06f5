/*
 * Checks CommonUtils under Robolectric: that its OkHttp client sends the app User-Agent and an
 * OAuth header built from the stored token, that the cached client is replaced only when the
 * credentials change, and how durations in seconds are formatted per unit. The credentials are
 * static shared state, so each test clears them afterwards.
 */
package support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.account.OAuthToken;
import app.player.DurationUnit;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearCredentials() {
        CommonUtils.setCredentials(null);
    }

    @Test
    public void clientSignsRequestsAndSendsUserAgent() throws Exception {
        AtomicReference<String> userAgent = new AtomicReference<>();
        AtomicReference<String> authorization = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so it only stores the headers in atomic
        // references, and the assertions run after the call has returned.
        server.createContext("/", exchange -> {
            userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            authorization.set(exchange.getRequestHeaders().getFirst("Authorization"));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            CommonUtils.setCredentials(new OAuthToken("tok", "sec"));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes";
            try (Response response = CommonUtils.getHttpClient(context).newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(204, response.code());
            }
        } finally {
            server.stop(0);
        }
        // Matches for example Lectures App/1.0 OkHttp/3.2.0 (Android), with any version free of
        // spaces after the slash.
        assertTrue(userAgent.get(), userAgent.get().matches("Lectures App/\\S+ OkHttp/3.2.0 \\(Android\\)"));
        assertTrue(authorization.get(), authorization.get().startsWith("OAuth "));
        assertTrue(authorization.get(), authorization.get().contains("oauth_token=\"tok\""));
        assertTrue(authorization.get(), authorization.get().contains("oauth_consumer_key=\"lectures-android\""));
        assertTrue(authorization.get(), authorization.get().contains("oauth_signature="));
    }

    @Test
    public void newCredentialsDropTheCachedClient() throws Exception {
        CommonUtils.setCredentials(new OAuthToken("a", "b"));
        Object first = CommonUtils.getHttpClient(context);
        CommonUtils.setCredentials(new OAuthToken("a", "b"));
        // A new OAuthToken holding equal token and secret still keeps the same client instance.
        assertTrue(first == CommonUtils.getHttpClient(context));
        CommonUtils.setCredentials(new OAuthToken("c", "d"));
        assertTrue(first != CommonUtils.getHttpClient(context));
    }

    @Test
    public void formatsDurations() {
        // 3725.9 seconds is 1 h 2 min 5.9 s; AUTO over an hour shows hours:minutes and drops the
        // seconds.
        assertEquals("1:02", CommonUtils.formatDuration(context, 3725.9, DurationUnit.AUTO));
        assertEquals("1 h 2 min", CommonUtils.formatDurationWithUnits(context, 3725, DurationUnit.AUTO, true));
        // 90.7 gives 1:30, not 1:31, so the fraction is cut off rather than rounded.
        assertEquals("1:30", CommonUtils.formatDuration(context, 90.7, DurationUnit.AUTO));
        assertEquals("-1:30", CommonUtils.formatDuration(context, -90.7, DurationUnit.MINUTES));
        assertEquals("0:45", CommonUtils.formatDuration(context, 45, DurationUnit.AUTO));
        assertEquals("-45 s", CommonUtils.formatDurationWithUnits(context, -45, DurationUnit.SECONDS, true));
        // With MINUTES the same 3725 seconds stays 62 minutes and 5 seconds instead of rolling
        // into hours.
        assertEquals("62:05", CommonUtils.formatDuration(context, 3725, DurationUnit.MINUTES));
    }
}
