/*
 * Tests QueryParser.parse on form-encoded response bodies. The cases are splitting on '&' and on
 * the first '=' only, percent and plus decoding, and a bare name versus an empty value. It also
 * checks that the body decodes with the Content-Type charset, and as UTF-8 when there is none.
 */
package app.net.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QueryParserTest {

    @Test
    public void parsesFormBody() throws Exception {
        // Traced: "%2B" decodes to a literal '+' ("a+b"), while a raw '+' becomes a space ("x y").
        // "bare" has no '=', so its value is null, and "empty=" gives "". "eq=b=c" splits on the
        // first '=' only.
        List<QueryParam> params = new QueryParser().parse(ResponseBody.create(
                MediaType.parse("application/x-www-form-urlencoded"), "oauth_token=a%2Bb&bare&empty=&eq=b=c&sp=x+y"));
        assertEquals(5, params.size());
        assertEquals("oauth_token", params.get(0).name);
        assertEquals("a+b", params.get(0).value);
        assertEquals("bare", params.get(1).name);
        assertNull(params.get(1).value);
        assertEquals("", params.get(2).value);
        assertEquals("eq", params.get(3).name);
        assertEquals("b=c", params.get(3).value);
        assertEquals("x y", params.get(4).value);
    }

    @Test
    public void decodesWithTheContentTypeCharset() throws Exception {
        // %E9 is one byte that forms é only in ISO-8859-1. The UTF-8 case below needs the two
        // bytes %C3%A9 for the same character.
        byte[] latin1 = "name=caf%E9".getBytes("ISO-8859-1");
        List<QueryParam> params = new QueryParser().parse(ResponseBody.create(
                MediaType.parse("application/x-www-form-urlencoded; charset=ISO-8859-1"), latin1));
        assertEquals("caf\u00e9", params.get(0).value);
        params = new QueryParser().parse(ResponseBody.create(
                MediaType.parse("application/x-www-form-urlencoded"), "name=caf%C3%A9"));
        assertEquals("caf\u00e9", params.get(0).value);
    }
}
