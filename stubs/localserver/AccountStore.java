// Part of the local stand-in for the account, profile, captcha and virtual-account servers:
// the accounts, passwords, tokens, codes and captchas that server keeps in memory, and the rules
// each call applies to them.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.htc.lib1.cs.Whirlpool;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory state of the server. Every method is synchronized on the store; each answer is built
 * from the request and the stored state.
 */
final class AccountStore {

    // Error codes of the account service.
    static final int INVALID_CREDENTIALS = 1001;
    static final int ACCOUNT_SUSPENDED = 1003;
    static final int TOKEN_EXPIRED = 1004;
    static final int MISSING_AUTHKEY = 1005;
    static final int INVALID_REFRESH_TOKEN = 1006;
    static final int WRONG_DATA_CENTER = 1007;
    static final int CONFIRM_REQUIRED = 1008;
    static final int EMAIL_IN_USE = 1101;
    static final int PHONE_NUMBER_IN_USE = 1102;
    static final int PHONE_NUMBER_NOT_EXIST = 1103;
    static final int ACCOUNT_IS_ALREADY_VERIFIED = 1104;
    static final int NEED_CAPTCHA = 1201;
    static final int BAD_CAPTCHA = 1202;
    static final int CHOOSE_AND_CONFIRM = 1203;
    static final int SEND_TO_BACKUP_EMAIL = 1204;
    static final int BAD_VERIFICATION_CODE = 1301;
    static final int EXCEED_MAX_RETRY = 1302;
    static final int EXCEED_LIFE_TIME = 1303;
    static final int EXCEED_RESEND_TIMES = 1304;
    static final int RESET_TOKEN_IS_NOT_VALID = 1305;
    static final int INVALID_FACEBOOK_TOKEN = 1401;
    static final int INVALID_GOOGLE_TOKEN = 1402;
    static final int INVALID_SOCIAL_TOKEN = 1403;
    static final int INFINITY_TAG_DUPLICATE = 1003002;
    static final int INFINITY_TAG_FORMAT = 1003003;

    // Error codes of the profile service.
    static final int PROFILE_FIELDS_FORBIDDEN = 1002001;
    static final int PROFILE_BIRTHDAY_MONTH_TOGETHER = 1003021;
    static final int PROFILE_INVALID_REQUEST = 1140000;

    // Status codes of the virtual-account service.
    static final int VAS_INVALID_TOKEN_TYPE = 450;
    static final int VAS_INVALID_TOKEN = 451;

    static final long CODE_LIFETIME_SECONDS = 300;
    static final int CODE_MAX_TRIES = 5;
    static final int CODE_MAX_SENDS = 5;
    static final long TOKEN_LIFETIME_SECONDS = 24 * 3600;
    static final long CAPTCHA_LIFETIME_SECONDS = 600;

    /** One stored account. */
    static final class Account {
        UUID id = UUID.randomUUID();
        String provider = "htc";
        String socialUid;
        String email;
        String phone;
        String passwordHash;
        boolean emailVerified;
        boolean phoneVerified;
        boolean suspended;
        boolean signedInBefore;
        String countryCode = "US";
        UUID regionId;
        String dataCenter = "";
        String username;
        String firstName;
        String lastName;
        String backupEmail;
        String languageCode;
        int dayOfBirth;
        int monthOfBirth;
        long createTime;
        /** Profile fields written through the profile service. */
        JsonObject profile = new JsonObject();
    }

    /** A session: the auth key and refresh token given at sign-in. */
    static final class Session {
        String authKey;
        String refreshToken;
        Account account;
        JsonArray scopes;
        long expiresAt;
        boolean revoked;
    }

    /** An SMS or e-mail code sent to a user. */
    static final class Code {
        String id;
        String token;
        Account account;
        String purpose;
        String value;
        long expiresAt;
        int tries;
        int sends;
        boolean used;
    }

    /** A region served by this server. */
    static final class Region {
        final UUID id;
        final String name;
        final String countryCode;
        final String dataCenter;
        final boolean newsletterDefaultOn;

        Region(String name, String countryCode, String dataCenter, boolean newsletterDefaultOn) {
            this.id = UUID.nameUUIDFromBytes(("region:" + countryCode).getBytes());
            this.name = name;
            this.countryCode = countryCode;
            this.dataCenter = dataCenter;
            this.newsletterDefaultOn = newsletterDefaultOn;
        }
    }

    /** An error answer: HTTP status and JSON body. */
    static final class ServiceError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonObject body;

        ServiceError(int status, JsonObject body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        /** Account or profile service error {@code {code, msg, message}}. */
        static ServiceError code(int status, int code, String msg) {
            JsonObject body = new JsonObject();
            body.addProperty("code", code);
            body.addProperty("msg", msg);
            body.addProperty("message", msg);
            return new ServiceError(status, body);
        }

        /** OAuth2 error {@code {error, error_description}}. */
        static ServiceError oauth(int status, String error, String description) {
            JsonObject body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("error_description", description);
            return new ServiceError(status, body);
        }

        ServiceError with(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }

        ServiceError with(String key, String value) {
            body.addProperty(key, value);
            return this;
        }
    }

    private final SecureRandom mRandom = new SecureRandom();
    private final String mBaseUrl;
    private long mClockOffsetMillis;

    final List<Region> regions = new ArrayList<>();
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Session> mSessionsByKey = new HashMap<>();
    private final Map<String, Session> mSessionsByRefresh = new HashMap<>();
    private final Map<String, JsonObject> mAppTokens = new HashMap<>();
    private final Map<String, Code> mCodes = new HashMap<>();
    private final Map<String, String[]> mCaptchas = new HashMap<>();
    private final Map<String, String> mNonces = new HashMap<>();
    private final Map<String, String[]> mVirtualTokens = new HashMap<>();
    private final Map<String, String> mSteamSignupTokens = new HashMap<>();
    final Map<String, String> lastSms = new LinkedHashMap<>();
    final Map<String, String> lastResetMail = new LinkedHashMap<>();
    final Map<String, String> lastVerifyMail = new LinkedHashMap<>();
    String lastCaptchaKey;

    AccountStore(String baseUrl) {
        mBaseUrl = baseUrl;
        regions.add(new Region("United States", "US", "", false));
        regions.add(new Region("Canada", "CA", "", false));
        regions.add(new Region("Taiwan", "TW", "", true));
        regions.add(new Region("Japan", "JP", "", true));
        regions.add(new Region("China", "CN", "", false));
        regions.add(new Region("India", "IN", "", true));
        regions.add(new Region("United Kingdom", "GB", "eu/", false));
        regions.add(new Region("Germany", "DE", "eu/", false));
        regions.add(new Region("France", "FR", "eu/", false));
    }

    // ------------------------------------------------------------------ clock, ids, urls

    synchronized void advanceClock(long seconds) {
        mClockOffsetMillis += seconds * 1000L;
    }

    private long now() {
        return System.currentTimeMillis() + mClockOffsetMillis;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private String randomDigits(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(mRandom.nextInt(10));
        }
        return sb.toString();
    }

    /** Base URI of a data center ("" or "eu/"). */
    String serverUri(String dataCenter) {
        return mBaseUrl + dataCenter;
    }

    // ------------------------------------------------------------------ regions

    synchronized JsonArray regionsJson() {
        JsonArray list = new JsonArray();
        for (Region r : regions) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id.toString());
            o.addProperty("name", r.name);
            o.addProperty("countryCode", r.countryCode);
            o.addProperty("serverUri", serverUri(r.dataCenter));
            o.addProperty("profileServerUri", serverUri(r.dataCenter));
            o.addProperty("newsletterDefaultOn", r.newsletterDefaultOn);
            list.add(o);
        }
        return list;
    }

    private Region region(String id) {
        for (Region r : regions) {
            if (r.id.toString().equalsIgnoreCase(id)) {
                return r;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ accounts

    synchronized Account findByEmail(String email) {
        for (Account a : mAccounts) {
            if ("htc".equals(a.provider) && a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account findByPhone(String phone) {
        for (Account a : mAccounts) {
            if (a.phone != null && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private Account findSocial(String provider, String uid) {
        for (Account a : mAccounts) {
            if (provider.equals(a.provider) && uid.equals(a.socialUid)) {
                return a;
            }
        }
        return null;
    }

    private Account findByUsername(String username) {
        for (Account a : mAccounts) {
            if (a.username != null && a.username.equalsIgnoreCase(username)) {
                return a;
            }
        }
        return null;
    }

    synchronized Account addAccount(String email, String phone, String password, boolean verified,
            String countryCode) {
        Account a = new Account();
        a.email = email;
        a.phone = phone;
        a.passwordHash = Whirlpool.getWhirlpoolHash(password);
        a.emailVerified = email != null && verified;
        a.phoneVerified = phone != null && verified;
        a.countryCode = countryCode;
        Region r = regionByCountry(countryCode);
        a.regionId = r.id;
        a.dataCenter = r.dataCenter;
        a.signedInBefore = true;
        a.createTime = now() / 1000;
        mAccounts.add(a);
        return a;
    }

    private Region regionByCountry(String countryCode) {
        for (Region r : regions) {
            if (r.countryCode.equalsIgnoreCase(countryCode)) {
                return r;
            }
        }
        return regions.get(0);
    }

    private static String str(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(key);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static boolean bool(JsonObject o, String key) {
        String v = str(o, key);
        return v != null && Boolean.parseBoolean(v);
    }

    private static int integer(JsonObject o, String key) {
        String v = str(o, key);
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject obj(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ------------------------------------------------------------------ tokens

    private Session newSession(Account account, JsonObject request) {
        Session s = new Session();
        s.authKey = "1." + randomHex(24);
        s.refreshToken = randomHex(24);
        s.account = account;
        s.scopes = request != null && request.has("scopes") && request.get("scopes").isJsonArray()
                ? request.getAsJsonArray("scopes") : new JsonArray();
        s.expiresAt = now() + TOKEN_LIFETIME_SECONDS * 1000L;
        mSessionsByKey.put(keyPart(s.authKey), s);
        mSessionsByRefresh.put(s.refreshToken, s);
        return s;
    }

    /** The part of an auth key after its first '.', as the profile client sends it. */
    private static String keyPart(String authKey) {
        return authKey.contains(".") ? authKey.substring(authKey.indexOf('.') + 1) : authKey;
    }

    /** The live session of an auth key, or null. */
    private Session session(String authKey) {
        if (empty(authKey)) {
            return null;
        }
        Session s = mSessionsByKey.get(keyPart(authKey));
        if (s == null || s.revoked || s.expiresAt < now()) {
            return null;
        }
        return s;
    }

    /** The session of the AuthKey header for account service calls. */
    private Session requireSession(String authKey) throws ServiceError {
        if (empty(authKey)) {
            throw ServiceError.code(401, MISSING_AUTHKEY, "The AuthKey header is missing.");
        }
        Session s = session(authKey);
        if (s == null) {
            throw ServiceError.code(401, TOKEN_EXPIRED, "The auth key is not valid.");
        }
        return s;
    }

    /** Sign-in and sign-up answer. */
    private JsonObject tokenJson(Session s) {
        Account a = s.account;
        JsonObject account = new JsonObject();
        account.addProperty("accountId", a.id.toString());
        account.addProperty("countryCode", a.countryCode);
        account.addProperty("isEmailVerified", a.emailVerified);
        account.addProperty("isPhoneVerified", a.phoneVerified);
        account.addProperty("emailAddress", a.email != null ? a.email : a.phone);
        account.addProperty("provider", a.provider);
        JsonObject o = new JsonObject();
        o.add("account", account);
        o.addProperty("accessToken", s.authKey);
        o.addProperty("refreshToken", s.refreshToken);
        o.add("scopes", s.scopes);
        o.addProperty("expiresIn", (s.expiresAt - now()) / 1000);
        o.addProperty("serviceUri", serverUri(a.dataCenter));
        o.addProperty("profileServiceUri", serverUri(a.dataCenter));
        o.addProperty("isFirstLogin", !a.signedInBefore);
        a.signedInBefore = true;
        return o;
    }

    /** POST refresh: a new auth key for a refresh token; the refresh token stays. */
    synchronized JsonObject refresh(String refreshToken) throws ServiceError {
        Session old = empty(refreshToken) ? null : mSessionsByRefresh.get(refreshToken);
        if (old == null || old.account.suspended) {
            throw ServiceError.oauth(400, "invalid_grant", "The refresh token is not valid.");
        }
        old.revoked = true;
        mSessionsByKey.remove(keyPart(old.authKey));
        Session s = new Session();
        s.authKey = "1." + randomHex(24);
        s.refreshToken = old.refreshToken;
        s.account = old.account;
        s.scopes = old.scopes;
        s.expiresAt = now() + TOKEN_LIFETIME_SECONDS * 1000L;
        mSessionsByKey.put(keyPart(s.authKey), s);
        mSessionsByRefresh.put(s.refreshToken, s);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", s.authKey);
        o.addProperty("refresh_token", s.refreshToken);
        o.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        o.addProperty("scope", joinScopes(s.scopes));
        return o;
    }

    private static String joinScopes(JsonArray scopes) {
        StringBuilder sb = new StringBuilder();
        for (JsonElement e : scopes) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(e.getAsString());
        }
        return sb.toString();
    }

    /** OAuth2 session of an auth key. */
    private Session oauthSession(String authKey) throws ServiceError {
        Session s = session(authKey);
        if (s == null) {
            throw ServiceError.oauth(401, "invalid_token", "The auth key is not valid.");
        }
        return s;
    }

    /** Grants an app's access token for client id, package, signature and scopes. */
    synchronized JsonObject grant(String authKey, String clientId, String appId, String signature,
            String scopes) throws ServiceError {
        Session s = oauthSession(authKey);
        if (empty(clientId)) {
            throw ServiceError.oauth(400, "invalid_client", "The client id is missing.");
        }
        if ("htc".equals(s.account.provider) && s.account.email != null && !s.account.emailVerified) {
            throw ServiceError.oauth(403, "unverified_user", "The e-mail address is not verified.");
        }
        String token = "2." + randomHex(24);
        JsonObject grant = new JsonObject();
        grant.addProperty("access_token", token);
        grant.addProperty("token_type", "Bearer");
        grant.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        grant.addProperty("scope", scopes == null ? "" : scopes);
        grant.addProperty("client_id", clientId);
        grant.addProperty("app_id", appId);
        grant.addProperty("signature", signature);
        grant.addProperty("account_id", s.account.id.toString());
        mAppTokens.put(token, grant);
        return grant;
    }

    /** What an auth key grants. */
    synchronized JsonObject verifyToken(String authKey) throws ServiceError {
        Session s = oauthSession(authKey);
        JsonObject o = new JsonObject();
        o.add("scopes", s.scopes);
        o.addProperty("accountId", s.account.id.toString());
        o.addProperty("expiresIn", (s.expiresAt - now()) / 1000);
        return o;
    }

    /** Ends every session of an account; its auth keys and refresh tokens stop working. */
    synchronized void revokeSessions(Account a) {
        for (Session s : new ArrayList<>(mSessionsByRefresh.values())) {
            if (s.account == a) {
                s.revoked = true;
                mSessionsByKey.remove(keyPart(s.authKey));
                mSessionsByRefresh.remove(s.refreshToken);
            }
        }
    }

    /** Ends the live auth keys of an account; its refresh tokens keep working. */
    synchronized void expireAuthKeys(Account a) {
        for (Session s : mSessionsByKey.values()) {
            if (s.account == a) {
                s.revoked = true;
            }
        }
    }

    synchronized JsonObject appToken(String token) {
        return mAppTokens.get(token);
    }

    // ------------------------------------------------------------------ sign-in

    /** Checks "ticks.whirlpool(passwordHash + ticks)" against the stored password. */
    private static boolean ticketMatches(Account a, String ticket) {
        if (a == null || a.passwordHash == null || ticket == null || ticket.indexOf('.') <= 0) {
            return false;
        }
        String ticks = ticket.substring(0, ticket.indexOf('.'));
        String hash = ticket.substring(ticket.indexOf('.') + 1);
        return Whirlpool.getWhirlpoolHash(a.passwordHash + ticks).equalsIgnoreCase(hash);
    }

    synchronized JsonObject signInWithEmail(JsonObject req) throws ServiceError {
        return signIn(findByEmail(str(req, "emailAddress")), req);
    }

    synchronized JsonObject signInWithPhone(JsonObject req) throws ServiceError {
        return signIn(findByPhone(str(req, "phoneNumber")), req);
    }

    private JsonObject signIn(Account a, JsonObject req) throws ServiceError {
        if (!ticketMatches(a, str(req, "authTicket"))) {
            throw ServiceError.code(401, INVALID_CREDENTIALS, "The account name or password is wrong.");
        }
        if (a.suspended) {
            throw ServiceError.code(403, ACCOUNT_SUSPENDED, "The account is suspended.");
        }
        return tokenJson(newSession(a, req));
    }

    // ------------------------------------------------------------------ captcha and nonces

    synchronized JsonObject newCaptcha() {
        String key = randomHex(12);
        lastCaptchaKey = key;
        mCaptchas.put(key, new String[] {randomDigits(5), String.valueOf(now() + CAPTCHA_LIFETIME_SECONDS * 1000L)});
        JsonObject o = new JsonObject();
        o.addProperty("img_key", key);
        o.addProperty("img_url", mBaseUrl + "captcha/image/" + key + ".png");
        o.addProperty("expire_in", CAPTCHA_LIFETIME_SECONDS);
        return o;
    }

    synchronized String captchaAnswer(String key) {
        String[] c = mCaptchas.get(key);
        return c == null ? null : c[0];
    }

    /**
     * Passes when the nonce was given out for this subject, or the captcha answer is right. A
     * captcha key is used up by the check.
     */
    private boolean captchaPasses(String subject, String nonce, String key, String response) {
        if (!empty(nonce) && subject.equals(mNonces.get(nonce))) {
            return true;
        }
        if (empty(key)) {
            return false;
        }
        String[] c = mCaptchas.remove(key);
        return c != null && Long.parseLong(c[1]) >= now() && c[0].equalsIgnoreCase(response == null ? "" : response.trim());
    }

    private ServiceError badCaptcha() {
        JsonObject captcha = newCaptcha();
        return ServiceError.code(400, BAD_CAPTCHA, "The captcha answer is wrong.")
                .with("captchaImageKey", str(captcha, "img_key"))
                .with("captchaImageUrl", str(captcha, "img_url"));
    }

    private String newNonce(String subject) {
        String nonce = randomHex(16);
        mNonces.put(nonce, subject);
        return nonce;
    }

    // ------------------------------------------------------------------ sign-up

    private void checkUsername(String username) throws ServiceError {
        if (empty(username)) {
            return;
        }
        if (!username.matches("[A-Za-z0-9_.]{3,20}")) {
            throw ServiceError.code(400, INFINITY_TAG_FORMAT, "The username has a wrong format.");
        }
        if (findByUsername(username) != null) {
            String suggestion = username;
            for (int i = 1; findByUsername(suggestion) != null; i++) {
                suggestion = username + i;
            }
            throw ServiceError.code(409, INFINITY_TAG_DUPLICATE, "The username is taken.")
                    .with("suggestion", suggestion);
        }
    }

    /** POST username/validation: passes for a free username of the right form. */
    synchronized JsonObject validateUsername(JsonObject req) throws ServiceError {
        checkUsername(str(req, "username"));
        return new JsonObject();
    }

    /** Other accounts that use {@code email} as their address. */
    private JsonArray associated(String email) {
        JsonArray list = new JsonArray();
        if (empty(email)) {
            return list;
        }
        for (Account a : mAccounts) {
            if (email.equalsIgnoreCase(a.email)) {
                JsonObject o = new JsonObject();
                o.addProperty("email", a.email);
                o.addProperty("emailAddress", a.email);
                o.addProperty("provider", a.provider);
                list.add(o);
            }
        }
        return list;
    }

    private ServiceError confirmRequired(String subject, String email, String provider, JsonArray associated) {
        JsonObject account = new JsonObject();
        account.addProperty("email", email);
        account.addProperty("emailAddress", email);
        account.addProperty("provider", provider);
        return ServiceError.code(400, CONFIRM_REQUIRED, "Confirm the new account.")
                .with("account", account)
                .with("associatedAccounts", associated)
                .with("captchaNonce", newNonce(subject));
    }

    private Account newAccount(JsonObject req, JsonObject detail, String dataCenter) {
        Account a = new Account();
        a.username = str(detail, "username");
        a.firstName = str(detail, "firstName");
        a.lastName = str(detail, "lastName");
        a.languageCode = str(detail, "languageCode");
        a.dayOfBirth = integer(detail, "dayOfBirth");
        a.monthOfBirth = integer(detail, "monthOfBirth");
        Region r = region(str(detail, "regionId"));
        if (r != null) {
            a.regionId = r.id;
            a.countryCode = r.countryCode;
            a.dataCenter = r.dataCenter;
        } else {
            a.dataCenter = dataCenter;
        }
        a.createTime = now() / 1000;
        JsonObject privacy = obj(detail, "privacySettings");
        if (privacy != null) {
            a.profile.add("privacySettings", privacy);
        }
        mAccounts.add(a);
        return a;
    }

    synchronized JsonObject signUpWithEmail(JsonObject req, String dataCenter) throws ServiceError {
        JsonObject detail = obj(req, "account");
        String email = str(detail, "emailAddress");
        if (empty(email) || empty(str(detail, "newPassword"))) {
            throw ServiceError.code(400, INVALID_CREDENTIALS, "E-mail address and password are required.");
        }
        if (findByEmail(email) != null) {
            throw ServiceError.code(409, EMAIL_IN_USE, "The e-mail address is in use.");
        }
        checkUsername(str(detail, "username"));
        String subject = "signup:" + email.toLowerCase(Locale.ENGLISH);
        if (!captchaPasses(subject, str(req, "captchaNonce"), str(req, "captchaImageKey"), str(req, "captchaResponse"))) {
            throw badCaptcha();
        }
        JsonArray associated = associated(email);
        if (!bool(req, "confirm") && associated.size() > 0) {
            throw confirmRequired(subject, email, "htc", associated);
        }
        Account a = newAccount(req, detail, dataCenter);
        a.email = email;
        a.passwordHash = passwordHash(str(detail, "newPassword"));
        sendVerifyMail(a);
        return tokenJson(newSession(a, req));
    }

    synchronized JsonObject signUpWithPhone(JsonObject req, String dataCenter) throws ServiceError {
        JsonObject detail = obj(req, "account");
        JsonObject phoneNumber = obj(detail, "phoneNumber");
        String phone = e164(str(phoneNumber, "countryCode"), str(phoneNumber, "number"));
        if (phone == null || empty(str(detail, "newPassword"))) {
            throw ServiceError.code(400, INVALID_CREDENTIALS, "Phone number and password are required.");
        }
        if (findByPhone(phone) != null) {
            throw ServiceError.code(409, PHONE_NUMBER_IN_USE, "The phone number is in use.");
        }
        checkUsername(str(detail, "username"));
        String subject = "signup:" + phone;
        if (!captchaPasses(subject, str(req, "captchaNonce"), str(req, "captchaImageKey"), str(req, "captchaResponse"))) {
            throw badCaptcha();
        }
        String backupEmail = str(detail, "backupEmail");
        JsonArray associated = associated(backupEmail);
        if (!bool(req, "confirm") && associated.size() > 0) {
            throw confirmRequired(subject, backupEmail, "htc", associated);
        }
        Account a = newAccount(req, detail, dataCenter);
        a.phone = phone;
        a.backupEmail = backupEmail;
        a.passwordHash = passwordHash(str(detail, "newPassword"));
        Session s = newSession(a, req);
        Code c = newCode(a, "signup");
        JsonObject account = new JsonObject();
        account.addProperty("accountId", a.id.toString());
        account.addProperty("isVerified", false);
        account.addProperty("countryCode", a.countryCode);
        account.addProperty("username", a.username);
        account.addProperty("emailAddress", a.phone);
        account.addProperty("provider", a.provider);
        account.addProperty("legalDocsToSign", false);
        JsonObject o = new JsonObject();
        o.add("account", account);
        o.addProperty("activationToken", c.token);
        o.addProperty("accessToken", s.authKey);
        o.addProperty("refreshToken", s.refreshToken);
        o.addProperty("jwt_token", c.token);
        o.add("scopes", s.scopes);
        o.addProperty("expiresIn", CODE_LIFETIME_SECONDS);
        o.addProperty("verificationCodeId", c.id);
        o.addProperty("verificationCodeIdentityId", a.id.toString());
        o.addProperty("verificationCodeExpiresIn", CODE_LIFETIME_SECONDS);
        o.addProperty("verificationCodeIsReallySend", false);
        o.addProperty("serviceUri", serverUri(a.dataCenter));
        o.addProperty("profileServiceUri", serverUri(a.dataCenter));
        o.addProperty("avatarServiceUri", serverUri(a.dataCenter));
        return o;
    }

    /**
     * The stored password hash of a sign-up or reset password: the Whirlpool hash the client
     * sends, the first part of "whirlpool.md5", or the hash of a plain password.
     */
    private static String passwordHash(String sent) {
        String first = sent.contains(".") ? sent.substring(0, sent.indexOf('.')) : sent;
        if (first.matches("[0-9A-Fa-f]{128}")) {
            return first.toUpperCase(Locale.ENGLISH);
        }
        return Whirlpool.getWhirlpoolHash(sent);
    }

    /** "+" country code and national number without leading zeros; null if not numeric. */
    static String e164(String countryCode, String number) {
        if (empty(number)) {
            return null;
        }
        if (number.startsWith("+")) {
            return number;
        }
        if (empty(countryCode) || !number.matches("[0-9]+") || !countryCode.matches("\\+?[0-9]+")) {
            return null;
        }
        return "+" + countryCode.replace("+", "") + number.replaceFirst("^0+", "");
    }

    // ------------------------------------------------------------------ SMS codes

    private Code newCode(Account a, String purpose) {
        Code c = new Code();
        c.id = UUID.randomUUID().toString();
        c.token = randomHex(20);
        c.account = a;
        c.purpose = purpose;
        mCodes.put(c.id, c);
        mCodes.put(c.token, c);
        return c;
    }

    /** Sends a new code of {@code c}, counting the sends. */
    private void send(Code c, String to) throws ServiceError {
        if (c.sends >= CODE_MAX_SENDS) {
            throw ServiceError.code(429, EXCEED_RESEND_TIMES, "Too many codes sent.");
        }
        c.sends++;
        c.tries = 0;
        c.value = randomDigits(6);
        c.expiresAt = now() + CODE_LIFETIME_SECONDS * 1000L;
        // In this stub the code is only kept in lastSms under the number it goes to, for
        // AccountServer.lastSmsCode to read back, and no SMS is sent, unlike the account service,
        // which delivers the code to the phone.
        lastSms.put(to, c.value);
    }

    private JsonObject smsInfo(Code c) {
        JsonObject o = new JsonObject();
        o.addProperty("isReallySend", true);
        o.addProperty("id", c.id);
        o.addProperty("expiresIn", (c.expiresAt - now()) / 1000);
        o.addProperty("identityId", c.account.id.toString());
        o.addProperty("jwt_token", c.token);
        o.addProperty("expire_interval", (c.expiresAt - now()) / 1000);
        return o;
    }

    /** Checks a code: wrong, too many tries, expired. */
    private void check(Code c, String value) throws ServiceError {
        if (c.used || c.value == null || c.expiresAt < now()) {
            throw ServiceError.code(400, EXCEED_LIFE_TIME, "The code has expired.");
        }
        if (c.tries >= CODE_MAX_TRIES) {
            throw ServiceError.code(400, EXCEED_MAX_RETRY, "Too many wrong codes.");
        }
        if (!c.value.equals(value)) {
            c.tries++;
            throw ServiceError.code(400, BAD_VERIFICATION_CODE, "The code is wrong.");
        }
        c.used = true;
    }

    /** POST pincode/phone/send: a sign-up verification code for the phone of the auth key. */
    synchronized JsonObject sendPincode(String authKey, JsonObject req) throws ServiceError {
        String phone = e164(str(req, "dialing_code"), str(req, "full_number"));
        Account a = findByPhone(phone);
        if (!empty(authKey)) {
            Account owner = requireSession(authKey).account;
            if (a != owner) {
                throw ServiceError.code(403, INVALID_CREDENTIALS, "The phone number is not the account's.");
            }
        }
        if (a == null) {
            throw ServiceError.code(404, PHONE_NUMBER_NOT_EXIST, "No account has this phone number.");
        }
        if (a.phoneVerified) {
            throw ServiceError.code(400, ACCOUNT_IS_ALREADY_VERIFIED, "The phone number is verified.");
        }
        Code c = newCode(a, "signup");
        send(c, a.phone);
        JsonObject o = new JsonObject();
        o.addProperty("jwt_token", c.token);
        o.addProperty("expire_interval", CODE_LIFETIME_SECONDS);
        return o;
    }

    /** POST pincode/phone/resend. */
    synchronized JsonObject resendPincode(String authKey, JsonObject req) throws ServiceError {
        Account owner = requireSession(authKey).account;
        Code c = mCodes.get(str(req, "jwt_token"));
        if (c == null || c.used || !"signup".equals(c.purpose) || c.account != owner) {
            throw ServiceError.code(400, INVALID_CREDENTIALS, "The verification is not known or has ended.");
        }
        if (owner.phoneVerified) {
            throw ServiceError.code(400, ACCOUNT_IS_ALREADY_VERIFIED, "The phone number is verified.");
        }
        send(c, owner.phone);
        return smsInfo(c);
    }

    /** POST pincode/phone/verify. */
    synchronized JsonObject verifyPincode(String authKey, JsonObject req) throws ServiceError {
        Account owner = requireSession(authKey).account;
        Code c = mCodes.get(str(req, "jwt_token"));
        if (c == null || !"signup".equals(c.purpose) || c.account != owner) {
            throw ServiceError.code(400, EXCEED_LIFE_TIME, "The verification is not known or has ended.");
        }
        check(c, str(req, "pin_code"));
        owner.phoneVerified = true;
        JsonObject o = new JsonObject();
        o.addProperty("accountId", owner.id.toString());
        o.addProperty("isVerified", true);
        return o;
    }

    // ------------------------------------------------------------------ forgot and reset password

    /** POST phone/forgotpassword. */
    synchronized JsonObject forgotPasswordByPhone(JsonObject req) throws ServiceError {
        JsonObject phoneNumber = obj(req, "phoneNumber");
        String phone = empty(str(phoneNumber, "countryCode")) ? null
                : e164(str(phoneNumber, "countryCode"), str(phoneNumber, "number"));
        String subject = "forgot:" + phone;
        JsonObject captcha = obj(req, "captcha");
        String nonce = str(req, "captchaNonce");
        if (captcha == null && empty(nonce)) {
            throw ServiceError.code(400, NEED_CAPTCHA, "A captcha is needed.");
        }
        if (!captchaPasses(subject, nonce, str(captcha, "captchaImageKey"), str(captcha, "captchaResponse"))) {
            throw badCaptcha();
        }
        Account a = phone == null ? null : findByPhone(phone);
        if (a == null) {
            throw ServiceError.code(404, PHONE_NUMBER_NOT_EXIST, "No account has this phone number.");
        }
        String email = str(req, "email");
        if (!empty(a.backupEmail)) {
            if (!empty(email)) {
                if (!email.equalsIgnoreCase(a.backupEmail)) {
                    throw ServiceError.code(400, INVALID_CREDENTIALS, "The e-mail address is not the account's.");
                }
                sendResetMail(a, a.backupEmail);
                throw ServiceError.code(400, SEND_TO_BACKUP_EMAIL, "A reset mail is sent to the backup address.")
                        .with("backUpEmailAddress", a.backupEmail);
            }
            // The first request that passes the captcha (no nonce yet) is asked where to send.
            if (empty(nonce) || !bool(req, "confirm")) {
                String countryCode = str(phoneNumber, "countryCode").replace("+", "");
                String national = phone.substring(1 + countryCode.length());
                throw ServiceError.code(400, CHOOSE_AND_CONFIRM, "Choose where to send the code.")
                        .with("countryCode", countryCode)
                        .with("nationalNumber", national)
                        .with("backUpEmailAddress", a.backupEmail)
                        .with("captchaNonce", newNonce(subject));
            }
        }
        Code c = newCode(a, "forgot");
        send(c, a.phone);
        JsonObject o = new JsonObject();
        o.addProperty("isReallySend", true);
        o.addProperty("id", c.id);
        o.addProperty("expiresIn", CODE_LIFETIME_SECONDS);
        o.addProperty("identityId", a.id.toString());
        o.addProperty("forgotPasswordToken", c.token);
        return o;
    }

    /** POST code/forgotpassword/resend. */
    synchronized JsonObject resendForgotPasswordCode(JsonObject req) throws ServiceError {
        Code c = mCodes.get(str(req, "activationToken"));
        if (c == null || c.used || !"forgot".equals(c.purpose)) {
            throw ServiceError.code(400, INVALID_CREDENTIALS, "The request is not known or has ended.");
        }
        send(c, c.account.phone);
        return smsInfo(c);
    }

    /** POST phone/forgotpassword/verify: a reset id for the right code. */
    synchronized JsonObject verifyForgotPasswordCode(JsonObject req) throws ServiceError {
        Code c = mCodes.get(str(req, "id"));
        if (c == null || !"forgot".equals(c.purpose)) {
            throw ServiceError.code(400, EXCEED_LIFE_TIME, "The request is not known or has ended.");
        }
        check(c, str(req, "code"));
        Code reset = newCode(c.account, "reset");
        reset.expiresAt = now() + CODE_LIFETIME_SECONDS * 1000L;
        JsonObject o = new JsonObject();
        o.addProperty("resetPasswordId", reset.id);
        return o;
    }

    /** POST email/forgotpassword: mails a reset id. */
    synchronized JsonObject forgotPasswordByEmail(JsonObject req, String dataCenter) throws ServiceError {
        Account a = findByEmail(str(req, "email"));
        if (a != null) {
            if (!a.dataCenter.equals(dataCenter)) {
                throw ServiceError.code(400, WRONG_DATA_CENTER, serverUri(a.dataCenter));
            }
            sendResetMail(a, a.email);
        }
        return new JsonObject();
    }

    private void sendResetMail(Account a, String to) {
        Code reset = newCode(a, "reset");
        reset.expiresAt = now() + 24 * 3600 * 1000L;
        // The reset id is only kept in lastResetMail under the lower-cased address, for
        // AccountServer.lastResetMail to read back; this stub mails nothing to the account or
        // backup address.
        lastResetMail.put(to.toLowerCase(Locale.ENGLISH), reset.id);
    }

    /** POST password/reset. */
    synchronized JsonObject resetPassword(JsonObject req) throws ServiceError {
        Code c = mCodes.get(str(req, "resetPasswordId"));
        String password = str(req, "password");
        if (c == null || c.used || !"reset".equals(c.purpose) || c.expiresAt < now() || empty(password)) {
            throw ServiceError.code(400, RESET_TOKEN_IS_NOT_VALID, "The reset id is not valid.");
        }
        c.used = true;
        c.account.passwordHash = passwordHash(password);
        revokeSessions(c.account);
        return new JsonObject();
    }

    // ------------------------------------------------------------------ e-mail verification

    private void sendVerifyMail(Account a) {
        Code c = newCode(a, "verify");
        c.expiresAt = now() + 7 * 24 * 3600 * 1000L;
        // The verification id is only kept in lastVerifyMail under the lower-cased address, for
        // AccountServer.lastVerificationMail to read back; this stub sends no mail.
        lastVerifyMail.put(a.email.toLowerCase(Locale.ENGLISH), c.id);
    }

    /** POST ResendVerifyEmail (auth key of the account). */
    synchronized JsonObject resendVerifyEmail(String authKey, JsonObject req) throws ServiceError {
        Account a = requireSession(authKey).account;
        String email = str(req, "emailAddress");
        if (a.email == null || !a.email.equalsIgnoreCase(email)) {
            throw ServiceError.code(400, INVALID_CREDENTIALS, "The e-mail address is not the account's.");
        }
        if (a.emailVerified) {
            throw ServiceError.code(400, ACCOUNT_IS_ALREADY_VERIFIED, "The e-mail address is verified.");
        }
        sendVerifyMail(a);
        return new JsonObject();
    }

    /** POST VerifyEmailAddress: the account id as a JSON string. */
    synchronized JsonElement verifyEmail(JsonObject req) throws ServiceError {
        Code c = mCodes.get(str(req, "VerificationId"));
        if (c == null || !"verify".equals(c.purpose) || c.expiresAt < now()) {
            throw ServiceError.code(400, EXCEED_LIFE_TIME, "The verification id is not valid.");
        }
        c.account.emailVerified = true;
        return new com.google.gson.JsonPrimitive(c.account.id.toString());
    }

    // ------------------------------------------------------------------ social and virtual accounts

    /**
     * The user id of a stand-in token "{service}-token-{userid}", or null.
     */
    static String uidOf(String token, String... services) {
        if (token == null) {
            return null;
        }
        for (String service : services) {
            String prefix = service + "-token-";
            if (token.startsWith(prefix) && token.length() > prefix.length()) {
                return token.substring(prefix.length());
            }
        }
        return null;
    }

    /** GET request_token: a virtual-account token for a Sina or QQ token. */
    synchronized JsonObject virtualAccountToken(String type, String socialToken) throws ServiceError {
        String uid;
        if ("weibo".equals(type)) {
            uid = uidOf(socialToken, "sina", "weibo");
        } else if ("qq".equals(type)) {
            uid = uidOf(socialToken, "qq");
        } else {
            throw new ServiceError(VAS_INVALID_TOKEN_TYPE, new JsonObject());
        }
        if (uid == null) {
            throw new ServiceError(VAS_INVALID_TOKEN, new JsonObject());
        }
        String vToken = "vas-" + randomHex(20);
        mVirtualTokens.put(vToken, new String[] {type, uid});
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("v_token", vToken);
        return o;
    }

    /** Ends every virtual-account token given out. */
    synchronized void expireVirtualTokens() {
        mVirtualTokens.clear();
    }

    /**
     * Provider and user id of a social token, or throws the invalid-token error of the provider.
     */
    private String[] socialIdentity(String provider, String token) throws ServiceError {
        String uid;
        switch (provider) {
            case "facebook":
                uid = uidOf(token, "facebook");
                if (uid == null) {
                    throw ServiceError.code(401, INVALID_FACEBOOK_TOKEN, "The Facebook token is not valid.");
                }
                return new String[] {provider, uid};
            case "google":
                uid = uidOf(token, "google");
                if (uid == null) {
                    throw ServiceError.code(401, INVALID_GOOGLE_TOKEN, "The Google token is not valid.");
                }
                return new String[] {provider, uid};
            case "steam":
                uid = mSteamSignupTokens.containsKey(token) ? mSteamSignupTokens.get(token) : uidOf(token, "steam");
                if (uid == null) {
                    throw ServiceError.code(401, INVALID_SOCIAL_TOKEN, "The Steam token is not valid.");
                }
                return new String[] {provider, uid};
            default:
                String[] v = mVirtualTokens.get(token);
                if (v == null) {
                    throw ServiceError.code(401, TOKEN_EXPIRED, "The virtual-account token is not valid.");
                }
                return new String[] {v[0], v[1]};
        }
    }

    /** The e-mail address of a social user id that is one (Google ids are), else null. */
    private static String socialEmail(String uid) {
        return uid.contains("@") ? uid : null;
    }

    /** Social sign-in: the account of the token, or "confirm required" for a new user. */
    synchronized JsonObject signInWithSocial(String provider, JsonObject req, String dataCenter) throws ServiceError {
        String[] id = socialIdentity(provider, str(req, "socialAccessToken"));
        Account a = findSocial(id[0], id[1]);
        if (a == null) {
            String email = socialEmail(id[1]);
            throw confirmRequired("social:" + id[0] + ":" + id[1], email, id[0], associated(email));
        }
        if (!a.dataCenter.equals(dataCenter)) {
            throw ServiceError.code(400, WRONG_DATA_CENTER, serverUri(a.dataCenter));
        }
        if (a.suspended) {
            throw ServiceError.code(403, ACCOUNT_SUSPENDED, "The account is suspended.");
        }
        return tokenJson(newSession(a, req));
    }

    /** Social sign-up (also Steam with its sign-up token): creates the account, or signs in to it. */
    synchronized JsonObject signUpWithSocial(String provider, String token, JsonObject req, String dataCenter)
            throws ServiceError {
        String[] id = socialIdentity(provider, token);
        JsonObject detail = obj(req, "account");
        Account a = findSocial(id[0], id[1]);
        if (a == null) {
            Region r = region(str(detail, "regionId"));
            if (r != null && !r.dataCenter.equals(dataCenter)) {
                throw ServiceError.code(400, WRONG_DATA_CENTER, serverUri(r.dataCenter));
            }
            String email = empty(str(detail, "secondEmail")) ? socialEmail(id[1]) : str(detail, "secondEmail");
            if (!bool(req, "confirm")) {
                throw confirmRequired("social:" + id[0] + ":" + id[1], email, id[0], associated(email));
            }
            a = newAccount(req, detail == null ? new JsonObject() : detail, dataCenter);
            a.provider = id[0];
            a.socialUid = id[1];
            a.email = email;
            a.emailVerified = true;
        } else if (!a.dataCenter.equals(dataCenter)) {
            throw ServiceError.code(400, WRONG_DATA_CENTER, serverUri(a.dataCenter));
        }
        mSteamSignupTokens.remove(token);
        return tokenJson(newSession(a, req));
    }

    /**
     * The Steam web sign-in: the callback query and fragment for a Steam stand-in token, or null
     * if the token is not one.
     */
    synchronized String steamCallback(String steamToken, String state) {
        String uid = uidOf(steamToken, "steam");
        if (uid == null) {
            return null;
        }
        Account a = findSocial("steam", uid);
        if (a == null) {
            String signupToken = randomHex(20);
            mSteamSignupTokens.put(signupToken, uid);
            return "?state=" + state + "&code=" + CONFIRM_REQUIRED + "&signupToken=" + signupToken;
        }
        JsonObject scopes = new JsonObject();
        JsonArray list = new JsonArray();
        for (String s : new String[] {"issuetoken", "email", "birthday", "profile.write"}) {
            list.add(s);
        }
        scopes.add("scopes", list);
        Session s = newSession(a, scopes);
        a.signedInBefore = true;
        return "?state=" + state + "#accessToken=" + s.authKey + "&refreshToken=" + s.refreshToken
                + "&accountId=" + a.id;
    }

    // ------------------------------------------------------------------ profile

    /** Session of a profile call, with the profile service's errors. */
    private Session profileSession(String authKey) throws ServiceError {
        if (empty(authKey)) {
            throw ServiceError.code(401, MISSING_AUTHKEY, "The AuthKey header is missing.");
        }
        Session s = session(authKey);
        if (s == null) {
            throw ServiceError.code(401, TOKEN_EXPIRED, "The auth key is not valid.");
        }
        return s;
    }

    /** GET Profiles/v3/Me with the asked fields. */
    synchronized JsonObject readProfile(String authKey, String fields) throws ServiceError {
        Account a = profileSession(authKey).account;
        JsonObject all = new JsonObject();
        all.addProperty("id", a.id.toString());
        all.addProperty("accountEmail", a.email != null ? a.email : a.phone);
        all.addProperty("accountProvider", a.provider);
        all.addProperty("contactEmailAddress", a.email != null ? a.email : a.backupEmail);
        all.addProperty("firstName", a.firstName);
        all.addProperty("lastName", a.lastName);
        all.addProperty("isVerified", a.email != null ? a.emailVerified : a.phoneVerified);
        all.addProperty("languageCode", a.languageCode);
        all.addProperty("regionId", a.regionId == null ? null : a.regionId.toString());
        all.addProperty("createTime", a.createTime);
        all.addProperty("yearOfBirth", 0);
        all.addProperty("education", 0);
        all.addProperty("income", 0);
        all.addProperty("profession", 0);
        // Consents stay unanswered (null) and the location is the account's country until the
        // profile is written.
        all.add("allowCollectUserData", JsonNull.INSTANCE);
        all.add("sendEmailAboutViveProducts", JsonNull.INSTANCE);
        all.add("sendEmailAboutOtherProducts", JsonNull.INSTANCE);
        all.addProperty("location", a.countryCode);
        all.add("defaultOptIn", JsonNull.INSTANCE);
        JsonObject picture = new JsonObject();
        picture.addProperty("imageHref", mBaseUrl + "avatar/" + a.id + ".png");
        all.add("profilePicture", picture);
        for (Map.Entry<String, JsonElement> e : a.profile.entrySet()) {
            all.add(e.getKey(), e.getValue());
        }
        if (empty(fields)) {
            return all;
        }
        JsonObject asked = new JsonObject();
        for (String f : fields.split(",")) {
            if (all.has(f)) {
                asked.add(f, all.get(f));
            }
        }
        return asked;
    }

    private static final String[] WRITABLE = {"firstName", "lastName", "gender", "interests", "location",
            "defaultOptIn", "sendEmailAboutViveProducts", "sendEmailAboutOtherProducts",
            "allowCollectUserData", "languageCode", "dayOfBirth", "monthOfBirth", "yearOfBirth",
            "education", "income", "profession", "contactEmailAddress"};

    /** POST Profiles/v2/Me. */
    synchronized JsonObject updateProfile(String authKey, JsonObject changes) throws ServiceError {
        Account a = profileSession(authKey).account;
        if (changes == null) {
            throw ServiceError.code(400, PROFILE_INVALID_REQUEST, "The body is not a JSON object.");
        }
        List<String> writable = java.util.Arrays.asList(WRITABLE);
        for (String key : changes.keySet()) {
            if (!writable.contains(key)) {
                throw ServiceError.code(403, PROFILE_FIELDS_FORBIDDEN, "The field '" + key + "' can't be written.");
            }
        }
        if (changes.has("dayOfBirth") != changes.has("monthOfBirth")) {
            throw ServiceError.code(400, PROFILE_BIRTHDAY_MONTH_TOGETHER, "Day and month of birth go together.");
        }
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            switch (e.getKey()) {
                case "firstName":
                    a.firstName = str(changes, "firstName");
                    break;
                case "lastName":
                    a.lastName = str(changes, "lastName");
                    break;
                case "languageCode":
                    a.languageCode = str(changes, "languageCode");
                    break;
                case "dayOfBirth":
                    a.dayOfBirth = integer(changes, "dayOfBirth");
                    break;
                case "monthOfBirth":
                    a.monthOfBirth = integer(changes, "monthOfBirth");
                    break;
                default:
                    a.profile.add(e.getKey(), e.getValue());
            }
        }
        return new JsonObject();
    }

    /** The newsletter choice of the auth key's account. */
    synchronized boolean newsletter(String authKey) throws ServiceError {
        Account a = requireSession(authKey).account;
        return bool(a.profile, "sendEmailAboutOtherProducts");
    }

    synchronized void setNewsletter(String authKey, boolean on) throws ServiceError {
        Account a = requireSession(authKey).account;
        a.profile.addProperty("sendEmailAboutOtherProducts", on);
    }

    synchronized Account accountById(String id) {
        for (Account a : mAccounts) {
            if (a.id.toString().equals(id)) {
                return a;
            }
        }
        return null;
    }
}
