/*
 * Part of the Gitea stand-in: a stand-in for a Gitea server for local runs and tests.
 * Sign-in: OAuth2 authorization code grant with PKCE (S256 or plain) and refresh tokens, the access tokens
 * it issued, and Gitea 1.23's granular token scopes (read:/write: per category; none known means full access).
 */
package com.alletix.ubgitea.stubs.gitea;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues and checks tokens held in three in-memory maps. authorize stores a grant under a random
 * code. token removes that code so it works once, checks client_id, redirect_uri and PKCE, then
 * issues an access token and a new refresh token; a refresh grant instead reuses the login and
 * scopes stored with the refresh token. check finds an API call's access token, and require then
 * tests its scopes. Unlike Gitea, any client_id is accepted without a registered application,
 * sign-in, grant page or client secret, and scope checks can be turned off with the
 * standin.enforceScopes property.
 */
final class Auth {
    static boolean enforceScopes = Boolean.parseBoolean(System.getProperty("standin.enforceScopes", "true"));
    private static final Set<String> CATEGORIES = Set.of("activitypub", "admin", "issue", "misc", "notification", "organization", "package", "repository", "user");

    record Grant(String login, String clientId, String redirectUri, String challenge, String method, Set<String> scopes, Instant expires) {
    }

    record Token(String login, Set<String> scopes, Instant expires) {
    }

    private final Store store;
    private final long ttl;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Token> access = new ConcurrentHashMap<>();
    private final Map<String, Token> refresh = new ConcurrentHashMap<>();

    Auth(Store store, long ttlSeconds) {
        this.store = store;
        this.ttl = ttlSeconds;
    }

    /** GET /login/oauth/authorize approves at once (as the data file's signed-in user): 302 to redirect_uri?code=...&state=... */
    void authorize(Http.Request rq) throws IOException {
        String redirect = rq.param("redirect_uri"), clientId = rq.param("client_id"), state = rq.param("state");
        String challenge = rq.param("code_challenge"), method = rq.param("code_challenge_method") == null ? "plain" : rq.param("code_challenge_method");
        if (redirect == null || redirect.isBlank() || clientId == null || clientId.isBlank()) throw new Http.Failure(400, "client_id and redirect_uri are required");
        String location = redirect + (redirect.contains("?") ? "&" : "?");
        if (!"code".equals(rq.param("response_type"))) {
            location += "error=unsupported_response_type";
        } else if (!method.equals("S256") && !method.equals("plain")) {
            location += "error=invalid_request&error_description=" + Http.encode("unsupported code challenge method");
        } else {
            String code = random("gtc_");
            codes.put(code, new Grant(store.signedIn, clientId, redirect, challenge, method, scopes(rq.param("scope")), Instant.now().plusSeconds(600)));
            location += "code=" + Http.encode(code);
        }
        rq.ex.getResponseHeaders().set("Location", location + (state == null ? "" : "&state=" + Http.encode(state)));
        Http.send(rq.ex, 302, null, null, false);
    }

    /** POST /login/oauth/access_token (a form, as AuthApi sends): authorization_code (single use, PKCE checked) or refresh_token. */
    void token(Http.Request rq) throws IOException {
        if (!rq.method.equals("POST")) throw new Http.Failure(405, "method not allowed");
        Map<String, String> form = new HashMap<>();
        Http.parseForm(new String(rq.ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).forEach((k, v) -> form.put(k, v.get(0)));
        Token token;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Grant g = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (g == null || g.expires.isBefore(Instant.now())) throw error("invalid_grant", "the authorization code is unknown, used or expired");
            if (form.get("client_id") != null && !form.get("client_id").equals(g.clientId)) throw new Http.Failure(401, "client_id does not match", "invalid_client");
            if (form.get("redirect_uri") != null && !form.get("redirect_uri").equals(g.redirectUri)) throw error("invalid_grant", "redirect_uri does not match");
            if (g.challenge != null && !verifies(g, form.get("code_verifier"))) throw error("unauthorized_client", "failed PKCE code challenge");
            token = new Token(g.login, g.scopes, null);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            token = refresh.get(String.valueOf(form.get("refresh_token")));
            if (token == null) throw error("invalid_grant", "unable to parse refresh token");
        } else {
            throw error("unsupported_grant_type", "Only refresh_token or authorization_code grant type is supported");
        }
        String refreshToken = random("gtr_");
        refresh.put(refreshToken, token);
        Http.json(rq.ex, 200, Http.obj("access_token", issue(token.login, token.scopes), "token_type", "bearer", "expires_in", ttl, "refresh_token", refreshToken));
    }

    private static Http.Failure error(String error, String description) {
        return new Http.Failure(400, description, error);
    }

    private static boolean verifies(Grant g, String verifier) {
        if (verifier == null || verifier.isEmpty()) return false;
        try {
            String expected = g.method.equals("plain") ? verifier
                    : Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), g.challenge.getBytes(StandardCharsets.US_ASCII));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String issue(String login, Set<String> scopes) {
        // Access tokens here are random strings found only through this map and lost with this
        // object, whereas Gitea signs its OAuth2 access tokens as JWTs.
        String token = random("gta_");
        access.put(token, new Token(login, scopes, Instant.now().plusSeconds(ttl)));
        return token;
    }

    void expireAll() {
        access.replaceAll((k, t) -> new Token(t.login, t.scopes, Instant.EPOCH));
    }

    /** The token of an API call (Authorization: Bearer|token ..., or ?access_token= / ?token=); 401 without a valid one. */
    Token check(Http.Request rq) {
        String header = String.valueOf(rq.ex.getRequestHeaders().getFirst("Authorization")).trim();
        String[] parts = header.split("\\s+", 2);
        String value = parts.length == 2 && List.of("bearer", "token").contains(parts[0].toLowerCase()) ? parts[1].trim()
                : rq.param("access_token") != null ? rq.param("access_token") : rq.param("token");
        if (value == null || value.isEmpty()) throw new Http.Failure(401, "token is required");
        Token token = access.get(value);
        if (token == null) throw new Http.Failure(401, "user does not exist [uid: 0, name: ]: invalid token");
        if (token.expires.isBefore(Instant.now())) throw new Http.Failure(401, "oauth2 token expired");
        return token;
    }

    /** 403 unless the token grants each category at read (GET) or write level. */
    static void require(Token token, boolean write, String... categories) {
        Set<String> s = token.scopes;
        for (String c : categories) {
            if (enforceScopes && !s.contains("all") && !s.contains("write:" + c) && (write || !s.contains("read:" + c) && !s.contains("read:all"))) {
                throw new Http.Failure(403, "token does not have at least one of required scope(s): [" + (write ? "write:" : "read:") + c + "]");
            }
        }
    }

    /** Space or comma separated; no known scope, or any that is neither a token scope nor OIDC, means full access. */
    static Set<String> scopes(String scope) {
        Set<String> out = new HashSet<>();
        for (String s : scope == null ? new String[0] : scope.trim().split("[\\s,]+")) {
            String[] p = s.split(":", 2);
            if (s.equals("read:all") || p.length == 2 && (p[0].equals("read") || p[0].equals("write")) && CATEGORIES.contains(p[1])) out.add(s);
            else if (!s.isEmpty() && !Set.of("openid", "email", "profile", "groups", "public-only").contains(s)) return Set.of("all");
        }
        return out.isEmpty() ? Set.of("all") : out;
    }

    private String random(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
