/*
 * Exchanges an email and password for an OAuth token pair with a single xAuth client_auth form
 * POST to the API's oauth/access_token endpoint. The form-encoded reply is parsed into name/value
 * parameters, and the oauth_token and oauth_token_secret values become an OAuthToken. I/O, status
 * and security setup failures are logged and rethrown wrapped in XAuthException. A successful
 * reply missing either value yields null instead.
 */
package app.account;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;

import com.lansano.rap.pc.app.R;

import app.net.query.QueryParam;
import app.net.query.QueryParser;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import support.util.CommonUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class XAuthClient extends ContextWrapper {

    public class XAuthException extends Exception {

        public XAuthException(Throwable cause) {
            super(cause);
        }
    }

    public OAuthToken fetchAccessToken(String email, String password) throws XAuthException {
        try {
            CommonUtils.setCredentials(null);

            OkHttpClient okHttpClient = CommonUtils.getHttpClient(this);

            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("x_auth_username", email);
            formBuilder.add("x_auth_password", password);
            formBuilder.add("x_auth_mode", "client_auth");
            FormBody requestBody = formBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(getString(R.string.api_url) + "oauth/access_token");
            requestBuilder.post(requestBody);
            // URLEncoder.encode can throw UnsupportedEncodingException, an IOException, which the
            // IOException handler below catches.
            requestBuilder.header("Authorization", "OAuth " + "realm=" + URLEncoder.encode(getString(R.string.oauth_realm), "UTF-8"));

            Call call = okHttpClient.newCall(requestBuilder.build());

            // execute blocks until the reply arrives, so callers must stay off the main thread,
            // where Android forbids network I/O.
            Response response = call.execute();
            int code = response.code();
            // Only 2xx responses carry the token parameters
            if (!(code >= 200 && code < 300)) {
                // The body is closed before throwing so that the connection is released.
                response.body().close();
                throw new IOException("Unexpected code " + response);
            }

            List<QueryParam> query = new QueryParser().parse(response.body());

            // Empty defaults turn a missing parameter into a null result rather than an exception.
            // If a name repeats, the last value wins.
            String oauthToken = "";
            String oauthTokenSecret = "";

            for (QueryParam queryParam : query) {
                if (queryParam.name.equals("oauth_token")) {
                    oauthToken = queryParam.value;
                } else if (queryParam.name.equals("oauth_token_secret")) {
                    oauthTokenSecret = queryParam.value;
                }
            }
            if (TextUtils.isEmpty(oauthToken) || TextUtils.isEmpty(oauthTokenSecret)) {
                return null;
            } else {
                return new OAuthToken(oauthToken, oauthTokenSecret);
            }
        } catch (IOException e) {
            Log.e("xAuth", String.valueOf(e.getMessage()));
            throw new XAuthException(e);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            Log.e("xAuth", "TLS 1.2 unavailable, unable to create TLS socket factory:" + e.getMessage());
            Log.e("xAuth", e.getMessage());
            throw new XAuthException(e);
        }
    }

    public XAuthClient(Context base) {
        super(base);
    }

}
