package support;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs the API stand-in of stubs/ on 127.0.0.1:8765 (R.string.api_url) for the tests.
 */
public final class StubServer {

    public static final String URL = "http://127.0.0.1:8765/";
    private static Process process;

    /** Starts the server unless one already answers there (another test run's). */
    public static synchronized void start() throws Exception {
        // A server from an earlier or parallel run counts as up, so the field stays null and no
        // shutdown hook is added.
        if (isUp()) {
            return;
        }
        process = new ProcessBuilder("python3", new File("stubs/api_server.py").getAbsolutePath(), "--port", "8765")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        // Stderr is merged into stdout, so a startup error arrives as this first line and ends up
        // in the exception message; readLine blocks until the process prints a line or closes its
        // output.
        if (line == null || !line.contains("ready")) {
            throw new IllegalStateException("stub server did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    private static boolean isUp() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(URL + "banners").openConnection();
            connection.setConnectTimeout(500);
            // Only a 401 reply to the unauthenticated banners request means up; any other status,
            // a refused connection or the 500 ms connect timeout reads as down.
            return connection.getResponseCode() == 401;
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs in with the given credentials and gives "token:secret", as the app stores it. */
    public static String signIn(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + "oauth/access_token").openConnection();
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(("x_auth_username=" + email + "&x_auth_password=" + password + "&x_auth_mode=client_auth")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // For a reply like oauth_token=abc&oauth_token_secret=xyz this keeps abc and the next line
        // keeps xyz, giving abc:xyz.
        String token = reply.replaceAll(".*oauth_token=([^&]*).*", "$1");
        String secret = reply.replaceAll(".*oauth_token_secret=([^&]*).*", "$1");
        return token + ":" + secret;
    }
}
