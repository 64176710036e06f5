/*
 * Adds a fixed User-Agent header to every outgoing request, then passes the rebuilt request on
 * down the OkHttp chain.
 */
package app.net.query;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class UserAgentInterceptor implements Interceptor {

  public final String userAgent;

  public UserAgentInterceptor(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request originalRequest = chain.request();
    Request.Builder builder = originalRequest.newBuilder();
    // header() replaces any User-Agent value the caller already set rather than adding a second
    // one.
    builder.header("User-Agent", userAgent);
    Request requestWithUserAgent = builder.build();
    return chain.proceed(requestWithUserAgent);
  }

}
