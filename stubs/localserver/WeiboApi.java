// Stands in for the Weibo user API (https://api.weibo.com/2/users/show.json), which the app calls at
// a fixed address that no setting redirects. Installed for the whole JVM when the server stand-in
// starts: it answers users/show for a token of the Weibo SDK stand-in ("sina-token-<uid>") with that
// user's id and screen name, and refuses any other token as Weibo does. Other https hosts are not
// reached.
package localserver;

import com.google.gson.JsonObject;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The Weibo user API, answered inside this JVM.
 */
public class WeiboApi extends URLStreamHandler {

    /** The screen name of the Weibo SDK stand-in's test user. */
    public static final String SCREEN_NAME = "Weibo Test User";

    /** Makes this answer https for the whole JVM (once; later calls leave it). */
    static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new WeiboApi() : null);
        } catch (Error alreadySet) {
            // Set by an earlier start in this JVM.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!"api.weibo.com".equals(url.getHost())) {
            throw new UnknownHostException(url.getHost());
        }
        Map<String, String> query = AccountServer.parseQuery(url.getQuery());
        String uid = query.get("uid");
        boolean valid = uid != null && (SsoHandler.TOKEN_PREFIX + uid).equals(query.get("access_token"));
        JsonObject answer = new JsonObject();
        if (valid) {
            answer.addProperty("id", uid);
            answer.addProperty("screen_name", SCREEN_NAME);
        } else {
            answer.addProperty("error_code", 21332);
            answer.addProperty("error", "invalid_access_token");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        return new HttpURLConnection(url) {
            @Override
            public int getResponseCode() {
                return valid ? HTTP_OK : HTTP_BAD_REQUEST;
            }

            @Override
            public InputStream getInputStream() throws IOException {
                if (!valid) {
                    throw new IOException("HTTP 400");
                }
                return new ByteArrayInputStream(body);
            }

            @Override
            public InputStream getErrorStream() {
                return valid ? null : new ByteArrayInputStream(body);
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
    }
}
