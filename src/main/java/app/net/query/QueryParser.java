package app.net.query;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a form-style body into ordered name/value pairs. Decoding uses the charset from contentType() when
 * it names a known one, else UTF-8.
 */
public class QueryParser {

  public List<QueryParam> parse(ResponseBody body) throws IOException {
    String query = body.string();
    ArrayList<QueryParam> result = new ArrayList<>();
    String encoding = Charset.forName("UTF-8").name();
    if (body.contentType() != null) {
      MediaType contentType = body.contentType();
      Charset charset = Charset.forName("UTF-8");
      try {
        Charset contentCharset = contentType.charset();
        if (contentCharset != null) {
          // An unknown or malformed name gives null from charset(), which leaves
          // charset at UTF-8.
          charset = contentCharset;
        }
      } catch (IllegalArgumentException e) {
        // unknown or malformed charset: stay with UTF-8
      }
      encoding = charset.name();}
    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('&');
    splitter.setString(query);
    for (String pair : splitter) {
      int equals = pair.indexOf('=');
      // A piece with no '=' becomes a name-only param with a null value. "a=" instead gives an
      // empty-string value.
      if (equals < 0) {result.add(new QueryParam(URLDecoder.decode(pair, encoding)));}
      else {
        // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c".
        result.add(new QueryParam(
                URLDecoder.decode(pair.substring(0, equals), encoding),
                URLDecoder.decode(pair.substring(equals + 1), encoding)));
      }
    }
    return result;
  }
}
