/*
 * Part of the Gitea stand-in: a stand-in for a Gitea server for local runs and tests.
 * HTTP plumbing: a request as decoded path segments and query, replies, paging headers, a JSON builder.
 */
package com.alletix.ubgitea.stubs.gitea;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Gitea's MAX_RESPONSE_ITEMS (the default page size is 30). */
    static int maxLimit = Integer.getInteger("standin.maxLimit", 50);

    /** Answered with the status and {"message"}, or with {"error", "error_description"} for an OAuth error. */
    static final class Failure extends RuntimeException {
        final int status;
        final String oauthError;

        Failure(int status, String message) {
            this(status, message, null);
        }

        Failure(int status, String message, String oauthError) {
            super(message);
            this.status = status;
            this.oauthError = oauthError;
        }
    }

    static Failure notFound(String what) {
        return new Failure(404, what);
    }

    static final class Request {
        final HttpExchange ex;
        final String method;
        final List<String> segments = new ArrayList<>();
        final Map<String, List<String>> query;

        Request(HttpExchange ex) {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            for (String part : ex.getRequestURI().getRawPath().split("/")) if (!part.isEmpty()) segments.add(decode(part, false));
            query = parseForm(ex.getRequestURI().getRawQuery());
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        boolean flag(String name, boolean fallback) {
            String value = param(name);
            return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
        }

        int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** Page and limit as Gitea reads them: page below 1 is 1, limit 0 or less is 30, over the cap is the cap. */
    record Paging(int page, int limit) {
        static Paging of(Request rq) {
            int limit = rq.intParam("limit", 0);
            return new Paging(Math.max(1, rq.intParam("page", 1)), limit <= 0 ? 30 : Math.min(limit, maxLimit));
        }

        <T> List<T> slice(List<T> all) {
            long from = (long) (page - 1) * limit;
            return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + limit));
        }
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) map.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq), true), k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1), true));
        }
        return map;
    }

    /** Percent-decodes UTF-8; '+' is a space only in query text. */
    static String decode(String text, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? text : text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String encodePath(String path) {
        return String.join("/", Arrays.stream(path.split("/", -1)).map(Http::encode).toList());
    }

    /**
     * Sends a reply; with goStyle a body over 2048 bytes goes chunked, as Go's net/http (so Gitea) sends JSON. A 205
     * with threads goes chunked too (Gitea's threads, with its full repository JSON, pass 2048 bytes); "[]" does not.
     */
    static void send(HttpExchange ex, int status, String type, byte[] body, boolean goStyle) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean empty = body == null || body.length == 0 || status == 204 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, empty ? -1 : goStyle && (body.length > 2048 || status == 205 && body.length > 3) ? 0 : body.length);
        if (!empty) ex.getResponseBody().write(body);
        ex.close();
    }

    static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=utf-8", (GSON.toJson(json(body)) + "\n").getBytes(StandardCharsets.UTF_8), true);
    }

    /** A page of a list, with X-Total-Count (Gitea's Link header is left out: the app does not read it). */
    static void paged(Request rq, List<?> all) throws IOException {
        Paging paging = Paging.of(rq);
        rq.ex.getResponseHeaders().set("X-Total-Count", Integer.toString(all.size()));
        json(rq.ex, 200, paging.slice(all));
    }

    /** A JSON object from name, value pairs; a value is JSON, a number, boolean, collection, text or null. */
    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], json(pairs[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v instanceof Collection<?> c) {
            JsonArray a = new JsonArray();
            c.forEach(x -> a.add(json(x)));
            return a;
        }
        return v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                : v instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(v.toString());
    }

    /** Copies the members of from into to, after what to has. */
    static JsonObject merge(JsonObject to, JsonObject from) {
        from.entrySet().forEach(e -> to.add(e.getKey(), e.getValue()));
        return to;
    }

    private Http() {
    }
}
