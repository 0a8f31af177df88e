// Local stand-in for the Fenveto app backend and its sign-in service (not the real ones):
// request/response plumbing, JSON helpers and a small multipart/form-data parser.
package fenveto.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Http {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    private Http() {}

    /** An answer other than 2xx: {"error": message} (plus "detail" for /student/*). */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;
        Fail(int status, String message) {
            super(message);
            this.status = status;
            this.body = obj("error", message);
        }
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static final class Req {
        final String method, path;
        final Map<String, String> query;
        final Headers headers;
        final byte[] body;
        String user;
        private JsonObject json;

        Req(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
            this.method = method; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        String q(String key) { return query.getOrDefault(key, ""); }

        String q(String... keys) {
            for (String k : keys) if (!q(k).isBlank()) return q(k);
            return "";
        }

        JsonObject json() {
            if (json != null) return json;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return json = new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(text);
                if (!e.isJsonObject()) throw fail(400, "Send a JSON object.");
                return json = e.getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof Fail f) throw f;
                throw fail(400, "The request body is not valid JSON.");
            }
        }

        String contentType() { String t = headers.getFirst("Content-Type"); return t == null ? "" : t; }
    }

    record Res(int status, String type, byte[] bytes, Map<String, String> headers) {}

    static Res json(int status, JsonElement e) {
        return new Res(status, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8), Map.of());
    }

    static Res ok(JsonElement e) { return json(200, e); }

    static Res bytes(String type, byte[] data, Map<String, String> headers) { return new Res(200, type, data, headers); }

    static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement e) return e;
        if (v instanceof String s) return new JsonPrimitive(s);
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof Boolean b) return new JsonPrimitive(b);
        if (v instanceof Iterable<?> it) { JsonArray a = new JsonArray(); for (Object o : it) a.add(el(o)); return a; }
        return GSON.toJsonTree(v);
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    static JsonArray arr(Iterable<?> items) { return (JsonArray) el(items); }

    static String s(JsonObject o, String key) { return s(o, key, ""); }

    static String s(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String key, int def) {
        try { return (int) Math.round(Double.parseDouble(s(o, key, String.valueOf(def)).trim())); }
        catch (NumberFormatException e) { return def; }
    }

    static boolean b(JsonObject o, String key) { return Boolean.parseBoolean(s(o, key, "false")); }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            out.putIfAbsent(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String iso(long millis) { return ISO.format(Instant.ofEpochMilli(millis)); }

    static String uuid() { return UUID.randomUUID().toString(); }

    record Part(String name, String filename, String type, byte[] data) {
        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    /** Parses multipart/form-data; fields by name (the last one wins). */
    static Map<String, Part> multipart(String contentType, byte[] body) {
        int at = contentType.toLowerCase().indexOf("boundary=");
        if (!contentType.toLowerCase().startsWith("multipart/form-data") || at < 0) throw fail(400, "Send the form as multipart/form-data.");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, Math.max(start, headEnd));
            if (headEnd < 0 || next < 0) throw fail(400, "The form data is incomplete.");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = null, filename = null, type = "text/plain";
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) { name = param(line, "name"); filename = param(line, "filename"); }
                else if (lower.startsWith("content-type:")) type = line.substring(13).trim();
            }
            int end = next - 2; // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            if (name != null) parts.put(name, new Part(name, filename, type, data));
            pos = next;
        }
        return parts;
    }

    private static String param(String header, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
