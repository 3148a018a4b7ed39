/*
 * Part of the stand-in for the SDK's game server (see SdkServer): accounts and their logins.
 * An account is reached by identities "<openType>:<id>": a guest by device id, a phone by country
 * code + number (with a password and verify codes this server issues), an own account by name
 * (with a password), a third-party account by the id or token its provider handed the app (this
 * server takes it as the provider's user id). Logins hand out access and refresh tokens; a refresh
 * token stays valid, a new access token replaces the old one. All state is in memory.
 */
package com.draviza.stub.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {
    static final int BAD_PARAMS = 200006;
    static final int NOT_FOUND = 510016;
    static final int EXISTS = 510018;
    static final int BOUND_ELSEWHERE = 560109;
    static final int OWN_LOGIN = 560111;
    static final int NOT_BOUND = 560112;
    static final int NOT_LOGGED_IN = 200019;
    static final int WRONG_CODE = 200105;
    static final int PHONE_REGISTERED = 200071;
    static final int PHONE_UNKNOWN = 200072;
    static final int WRONG_PASSWORD = 200115;

    static class Account {
        String uid;
        String openType;
        String password;
        String mobile;
        String email;
        String nickName;
        /** Bound open type -> name shown for it. */
        final Map<String, String> bound = new ConcurrentHashMap<>();
        /** Identity key per bound open type. */
        final Map<String, String> identities = new ConcurrentHashMap<>();
        Map<String, String> role;
    }

    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, String> identities = new ConcurrentHashMap<>();
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static int nextUid = 100001;

    /** The uid of the account that this access token belongs to; null for an unknown token. */
    public static String uidForToken(String accessToken) {
        return accessToken == null ? null : accessTokens.get(accessToken);
    }

    /** The verify code last sent to this phone (country code digits followed by the number). */
    public static String verifyCode(String phone) {
        return codes.get(phone);
    }

    /** The role data the account submitted last (role_id, role_name, role_level, zone_id, zone_name). */
    public static Map<String, String> role(String uid) {
        Account account = accounts.get(uid);
        return account == null ? null : account.role;
    }

    static void register(SdkServer server) {
        server.route("POST", "/user/login", AccountRoutes::login);
        server.route("POST", "/user/token/refresh", req -> {
            String uid = refreshTokens.get(req.required("refreshToken"));
            if (uid == null) throw new SdkServer.ApiError(NOT_LOGGED_IN, "unknown refresh token");
            Map<String, String> answer = new HashMap<>();
            answer.put("accessToken", newAccessToken(uid));
            return answer;
        });
        server.route("POST", "/user/role", req -> {
            Map<String, String> role = new HashMap<>();
            for (String key : new String[]{"role_id", "role_name", "role_level", "zone_id", "zone_name"}) {
                role.put(key, field(req, key));
            }
            caller(req).role = role;
            return null;
        });
        server.route("POST", "/user/bind", req -> {
            Account account = caller(req);
            String type = req.required("openType");
            String id = thirdPartyId(req);
            addIdentity(account, type, id);
            account.bound.put(type, nameOr(req, type + " " + id));
            return null;
        });
        server.route("POST", "/user/unbind", req -> {
            Account account = caller(req);
            String type = req.required("openType");
            if (type.equals(account.openType)) throw new SdkServer.ApiError(OWN_LOGIN, "the account's own login");
            removeIdentity(account, type);
            account.bound.remove(type);
            if ("mobile".equals(type)) account.mobile = null;
            return null;
        });
        server.route("POST", "/user/binding/status", req -> new HashMap<>(caller(req).bound));
        server.route("POST", "/v3/verify/code", AccountRoutes::sendCode);
        server.route("POST", "/user/phone", AccountRoutes::phone);
        server.route("POST", "/user/register", req -> {
            String name = req.required("account");
            if (identities.containsKey("draviza:" + name)) throw new SdkServer.ApiError(EXISTS, "account exists");
            Account account = create("draviza", name);
            account.nickName = name;
            account.password = req.required("password");
            return null;
        });
        server.route("POST", "/user/verify", req -> {
            Account account = caller(req);
            checkCode(account.mobile, req);
            return null;
        });
        server.route("POST", "/user/email/bind", req -> {
            Account account = caller(req);
            checkCode(account.mobile, req);
            account.email = req.required("email");
            return null;
        });
        server.route("POST", "/user/password/reset", req -> {
            Account account = find("draviza:" + req.required("account"));
            if (account.mobile == null) throw new SdkServer.ApiError(NOT_BOUND, "no phone bound");
            checkCode(account.mobile, req);
            account.password = req.required("password");
            return null;
        });
    }

    private static synchronized Object login(SdkServer.Request req) {
        String type = req.required("openType");
        Account account;
        // The refresh token is read from the body only: the query carries the last login's one.
        if (req.json != null && req.json.has("refreshToken")) {
            String uid = refreshTokens.get(req.json.get("refreshToken").getAsString());
            if (uid == null) throw new SdkServer.ApiError(NOT_LOGGED_IN, "unknown refresh token");
            account = accounts.get(uid);
        } else if ("guest".equals(type)) {
            String device = field(req, "account");
            if (device == null) throw new SdkServer.ApiError(BAD_PARAMS, "missing account");
            String uid = identities.get("guest:" + device);
            account = uid != null ? accounts.get(uid) : create(type, device);
            if (account.nickName == null) account.nickName = "Guest " + account.uid;
        } else if ("draviza".equals(type) || "mobile".equals(type)) {
            String id = "mobile".equals(type) ? field(req, "countryCode") + field(req, "phone") : field(req, "account");
            account = find(type + ":" + id);
            if (account.password == null || !account.password.equals(field(req, "password"))) {
                throw new SdkServer.ApiError(WRONG_PASSWORD, "wrong password");
            }
        } else {
            String id = thirdPartyId(req);
            String uid = identities.get(type + ":" + id);
            account = uid != null ? accounts.get(uid) : create(type, id);
            if (uid == null) {
                account.nickName = nameOr(req, type + " " + account.uid);
                account.bound.put(type, account.nickName);
            }
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("openType", type);
        user.put("userUid", account.uid);
        user.put("uid", account.uid);
        user.put("userId", account.uid);
        user.put("accessToken", newAccessToken(account.uid));
        String refresh = UUID.randomUUID().toString().replace("-", "");
        refreshTokens.put(refresh, account.uid);
        user.put("refreshToken", refresh);
        user.put("nickName", "mobile".equals(type) ? field(req, "phone") : account.nickName);
        user.put("mobile", account.mobile);
        user.put("email", account.email);
        user.put("account", "draviza".equals(type) ? field(req, "account") : null);
        return user;
    }

    /** Register, reset the password of, bind or unbind a phone, by "scenes"; each needs the code. */
    private static synchronized Object phone(SdkServer.Request req) {
        String scenes = req.required("scenes");
        String phone = field(req, "countryCode") + req.required("phone");
        String password = field(req, "password");
        checkCode(phone, req);
        if ("register".equals(scenes)) {
            if (identities.containsKey("mobile:" + phone)) throw new SdkServer.ApiError(PHONE_REGISTERED, "phone registered");
            Account account = create("mobile", phone);
            account.mobile = phone;
            account.password = password;
            account.bound.put("mobile", phone);
        } else if ("pwd".equals(scenes)) {
            find("mobile:" + phone).password = password;
        } else if ("bind".equals(scenes)) {
            Account account = caller(req);
            if (account.mobile != null) removeIdentity(account, "mobile");
            addIdentity(account, "mobile", phone);
            account.mobile = phone;
            account.bound.put("mobile", phone);
            if (password != null && !password.isEmpty()) account.password = password;
        } else if ("unbind".equals(scenes)) {
            Account account = caller(req);
            if (!phone.equals(account.mobile)) throw new SdkServer.ApiError(NOT_BOUND, "phone not bound");
            if ("mobile".equals(account.openType)) throw new SdkServer.ApiError(OWN_LOGIN, "the account's own login");
            removeIdentity(account, "mobile");
            account.bound.remove("mobile");
            account.mobile = null;
        } else {
            throw new SdkServer.ApiError(BAD_PARAMS, "unknown scenes " + scenes);
        }
        return null;
    }

    /** Issues a 6-digit code for the phone; registering needs a new phone, a reset a known one. */
    private static Object sendCode(SdkServer.Request req) {
        String phone = field(req, "countryCode") + req.required("phone");
        String scenes = req.required("scenes");
        boolean known = identities.containsKey("mobile:" + phone);
        if ("register".equals(scenes) && known) throw new SdkServer.ApiError(PHONE_REGISTERED, "phone registered");
        if ("pwd".equals(scenes) && !known) throw new SdkServer.ApiError(PHONE_UNKNOWN, "phone not registered");
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
        return null;
    }

    private static void checkCode(String phone, SdkServer.Request req) {
        String code = req.required("verifyCode");
        if (phone == null || !code.equals(codes.get(phone))) throw new SdkServer.ApiError(WRONG_CODE, "wrong code");
        codes.remove(phone);
    }

    /** A field of the body only (the query holds the header values, which may share names). */
    private static String field(SdkServer.Request req, String name) {
        JsonObject json = req.json;
        if (json != null) return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
        return req.form.get(name);
    }

    private static String thirdPartyId(SdkServer.Request req) {
        for (String name : new String[]{"googleId", "idToken", "tokenForBusiness", "accessToken", "code"}) {
            String id = field(req, name);
            if (id != null && !id.isEmpty()) return id;
        }
        throw new SdkServer.ApiError(BAD_PARAMS, "no provider id");
    }

    private static String nameOr(SdkServer.Request req, String otherwise) {
        for (String name : new String[]{"nickname", "email"}) {
            String value = field(req, name);
            if (value != null && !value.isEmpty()) return value;
        }
        return otherwise;
    }

    private static Account caller(SdkServer.Request req) {
        String uid = uidForToken(req.query.get("accessToken"));
        if (uid == null) throw new SdkServer.ApiError(NOT_LOGGED_IN, "not logged in");
        return accounts.get(uid);
    }

    private static Account find(String identity) {
        String uid = identities.get(identity);
        if (uid == null) throw new SdkServer.ApiError(NOT_FOUND, "no such account");
        return accounts.get(uid);
    }

    private static synchronized Account create(String type, String id) {
        Account account = new Account();
        account.uid = String.valueOf(nextUid++);
        account.openType = type;
        accounts.put(account.uid, account);
        addIdentity(account, type, id);
        return account;
    }

    private static void addIdentity(Account account, String type, String id) {
        String key = type + ":" + id;
        String owner = identities.get(key);
        if (owner != null && !owner.equals(account.uid)) throw new SdkServer.ApiError(BOUND_ELSEWHERE, "bound to another account");
        identities.put(key, account.uid);
        account.identities.put(type, key);
    }

    private static void removeIdentity(Account account, String type) {
        String key = account.identities.remove(type);
        if (key != null) identities.remove(key);
    }

    private static String newAccessToken(String uid) {
        accessTokens.values().remove(uid);
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, uid);
        return token;
    }
}
