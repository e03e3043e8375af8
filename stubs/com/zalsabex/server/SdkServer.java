/*
 * Serves every path from one handler: handle parses a Request, routes it while holding the
 * server's lock, and answers 400 whenever the reply carries error_code, otherwise 200. Accounts,
 * tokens, purchases and live sessions are held only in this instance's maps. An access token from
 * a provider exchange or a guest grant must come before any friends, payment or GG Live call, and
 * a refresh token works once and ends the access token it was paired with. Live calls need a
 * session token from /live/session/token, and a stream can be started only once the account has
 * registered a channel.
 */
package com.zalsabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zalsabex.sdk.SDKConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers (auth, payment, friends and GG Live), an HTTP server on this
 * machine at the port of the SDK's base address setting. Every answer is computed from the
 * request and the server's own state: the accounts (guests with their passwords, the accounts
 * behind provider credentials, their subscriptions and rebate cards), the tokens it issued, the
 * purchases committed, the live sessions and channels, and the payment catalogue of the data
 * file catalogue.json (in the pricing form the SDK reads). A provider credential has the form "provider:user", as the stand-in sign-in screen makes it.
 * Errors are {"error": word, "error_code": GGErrorCode's code}; GG Live answers
 * {"result": "success", "reply": ...} or {"result": error word}.
 */
public class SdkServer implements HttpHandler {
    static final int ERROR_IN_PARAMS = 4;
    static final int ACCESS_TOKEN_INVALID = 5;
    static final int LOGIN_REFUSED = 6;

    /** The platform numbers of the providers, as the SDK's sessions name them. */
    private static final Map<String, Integer> PLATFORMS = new HashMap<>();

    static {
        PLATFORMS.put("garena", 1);
        PLATFORMS.put("facebook", 3);
        PLATFORMS.put("guest", 4);
        PLATFORMS.put("line", 5);
        PLATFORMS.put("vk", 6);
        PLATFORMS.put("wechat", 7);
        PLATFORMS.put("google", 8);
        PLATFORMS.put("twitter", 9);
    }

    /** An account: a guest's or the one behind a provider's user. */
    static class Account {
        long uid;
        String openId;
        int platform;
        String name;
        String password;
        /** The GG Live channel's name and description, once registered. */
        JSONObject channel;
        /** The subscription records by channel id and sku, as the pricing form has them. */
        JSONObject subscriptions = new JSONObject();
        /** The rebate cards bought. */
        Set<Long> rebateCards = new HashSet<>();
    }

    /** A GG Live session of an account, with its stream once started. */
    static class LiveSession {
        Account account;
        String streamKey;
        String machineId;
    }

    private static HttpServer server;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, Account> accountsByUid = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, LiveSession> liveSessions = new HashMap<>();
    /** The transaction ids of the committed purchases, by purchase token. */
    private final Map<String, String> transactions = new HashMap<>();
    private final JSONObject catalogue = readCatalogue();
    private long nextUid = 100001;

    /**
     * Starts the server once at the port of the base address; one already listening there
     * (started from another class loader of the same run) is used as it is.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        URI base = URI.create(SDKConstants.getBaseUrl());
        try {
            HttpServer created = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
            created.createContext("/", new SdkServer());
            created.start();
            server = created;
        } catch (BindException e) {
            // a server of this run already listens there
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            Request request = new Request(exchange);
            JSONObject json;
            synchronized (this) {
                json = route(request);
            }
            status = json.has("error_code") ? 400 : 200;
            answer = json.toString();
        } catch (JSONException e) {
            answer = "{\"error\":\"invalid_request\",\"error_code\":" + ERROR_IN_PARAMS + "}";
            status = 400;
        }
        byte[] bytes = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(Request r) throws JSONException {
        switch (r.path) {
            case "/oauth/guest/register": return registerGuest(r);
            case "/oauth/guest/token/grant": return grantGuest(r);
            case "/oauth/guest/bind": return bindGuest(r);
            case "/oauth/facebook/exchange": return exchange(r, "facebook", "facebook_access_token");
            case "/oauth/token/exchange": return exchange(r, "garena", "code");
            case "/oauth/google/exchange": return exchange(r, "google", "google_access_token");
            case "/oauth/line/exchange": return exchange(r, "line", "line_access_token");
            case "/oauth/vk/exchange": return exchange(r, "vk", "vk_access_token");
            case "/oauth/wechat/exchange": return exchange(r, "wechat", "auth_code");
            case "/oauth/twitter/exchange": return exchange(r, "twitter", "twitter_access_token");
            case "/oauth/logout": return logout(r);
            case "/oauth/token/inspect": return inspect(r);
            case "/oauth/token/refresh": return refresh(r);
            case "/app/friends/groups": return friendGroups(r);
            case "/app/friends/info": return friendsInfo(r);
            case "/pay/channels":
            case "/pay/v1/channels": return channels(r);
            case "/pay/app_items": return appItems(r);
            case "/pay/rebate/options": return rebateOptions(r);
            case "/pay/google/commit": return commit(r);
            case "/pay/rebate/redeem": return redeem(r);
            case "/live/session/token": return liveSessionToken(r);
            case "/live/account/info": return liveAccountInfo(r);
            default: return live(r);
        }
    }

    // ---- auth

    private JSONObject registerGuest(Request r) throws JSONException {
        String password = r.form.get("password");
        if (password == null || password.isEmpty() || r.form.get("app_id") == null) {
            return error("invalid_request", ERROR_IN_PARAMS);
        }
        Account guest = newAccount("guest", null);
        guest.password = password;
        return new JSONObject().put("uid", guest.uid);
    }

    private JSONObject grantGuest(Request r) throws JSONException {
        Account guest = accountsByUid.get(parseLong(r.form.get("uid")));
        if (guest == null || guest.password == null || !guest.password.equals(r.form.get("password"))) {
            return error("invalid_grant", LOGIN_REFUSED);
        }
        return issueTokens(guest);
    }

    /** Binds the guest behind guest_access_token to the account behind access_token. */
    private JSONObject bindGuest(Request r) throws JSONException {
        Account account = accessTokens.get(r.form.get("access_token"));
        Account guest = accessTokens.get(r.form.get("guest_access_token"));
        if (account == null || guest == null || guest.password == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        guest.password = null;
        accessTokens.values().removeIf(a -> a == guest);
        return new JSONObject().put("open_id", account.openId).put("guest_uid", guest.uid);
    }

    /** A provider credential "provider:user" of the exchange's provider gives that user's account. */
    private JSONObject exchange(Request r, String provider, String credentialParam) throws JSONException {
        String credential = r.form.get(credentialParam);
        String clientId = r.form.get("client_id");
        if (clientId == null || clientId.isEmpty()) {
            return error("invalid_client", ERROR_IN_PARAMS);
        }
        if (credential == null || !credential.startsWith(provider + ":") || credential.length() == provider.length() + 1) {
            return error("invalid_credential", LOGIN_REFUSED);
        }
        String user = credential.substring(provider.length() + 1);
        Account account = accounts.get(provider + ":" + user);
        if (account == null) {
            account = newAccount(provider, user);
        }
        return issueTokens(account);
    }

    private JSONObject logout(Request r) throws JSONException {
        Account account = accessTokens.remove(r.form.get("access_token"));
        refreshTokens.remove(r.form.get("refresh_token"));
        return account == null ? error("invalid_token", ACCESS_TOKEN_INVALID) : new JSONObject().put("result", 0);
    }

    private JSONObject inspect(Request r) throws JSONException {
        Account account = accessTokens.get(r.form.get("token"));
        if (account == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        return new JSONObject().put("open_id", account.openId).put("uid", account.uid)
                .put("platform", account.platform).put("nickname", account.name);
    }

    /** A refresh token gives new tokens once; the access token it was issued with ends. */
    private JSONObject refresh(Request r) throws JSONException {
        String oldAccess = refreshTokens.remove(r.form.get("refresh_token"));
        if (oldAccess == null || !"refresh_token".equals(r.form.get("grant_type"))) {
            return error("invalid_grant", ACCESS_TOKEN_INVALID);
        }
        return issueTokens(accessTokens.remove(oldAccess));
    }

    private Account newAccount(String provider, String user) {
        Account account = new Account();
        account.uid = nextUid++;
        account.openId = UUID.nameUUIDFromBytes((provider + ":" + account.uid).getBytes()).toString().replace("-", "");
        account.platform = PLATFORMS.get(provider);
        account.name = user != null ? user : "guest" + account.uid;
        accounts.put(provider + ":" + (user != null ? user : String.valueOf(account.uid)), account);
        accountsByUid.put(account.uid, account);
        return account;
    }

    private JSONObject issueTokens(Account account) throws JSONException {
        String access = token();
        String refresh = token();
        accessTokens.put(access, account);
        refreshTokens.put(refresh, access);
        return new JSONObject().put("open_id", account.openId).put("uid", account.uid)
                .put("platform", account.platform).put("access_token", access)
                .put("refresh_token", refresh).put("expiry_time", System.currentTimeMillis() / 1000 + 30 * 24 * 3600);
    }

    // ---- friends

    /** The other accounts, grouped by platform. */
    private JSONObject friendGroups(Request r) throws JSONException {
        Account caller = accessTokens.get(r.form.get("access_token"));
        if (caller == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        Map<Integer, JSONArray> groups = new TreeMap<>();
        for (Account account : accountsByUid.values()) {
            if (account != caller) {
                groups.computeIfAbsent(account.platform, p -> new JSONArray())
                        .put(new JSONObject().put("open_id", account.openId).put("uid", account.uid));
            }
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, JSONArray> group : groups.entrySet()) {
            list.put(new JSONObject().put("platform", group.getKey()).put("friends", group.getValue()));
        }
        return new JSONObject().put("groups", list);
    }

    /** Each asked account's platform, open id, name and icon (gender unknown: 0). */
    private JSONObject friendsInfo(Request r) throws JSONException {
        if (accessTokens.get(r.form.get("access_token")) == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        JSONArray friends = new JSONArray();
        for (String openId : r.form.getOrDefault("open_ids", "").split(",")) {
            for (Account account : accountsByUid.values()) {
                if (account.openId.equals(openId)) {
                    friends.put(new JSONObject().put("platform", account.platform).put("open_id", openId)
                            .put("nickname", account.name).put("icon", SDKConstants.getBaseUrl() + "/icons/" + openId + ".png")
                            .put("gender", 0));
                }
            }
        }
        return new JSONObject().put("friends", friends);
    }

    // ---- payment

    /** The catalogue, with the buyer's subscription records. */
    private JSONObject channels(Request r) throws JSONException {
        Account buyer = accessTokens.get(r.form.get("access_token"));
        if (buyer == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        return new JSONObject(catalogue.toString()).put("subscriptions", buyer.subscriptions);
    }

    private JSONObject appItems(Request r) throws JSONException {
        if (!accessTokens.containsKey(r.form.get("access_token"))) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        return new JSONObject().put("app_items", catalogue.getJSONArray("app_items"));
    }

    /** The catalogue's rebate cards of the ids asked, for the token of this open id. */
    private JSONObject rebateOptions(Request r) throws JSONException {
        Account buyer = accessTokens.get(r.form.get("access_token"));
        if (buyer == null || !buyer.openId.equals(r.form.get("open_id"))) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        if (r.form.get("app_id") == null) {
            return error("invalid_client", ERROR_IN_PARAMS);
        }
        List<String> ids = Arrays.asList(r.form.getOrDefault("rebate_ids", "").split(","));
        JSONArray all = catalogue.getJSONArray("rebates");
        JSONArray rebates = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (ids.contains(all.getJSONObject(i).getString("id"))) {
                rebates.put(all.getJSONObject(i));
            }
        }
        return new JSONObject().put("rebates", rebates);
    }

    /**
     * Commits a store purchase record for the token of its developer payload: a transaction once
     * per purchase token (a repeat is refused with the first one's id), and the subscription
     * record or rebate card that its sku sells.
     */
    private JSONObject commit(Request r) throws JSONException {
        JSONObject receipt = new JSONObject(r.form.getOrDefault("receipt", ""));
        Account buyer = accessTokens.get(new JSONObject(receipt.optString("developerPayload", "{}")).optString("token"));
        if (buyer == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        String channelId = r.form.get("channel_id");
        JSONObject channel = find(catalogue.getJSONArray("channels"), "id", channelId);
        JSONObject sku = channel == null ? null : find(channel.getJSONArray("items"), "id", receipt.optString("productId"));
        if (sku == null) {
            return error("invalid_item", ERROR_IN_PARAMS);
        }
        String purchaseToken = receipt.optString("purchaseToken");
        if (transactions.containsKey(purchaseToken)) {
            return error("duplicate_transaction", ERROR_IN_PARAMS).put("transaction_id", transactions.get(purchaseToken));
        }
        transactions.put(purchaseToken, token());
        if (sku.has("subscription")) {
            JSONObject records = buyer.subscriptions.optJSONObject(channelId);
            buyer.subscriptions.put(channelId, records = records != null ? records : new JSONObject());
            records.put(sku.getString("id"), new JSONObject().put("status", 1)
                    .put("last_payment_time", receipt.optLong("purchaseTime") / 1000));
        }
        if (sku.has("rebate_card_id")) {
            buyer.rebateCards.add(sku.getLong("rebate_card_id"));
        }
        return new JSONObject().put("transaction_id", transactions.get(purchaseToken));
    }

    /** A rebate card the buyer has bought gives its amount. */
    private JSONObject redeem(Request r) throws JSONException {
        Account buyer = accessTokens.get(r.form.get("access_token"));
        if (buyer == null) {
            return error("invalid_token", ACCESS_TOKEN_INVALID);
        }
        long rebateId = parseLong(r.form.get("rebate_id"));
        if (!buyer.rebateCards.contains(rebateId)) {
            return error("rebate_not_owned", ERROR_IN_PARAMS);
        }
        return new JSONObject().put("rebate_id", rebateId)
                .put("amount", find(catalogue.getJSONArray("rebates"), "id", String.valueOf(rebateId)).getInt("amount"));
    }

    /** The entry of the array whose key has this value; null when none has. */
    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject readCatalogue() {
        try (InputStream in = SdkServer.class.getResourceAsStream("catalogue.json")) {
            return new JSONObject(Request.read(in));
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("catalogue.json is missing", e);
        }
    }

    // ---- GG Live

    /** A live session for an access token of the account with this uid. */
    private JSONObject liveSessionToken(Request r) throws JSONException {
        Account account = accessTokens.get(r.json.optString("token"));
        if (account == null || account.uid != r.json.optLong("uid")) {
            return liveError("error_token");
        }
        return liveSuccess(new JSONObject().put("session_token", newLiveSession(account)));
    }

    private JSONObject liveAccountInfo(Request r) throws JSONException {
        String cookie = r.headers.getOrDefault("Cookie", "");
        LiveSession session = cookie.startsWith("sso_session=") ? liveSessions.get(cookie.substring(12)) : null;
        if (session == null) {
            return liveError("error_session");
        }
        return liveSuccess(new JSONObject().put("uid", session.account.uid)
                .put("open_id", session.account.openId).put("name", session.account.name));
    }

    private JSONObject live(Request r) throws JSONException {
        LiveSession session = liveSessions.get(r.json.optString("session_token"));
        if (!r.path.startsWith("/live/")) {
            return error("not_found", ERROR_IN_PARAMS);
        }
        if (session == null) {
            return liveError("error_session");
        }
        Account account = session.account;
        switch (r.path) {
            case "/live/heartbeat":
                return liveSuccess(new JSONObject());
            case "/live/token/refresh":
                liveSessions.remove(r.json.getString("session_token"));
                return liveSuccess(new JSONObject().put("session_token", newLiveSession(account)));
            case "/live/channel/register":
                if (account.channel != null) {
                    return liveError("error_channel_exists");
                }
                account.channel = new JSONObject().put("channel_id", account.uid)
                        .put("name", r.json.optString("name")).put("description", r.json.optString("description"));
                return liveSuccess(account.channel);
            case "/live/channel/update":
            case "/live/channel/info":
                if (account.channel == null) {
                    return liveError("error_no_channel");
                }
                for (String field : new String[]{"name", "description"}) {
                    if (r.path.endsWith("update") && r.json.has(field)) {
                        account.channel.put(field, r.json.getString(field));
                    }
                }
                return liveSuccess(account.channel);
            case "/live/stream/init":
                if (account.channel == null) {
                    return liveError("error_no_channel");
                }
                session.streamKey = token();
                session.machineId = r.json.optString("machine_id");
                return liveSuccess(new JSONObject().put("stream_key", session.streamKey)
                        .put("region", r.json.optString("region")).put("category_id", r.json.optInt("category_id")));
            case "/live/stream/verify":
                return session.streamKey != null && session.streamKey.equals(r.json.optString("stream_key"))
                        ? liveSuccess(new JSONObject()) : liveError("error_stream_key");
            case "/live/stream/stop":
                if (session.streamKey == null || !session.machineId.equals(r.json.optString("machine_id"))) {
                    return liveError("error_no_stream");
                }
                session.streamKey = null;
                return liveSuccess(new JSONObject());
            default:
                return error("not_found", ERROR_IN_PARAMS);
        }
    }

    private String newLiveSession(Account account) {
        LiveSession session = new LiveSession();
        session.account = account;
        String token = token();
        liveSessions.put(token, session);
        return token;
    }

    // ---- answers and requests

    static JSONObject error(String word, int code) throws JSONException {
        return new JSONObject().put("error", word).put("error_code", code);
    }

    private static JSONObject liveSuccess(JSONObject reply) throws JSONException {
        return new JSONObject().put("result", "success").put("reply", reply);
    }

    private static JSONObject liveError(String word) throws JSONException {
        return new JSONObject().put("result", word);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    /** A request's path, form fields (query and form body), JSON body and headers. */
    static class Request {
        final String path;
        final Map<String, String> form = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        JSONObject json = new JSONObject();

        Request(HttpExchange exchange) throws IOException, JSONException {
            path = exchange.getRequestURI().getPath();
            readForm(exchange.getRequestURI().getRawQuery());
            for (String name : exchange.getRequestHeaders().keySet()) {
                headers.put(name, exchange.getRequestHeaders().getFirst(name));
            }
            String body = read(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/json")) {
                json = new JSONObject(body);
            } else {
                readForm(body);
            }
        }

        private void readForm(String text) throws IOException {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
