package app.net.query;

import f.a0;
import f.f0.g.f_2;
import f.t;
import f.y;

public class UserAgentInterceptor implements t {

  public final String userAgent;

  public UserAgentInterceptor(String userAgent) {
    this.userAgent = userAgent;
  }

  @Override
  public a0 a(t.a_2 chain) {
    // The cast assumes the chain is an f_2. Any other type throws ClassCastException.
    f_2 realChain = (f_2) chain;
    y originalRequest = realChain.f;
    y.a_2 builder = new y.a_2(originalRequest);
    // Every outgoing request carries the configured user agent. The other chain fields are passed
    // on unchanged.
    builder.c("User-Agent", userAgent);
    y requestWithUserAgent = builder.a();
    return realChain.b(requestWithUserAgent, realChain.b, realChain.c_4, realChain.d);
  }

}
