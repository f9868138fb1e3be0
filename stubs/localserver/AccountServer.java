// Stands in for the account, profile, captcha and virtual-account servers the app calls: one small
// HTTP server on 127.0.0.1 that keeps accounts, passwords, tokens, codes and captchas in memory.
//
// The app reaches it through its debug settings (debug flag on, debug.myhtc.prov.on=false); each
// setting takes baseUrl():
//   debug.myhtc.uri.fallback         account server (regions, sign-in/up, codes, tokens)
//   debug.myhtc.profileuri.fallback  profile server (Profiles/v3/Me, Profiles/v2/Me)
//   debug.myhtc.captchauri.fallback  captcha server (captcha, its images)
//   debug.myhtc.vasuri.fallback      virtual-account server (VirtualAccount/servlet/request_token)
//   debug.myhtc.cnuri.fallback       account server for virtual-account sign-in
// Regions of Europe live in a second data center at baseUrl() + "eu/"; calls that follow a
// wrong-data-center answer are sent there.
// Starting it also installs WeiboApi, the stand-in for the Weibo user API.
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Local account, profile, captcha and virtual-account server. Start it with {@link #start()},
 * point the app at {@link #baseUrl()}, seed and inspect its state with the other methods, and
 * {@link #stop()} it at the end.
 */
public class AccountServer {

    private static final String DATA_CENTER_EU = "eu/";

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private String mBaseUrl;
    private AccountStore mStore;

    /**
     * Starts a server on 127.0.0.1 and a free port.
     *
     * @return The running server.
     * @throws IOException If no port can be bound.
     */
    public static AccountServer start() throws IOException {
        AccountServer server = new AccountServer();
        server.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.mBaseUrl = "http://127.0.0.1:" + server.mServer.getAddress().getPort() + "/";
        server.mStore = new AccountStore(server.mBaseUrl);
        server.mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "account-server");
            t.setDaemon(true);
            return t;
        });
        server.mServer.setExecutor(server.mExecutor);
        server.mServer.createContext("/", server::handle);
        server.mServer.start();
        WeiboApi.install();
        return server;
    }

    /**
     * @return "http://127.0.0.1:PORT/", with the trailing slash.
     */
    public String baseUrl() {
        return mBaseUrl;
    }

    /**
     * Stops the server and its threads.
     */
    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    // ------------------------------------------------------------------ test-side state

    /**
     * Adds an e-mail account of the region of {@code countryCode} (US if unknown).
     *
     * @return The account id.
     */
    public String addEmailAccount(String email, String password, boolean verified, String countryCode) {
        return mStore.addAccount(email, null, password, verified, countryCode).id.toString();
    }

    /** Adds a verified e-mail account in the US region. */
    public String addEmailAccount(String email, String password, boolean verified) {
        return addEmailAccount(email, password, verified, "US");
    }

    /**
     * Adds a phone account; {@code phone} in E.164 form ("+15551234567"), with an optional
     * backup e-mail address for forgot-password.
     *
     * @return The account id.
     */
    public String addPhoneAccount(String phone, String password, boolean verified, String backupEmail) {
        AccountStore.Account a = mStore.addAccount(null, phone, password, verified, "US");
        a.backupEmail = backupEmail;
        return a.id.toString();
    }

    /** @return The last SMS code sent to {@code phone} (E.164), or null. */
    public String lastSmsCode(String phone) {
        synchronized (mStore) {
            return mStore.lastSms.get(phone);
        }
    }

    /** @return The reset-password id last mailed to {@code email}, or null. */
    public String lastResetMail(String email) {
        synchronized (mStore) {
            return mStore.lastResetMail.get(email.toLowerCase(Locale.ENGLISH));
        }
    }

    /** @return The e-mail verification id last mailed to {@code email}, or null. */
    public String lastVerificationMail(String email) {
        synchronized (mStore) {
            return mStore.lastVerifyMail.get(email.toLowerCase(Locale.ENGLISH));
        }
    }

    /** @return The answer of a captcha key, or null once it is used or unknown. */
    public String captchaAnswer(String captchaKey) {
        return mStore.captchaAnswer(captchaKey);
    }

    /** @return The answer of the captcha given out last, as a user reads it off its image, or null. */
    public String lastCaptchaAnswer() {
        synchronized (mStore) {
            return mStore.lastCaptchaKey == null ? null : mStore.captchaAnswer(mStore.lastCaptchaKey);
        }
    }

    /** Suspends the account of {@code email} or phone number. */
    public void suspend(String emailOrPhone) {
        synchronized (mStore) {
            account(emailOrPhone).suspended = true;
        }
    }

    /** Writes the account's consents, all refused, to its profile, as when it answered them on another device. */
    public void answerConsents(String emailOrPhone) {
        synchronized (mStore) {
            JsonObject profile = account(emailOrPhone).profile;
            for (String consent : new String[] {"allowCollectUserData", "sendEmailAboutViveProducts",
                    "sendEmailAboutOtherProducts"}) {
                profile.addProperty(consent, false);
            }
        }
    }

    /** @return True if the e-mail address (or phone number) of the account is verified. */
    public boolean isVerified(String emailOrPhone) {
        synchronized (mStore) {
            AccountStore.Account a = account(emailOrPhone);
            return a.email != null ? a.emailVerified : a.phoneVerified;
        }
    }

    /** Revokes all auth keys and refresh tokens of the account. */
    public void revokeTokens(String emailOrPhone) {
        mStore.revokeSessions(account(emailOrPhone));
    }

    /** Revokes all auth keys and refresh tokens of the account with this id, e.g. a social one. */
    public void revokeTokensOfId(String accountId) {
        mStore.revokeSessions(mStore.accountById(accountId));
    }

    /** Ends the account's auth keys; refresh tokens keep working. */
    public void expireAuthKeys(String emailOrPhone) {
        mStore.expireAuthKeys(account(emailOrPhone));
    }

    /** Ends all virtual-account tokens given out, as when they expire. */
    public void expireVirtualAccountTokens() {
        mStore.expireVirtualTokens();
    }

    /** Moves the server's clock forward, e.g. past the 300 s lifetime of SMS codes. */
    public void advanceClock(long seconds) {
        mStore.advanceClock(seconds);
    }

    /** @return The grant of an app access token as JSON (client_id, app_id, scope, ...), or null. */
    public String appTokenGrant(String accessToken) {
        JsonObject grant = mStore.appToken(accessToken);
        return grant == null ? null : grant.toString();
    }

    /** @return The stored profile fields of an account id as JSON, or null. */
    public String profileOf(String accountId) {
        synchronized (mStore) {
            AccountStore.Account a = mStore.accountById(accountId);
            return a == null ? null : a.profile.toString();
        }
    }

    private AccountStore.Account account(String emailOrPhone) {
        AccountStore.Account a = emailOrPhone.startsWith("+")
                ? mStore.findByPhone(emailOrPhone) : mStore.findByEmail(emailOrPhone);
        if (a == null) {
            throw new IllegalArgumentException("No account " + emailOrPhone);
        }
        return a;
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().substring(1);
            String dataCenter = "";
            if (path.startsWith(DATA_CENTER_EU)) {
                dataCenter = DATA_CENTER_EU;
                path = path.substring(DATA_CENTER_EU.length());
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = readBody(exchange.getRequestBody());
            try {
                route(exchange, exchange.getRequestMethod(), path, dataCenter, query, body);
            } catch (AccountStore.ServiceError e) {
                send(exchange, e.status, "application/json; charset=utf-8",
                        e.body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8",
                    String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String method, String path, String dc, Map<String, String> query,
            String body) throws IOException, AccountStore.ServiceError {
        String authKey = ex.getRequestHeaders().getFirst("AuthKey");
        AccountStore s = mStore;
        if ("GET".equals(method)) {
            switch (path) {
                case "api/regions/v1/list":
                    json(ex, s.regionsJson());
                    return;
                case "api/oauth2/v1/token/verify":
                    json(ex, s.verifyToken(authKey));
                    return;
                case "Profiles/v3/Me":
                    json(ex, s.readProfile(authKey, query.get("fields")));
                    return;
                case "Services/AccountsExtn.svc/Accounts/Newsletter/":
                    json(ex, new JsonPrimitive(s.newsletter(authKey)));
                    return;
                case "VirtualAccount/servlet/request_token":
                    json(ex, s.virtualAccountToken(ex.getRequestHeaders().getFirst("type"),
                            ex.getRequestHeaders().getFirst("access_token")));
                    return;
                case "Services/Accounts/v2/signin_with_social_account_from_web":
                    steamPage(ex, query);
                    return;
                case "legal/v1/terms":
                case "legal/v1/privacy":
                case "legal/v1/learn-more":
                    legalPage(ex, path.substring(9), query);
                    return;
                default:
                    if (path.startsWith("captcha/image/") && path.endsWith(".png")) {
                        String answer = s.captchaAnswer(path.substring(14, path.length() - 4));
                        if (answer != null) {
                            send(ex, 200, "image/png", PngImages.captcha(answer));
                            return;
                        }
                    } else if (path.startsWith("avatar/") && path.endsWith(".png")
                            && s.accountById(path.substring(7, path.length() - 4)) != null) {
                        send(ex, 200, "image/png", PngImages.square(16, 64 + (path.hashCode() & 0x7F)));
                        return;
                    }
            }
        } else if ("POST".equals(method)) {
            JsonObject req = parseObject(body);
            switch (path) {
                case "api/authentication/v1/email/sign-in":
                    json(ex, s.signInWithEmail(req));
                    return;
                case "api/authentication/v1/phone/sign-in":
                    json(ex, s.signInWithPhone(req));
                    return;
                case "api/authentication/v3/email/sign-up":
                    json(ex, s.signUpWithEmail(req, dc));
                    return;
                case "api/authentication/v4/phone/sign-up":
                    json(ex, s.signUpWithPhone(req, dc));
                    return;
                case "api/account/v1/pincode/phone/send":
                    json(ex, s.sendPincode(authKey, req));
                    return;
                case "api/account/v1/pincode/phone/resend":
                    json(ex, s.resendPincode(authKey, req));
                    return;
                case "api/account/v1/pincode/phone/verify":
                    json(ex, s.verifyPincode(authKey, req));
                    return;
                case "api/account-verification/v2/phone/forgotpassword":
                    json(ex, s.forgotPasswordByPhone(req));
                    return;
                case "api/account-verification/v2/code/forgotpassword/resend":
                    json(ex, s.resendForgotPasswordCode(req));
                    return;
                case "api/account-verification/v2/phone/forgotpassword/verify":
                    json(ex, s.verifyForgotPasswordCode(req));
                    return;
                case "api/account-verification/v3/email/forgotpassword":
                    json(ex, s.forgotPasswordByEmail(req, dc));
                    return;
                case "api/account-verification/v2/password/reset":
                    json(ex, s.resetPassword(req));
                    return;
                case "Services/Accounts.svc/Accounts/VerifyEmailAddress/":
                    json(ex, s.verifyEmail(req));
                    return;
                case "Services/AccountsExtn.svc/Accounts/ResendVerifyEmail/":
                    json(ex, s.resendVerifyEmail(authKey, req));
                    return;
                case "Services/Accounts/v2/signin_with_facebook":
                    json(ex, s.signInWithSocial("facebook", req, dc));
                    return;
                case "Services/Accounts/v2/signin_with_google":
                    json(ex, s.signInWithSocial("google", req, dc));
                    return;
                case "Services/Accounts/v2/signin_with_vas":
                    json(ex, s.signInWithSocial("vas", req, dc));
                    return;
                case "Services/Accounts/v2/signup_with_facebook":
                    json(ex, s.signUpWithSocial("facebook", str(req, "socialAccessToken"), req, dc));
                    return;
                case "Services/Accounts/v2/signup_with_google":
                    json(ex, s.signUpWithSocial("google", str(req, "socialAccessToken"), req, dc));
                    return;
                case "Services/Accounts/v2/signup_with_vas":
                    json(ex, s.signUpWithSocial("vas", str(req, "socialAccessToken"), req, dc));
                    return;
                case "Services/Accounts/v2/signup_with_steam_from_web":
                    json(ex, s.signUpWithSocial("steam", str(req, "signupToken"), req, dc));
                    return;
                case "api/oauth2/v1/token/refresh":
                    json(ex, s.refresh(str(req, "refresh_token")));
                    return;
                case "api/oauth2/v1/token/grant":
                    json(ex, s.grant(authKey, str(req, "client_id"), str(req, "app_id"),
                            str(req, "signature"), str(req, "scope")));
                    return;
                case "Services/AccountsExtn.svc/Accounts/Newsletter/":
                    s.setNewsletter(authKey, "true".equals(str(req, "sendEmailAboutProducts")));
                    json(ex, new JsonObject());
                    return;
                case "Profiles/v2/Me":
                    json(ex, s.updateProfile(authKey, req));
                    return;
                case "api/profiles/v1/username/validation":
                    json(ex, s.validateUsername(req));
                    return;
                case "captcha":
                    json(ex, s.newCaptcha());
                    return;
                default:
            }
        }
        send(ex, 404, "text/plain; charset=utf-8", ("No " + method + " " + path).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The web sign-in page of Steam: asks for the Steam stand-in's token, then sends the browser
     * to the app's callback with the tokens, or with "confirm required" and a sign-up token.
     */
    private void steamPage(HttpExchange ex, Map<String, String> query) throws IOException {
        String callback = query.get("callback");
        String state = query.get("state");
        String target = callback == null ? null : mStore.steamCallback(query.get("steamToken"), state);
        if (target != null) {
            ex.getResponseHeaders().set("Location", callback + target);
            send(ex, 302, "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h3>Steam sign-in</h3><form method=\"get\">");
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!"steamToken".equals(e.getKey())) {
                html.append("<input type=\"hidden\" name=\"").append(escape(e.getKey()))
                        .append("\" value=\"").append(escape(e.getValue())).append("\"/>");
            }
        }
        html.append("<input name=\"steamToken\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
        send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A legal page: plain HTML that names the document and the country and language asked for. */
    private static void legalPage(HttpExchange ex, String document, Map<String, String> query) throws IOException {
        String title = "terms".equals(document) ? "Terms of Service"
                : "privacy".equals(document) ? "Privacy Policy" : "Learn more";
        String html = "<html><body><h3>" + title + "</h3><p>Country: " + escape(String.valueOf(query.get("country")))
                + (query.containsKey("language") ? "</p><p>Language: " + escape(query.get("language")) : "")
                + "</p></body></html>";
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void json(HttpExchange ex, JsonElement answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
