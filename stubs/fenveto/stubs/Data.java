// Local stand-in for the Fenveto app backend (not the real one): the in-memory state,
// seeded from seed.json and sample.pdf on the class path.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

final class Data {
    static final class Mat { JsonObject meta; byte[] bytes; List<String> pages; }
    static final class Group { String id, name, description, createdBy; long created; final Set<String> members = new LinkedHashSet<>(); final List<JsonObject> messages = new ArrayList<>(); }
    static final class Direct {
        String id, a, b, initiator; boolean accepted; final List<JsonObject> messages = new ArrayList<>();
        String other(String user) { return user.equals(a) ? b : a; }
    }
    static final class Chat { String id, owner, title; long updated; final List<JsonObject> messages = new ArrayList<>(); }
    static final class Media { String id, owner, target, mime, name, purpose; byte[] bytes; int duration; }
    static final class Battle {
        String id, target, title, mode, host, status = "lobby", roundState; int stake, pot, roundIndex = -1; long created, startsAt, closesAt; Long revealUntil;
        JsonArray questions = new JsonArray();
        final Map<String, JsonObject> parts = new LinkedHashMap<>();          // user -> {role, status, score}
        final Map<Integer, Map<String, JsonObject>> rounds = new TreeMap<>(); // index -> user -> {score, feedback}
        final Map<String, JsonObject> sheets = new HashMap<>();               // user -> submitted answers
        boolean synced() { return "mcq".equals(mode); }
    }

    final JsonObject seed;
    final Map<String, Mat> materials = new LinkedHashMap<>();
    final Map<String, JsonObject> students = new LinkedHashMap<>();
    final Map<String, JsonObject> prefs = new HashMap<>(), heartbeats = new HashMap<>(), downloads = new HashMap<>(),
            shares = new HashMap<>(), gifts = new HashMap<>(), requests = new HashMap<>(), checkouts = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Direct> directs = new LinkedHashMap<>();
    final Map<String, Battle> battles = new LinkedHashMap<>();
    final Map<String, Chat> chats = new LinkedHashMap<>();
    final Map<String, Media> media = new HashMap<>();
    final List<JsonObject> reviews = new ArrayList<>(), notifications = new ArrayList<>(), cashouts = new ArrayList<>();
    final Map<String, Set<String>> readBy = new HashMap<>();
    final Set<String> promoUsed = new HashSet<>();
    // sign-in stand-in
    final Map<String, JsonObject> signIns = new HashMap<>(), sessions = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Set<String> deviceTokens = new HashSet<>(); // the clients (devices) the service knows
    // passkey credential id -> email; biometric key id -> {email, publicKey}; Google ID token -> email
    final Map<String, String> passkeys = new HashMap<>(), googleTokens = new HashMap<>();
    final Map<String, JsonObject> pendingPasskeys = new HashMap<>(), biometricKeys = new HashMap<>();

    Data() {
        seed = JsonParser.parseString(new String(resource("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("students")) { JsonObject s = e.getAsJsonObject().deepCopy(); students.put(s(s, "id"), s); }
        for (JsonElement e : seed.getAsJsonArray("materials")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            addMaterial(m, resource(s(m, "file")), now - 86_400_000L);
        }
        for (JsonElement e : seed.getAsJsonArray("groups")) {
            JsonObject g = e.getAsJsonObject();
            Group group = new Group();
            group.id = s(g, "id"); group.name = s(g, "name"); group.description = s(g, "description"); group.createdBy = s(g, "created_by");
            group.created = now - 7 * 86_400_000L;
            g.getAsJsonArray("members").forEach(m -> group.members.add(m.getAsString()));
            for (JsonElement m : g.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject();
                group.messages.add(obj("id", uuid(), "user_id", s(msg, "user"), "content", s(msg, "content"), "created_at", iso(ago(now, msg))));
            }
            groups.put(group.id, group);
        }
        for (JsonElement e : seed.getAsJsonArray("directConversations")) {
            JsonObject c = e.getAsJsonObject();
            Direct d = new Direct();
            d.id = s(c, "id"); d.a = c.getAsJsonArray("members").get(0).getAsString(); d.b = c.getAsJsonArray("members").get(1).getAsString();
            d.initiator = s(c, "initiator"); d.accepted = b(c, "accepted");
            for (JsonElement m : c.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject();
                d.messages.add(obj("id", uuid(), "sender_id", s(msg, "sender"), "content", s(msg, "content"), "created_at", iso(ago(now, msg)), "is_read", b(msg, "read")));
            }
            directs.put(d.id, d);
        }
        for (JsonElement e : seed.getAsJsonArray("battles")) {
            JsonObject x = e.getAsJsonObject();
            Battle bt = new Battle();
            bt.id = s(x, "id"); bt.target = s(x, "target"); bt.title = s(x, "title"); bt.mode = s(x, "mode"); bt.host = s(x, "host");
            bt.stake = i(x, "stake", 0); bt.created = ago(now, x); bt.questions = x.getAsJsonArray("questions").deepCopy();
            for (JsonElement p : x.getAsJsonArray("participants"))
                bt.parts.put(s(p.getAsJsonObject(), "user"), obj("role", "fighter", "status", s(p.getAsJsonObject(), "status"), "score", null));
            battles.put(bt.id, bt);
        }
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            JsonObject n = e.getAsJsonObject();
            notifications.add(obj("id", s(n, "id"), "user", n.get("user"), "title", s(n, "title"), "body", s(n, "body"), "created_at", iso(ago(now, n))));
        }
        for (JsonElement e : seed.getAsJsonArray("reviews")) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            r.addProperty("created_at", iso(now - 3_600_000L));
            reviews.add(r);
        }
    }

    private static long ago(long now, JsonObject o) { return now - i(o, "minutes_ago", 0) * 60_000L; }

    static byte[] resource(String name) {
        try (InputStream in = StubServer.class.getResourceAsStream(name)) {
            if (in != null) return in.readAllBytes();
            java.nio.file.Path file = java.nio.file.Path.of("stubs", "fenveto", "stubs", name); // source tree, when not copied as a resource
            if (java.nio.file.Files.isRegularFile(file)) return java.nio.file.Files.readAllBytes(file);
            throw new IllegalStateException("Missing stub resource " + name);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    Mat addMaterial(JsonObject meta, byte[] pdf, long created) {
        Mat m = new Mat();
        m.bytes = pdf; m.pages = pageTexts(pdf); m.meta = meta;
        meta.remove("file");
        meta.addProperty("page_count", pageCount(pdf));
        meta.addProperty("mime_type", "application/pdf");
        meta.addProperty("file_size", pdf.length);
        meta.addProperty("created_at", iso(created));
        materials.put(s(meta, "id"), m);
        return m;
    }

    static int pageCount(byte[] pdf) {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return doc.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    /** The text shown by each uncompressed content stream, in file order (one stream per page). */
    static List<String> pageTexts(byte[] pdf) {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        List<String> pages = new ArrayList<>();
        Matcher stream = Pattern.compile("stream\\r?\\n(.*?)endstream", Pattern.DOTALL).matcher(raw);
        while (stream.find()) {
            if (!stream.group(1).contains("BT")) continue;
            Matcher t = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj").matcher(stream.group(1));
            List<String> lines = new ArrayList<>();
            while (t.find()) lines.add(t.group(1).replaceAll("\\\\(.)", "$1"));
            pages.add(String.join("\n", lines));
        }
        return pages;
    }

    JsonObject student(String id) { return students.get(id); }

    String name(String id) { JsonObject s = students.get(id); return s == null ? "Student" : s(s, "full_name"); }

    JsonObject studentByEmail(String email) {
        for (JsonObject s : students.values()) if (s(s, "email").equalsIgnoreCase(email)) return s;
        String local = email.substring(0, email.indexOf('@'));
        StringBuilder full = new StringBuilder();
        for (String w : local.split("[^A-Za-z]+")) if (!w.isEmpty()) full.append(full.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1).toLowerCase());
        JsonObject s = seed.getAsJsonObject("newStudent").deepCopy();
        s.addProperty("id", uuid());
        s.addProperty("email", email);
        // No username until the app's profile setup saves one (action "profile"): no profile yet.
        s.addProperty("username", "");
        s.addProperty("full_name", full.length() == 0 ? "Student" : full.toString());
        students.put(s(s, "id"), s);
        return s;
    }

    JsonObject byUsername(String username) {
        for (JsonObject s : students.values()) if (s(s, "username").equalsIgnoreCase(username)) return s;
        return null;
    }

    JsonObject preferences(String user) {
        return prefs.computeIfAbsent(user, u -> seed.getAsJsonObject("preferences").deepCopy());
    }

    void addPoints(String user, int delta) {
        JsonObject s = students.get(user);
        if (s != null) s.addProperty("points", i(s, "points", 0) + delta);
    }

    void notify(String user, String title, String body) {
        notifications.add(obj("id", "n-" + uuid(), "user", user, "title", title, "body", body, "created_at", iso(System.currentTimeMillis())));
    }

    /** Members of a direct conversation or study group; null when the id is neither. */
    Set<String> members(String target) {
        Direct d = directs.get(target);
        if (d != null) return new LinkedHashSet<>(List.of(d.a, d.b));
        Group g = groups.get(target);
        return g == null ? null : g.members;
    }
}
