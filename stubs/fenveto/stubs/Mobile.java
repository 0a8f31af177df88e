// Local stand-in for the Fenveto app backend routes (not the real backend): /api/mobile,
// /api/billing, /api/study-media, /api/upload, /api/materials, /api/notifications, /student/*.
// Everything is read from and written to the in-memory Data.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import fenveto.stubs.Data.*;
import fenveto.stubs.Http.Part;
import fenveto.stubs.Http.Req;
import fenveto.stubs.Http.Res;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each public handler checks the HTTP method, then sends the request to a private method chosen by
 * the resource query value or the body's action field. Any failure is thrown as fail(status,
 * message), and need() turns a missing user into a 401. Every result is built from, and written
 * back into, the shared Data, and battle work goes to a Battles object over that same Data.
 * server.paid(u) sets the download wait (0 or 3 seconds) and the study-set cap (50 or 5). Promo,
 * gift and checkout requests are replayed from stored results when their requestId has been seen
 * before.
 */
final class Mobile {
    private static final long DAY = 86_400_000L;
    private final StubServer server;
    private final Data d;
    private final Battles battles;

    Mobile(StubServer server, Data d) { this.server = server; this.d = d; this.battles = new Battles(d); }

    private static String need(Req r) {
        if (r.user == null) throw fail(401, "Sign in to continue.");
        return r.user;
    }

    private static boolean matches(String q, String... fields) {
        String hay = String.join(" ", fields).toLowerCase(Locale.ROOT);
        for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    // ---- /api/mobile ----

    Res mobile(Req r) {
        String resource = r.q("resource").isBlank() ? "library" : r.q("resource");
        if (r.method.equals("GET")) {
            if (!resource.startsWith("library")) need(r);
            return ok(get(resource, r, r.user));
        }
        if (!r.method.equals("POST")) throw fail(405, "Use GET or POST.");
        String u = need(r);
        JsonObject body = r.json();
        String action = s(body, "action");
        return ok(post(action.isBlank() ? (resource.equals("library") ? "chat" : resource) : action, u, body));
    }

    private JsonObject get(String res, Req r, String u) {
        return switch (res) {
            case "library" -> library(r);
            case "source" -> {
                Mat m = mat(r.q("id"));
                JsonObject o = m.meta.deepCopy();
                o.addProperty("kind", "material");
                o.addProperty("library", true);
                o.addProperty("excerpt", m.pages.isEmpty() ? "" : m.pages.get(0));
                yield o;
            }
            case "settings" -> obj("preferences", d.preferences(u));
            case "membership" -> membership(u);
            case "gift-cashout" -> {
                JsonObject o = d.seed.getAsJsonObject("giftCashout").deepCopy();
                o.addProperty("points", i(d.student(u), "points", 0));
                yield o;
            }
            case "reviews" -> reviews(r.q("material", "materialId", "id"), u);
            case "peers" -> {
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject s : d.students.values())
                    if (!s(s, "id").equals(u) && matches(r.q("q").replaceFirst("^@", ""), s(s, "username"), s(s, "full_name"), s(s, "course"), s(s, "institution"))) out.add(pub(s));
                yield obj("peers", out);
            }
            case "direct-conversations" -> {
                List<Direct> mine = new ArrayList<>(d.directs.values().stream().filter(c -> c.a.equals(u) || c.b.equals(u)).toList());
                mine.sort(Comparator.comparing((Direct c) -> c.messages.isEmpty() ? "" : s(c.messages.get(c.messages.size() - 1), "created_at")).reversed());
                yield obj("conversations", mine.stream().map(c -> convJson(c, u)).toList());
            }
            case "me" -> {
                JsonObject me = d.student(u).deepCopy();
                me.addProperty("paid", server.paid(u));
                yield obj("student", me);
            }
            case "leaderboard" -> {
                List<JsonObject> all = new ArrayList<>(d.students.values());
                all.sort(Comparator.comparingInt((JsonObject s) -> i(s, "points", 0)).reversed());
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject s : all) { JsonObject p = pub(s); p.addProperty("points", i(s, "points", 0)); p.addProperty("rank", out.size() + 1); out.add(p); }
                yield obj("leaderboard", out);
            }
            case "passage" -> passage(r);
            case "conversation" -> {
                Chat c = d.chats.get(r.q("thread", "id"));
                if (c == null || !c.owner.equals(u)) throw fail(404, "This conversation is not available.");
                yield obj("id", c.id, "title", c.title, "messages", c.messages);
            }
            case "conversations" -> {
                List<Chat> mine = new ArrayList<>(d.chats.values().stream().filter(c -> c.owner.equals(u)).toList());
                mine.sort(Comparator.comparingLong((Chat c) -> c.updated).reversed());
                yield obj("conversations", mine.stream().map(c -> obj("id", c.id, "title", c.title, "updated_at", iso(c.updated), "message_count", c.messages.size())).toList());
            }
            case "groups" -> {
                if (!r.q("join").isBlank()) yield obj("group", joinGroup(r.q("join"), u));
                List<JsonObject> out = new ArrayList<>();
                for (Group g : d.groups.values()) if (matches(r.q("q"), g.name, g.description)) out.add(groupJson(g, u));
                yield obj("groups", out);
            }
            case "battles" -> battles.list(r.q("target"), u);
            case "battle-members" -> battles.membersOf(r.q("target"), u);
            case "battle" -> battles.detail(r.q("id"), u);
            case "messages", "direct-messages", "group-messages", "direct-conversation", "group-conversation" -> messages(r.q("conversation", "group", "target", "id", "conversationId"), u);
            default -> throw fail(404, "Unknown resource: " + res);
        };
    }

    private JsonObject post(String action, String u, JsonObject body) {
        return switch (action) {
            case "chat" -> chat(u, body);
            case "document-chat", "assistant" -> documentChat(u, body, action.equals("assistant"));
            case "study-generate" -> generate(u, body);
            case "share-answer" -> {
                String content = s(body, "content").trim();
                if (content.isEmpty()) throw fail(422, "There is nothing to share.");
                String id = uuid();
                d.shares.put(id, obj("content", content, "owner", u, "threadId", s(body, "threadId")));
                yield obj("id", id, "url", server.origin() + "/share/" + id);
            }
            case "grade-theory" -> {
                String photo = s(body, "imageBase64");
                if (s(body, "studentAnswer").isBlank() && photo.isBlank()) throw fail(422, "Write or photograph your answer first.");
                yield Ai.grade(s(body, "question"), s(body, "modelAnswer"), s(body, "studentAnswer"), Math.max(1, i(body, "maxScore", 10)), photo.length() * 3 / 4);
            }
            case "study-heartbeat" -> heartbeat(u, b(body, "active"));
            case "preferences" -> savePreferences(u, body.get("preferences") instanceof JsonObject p ? p : body);
            case "redeem-promo" -> promo(u, body);
            case "profile" -> profile(u, body);
            case "start-direct" -> convJson(direct(u, d.student(s(body, "peerId")), true), u);
            // Opens the conversation the user already has with that student; none yet answers null.
            case "peer-open" -> {
                Direct c = direct(u, d.byUsername(s(body, "username").trim().replaceFirst("^@", "")), false);
                yield obj("conversation", c == null ? null : convJson(c, u));
            }
            case "direct-read" -> {
                Direct c = myDirect(s(body, "conversationId"), u);
                int n = 0;
                for (JsonObject m : c.messages) if (!s(m, "sender_id").equals(u) && !b(m, "is_read")) { m.addProperty("is_read", true); n++; }
                yield obj("ok", true, "updated", n);
            }
            case "direct-accept" -> {
                myDirect(s(body, "conversationId"), u).accepted = true;
                yield obj("ok", true, "requestState", "accepted");
            }
            case "review" -> review(u, body);
            case "start-material" -> {
                Mat m = mat(s(body, "materialId"));
                int seconds = server.paid(u) ? 0 : 3;
                String id = uuid();
                d.downloads.put(id, obj("user", u, "material", s(m.meta, "id"), "readyAt", System.currentTimeMillis() + seconds * 1000L - 1000, "intent", s(body, "intent", "download")));
                yield obj("id", id, "seconds", seconds, "intent", s(body, "intent", "download"));
            }
            case "complete-material" -> {
                JsonObject dl = d.downloads.get(s(body, "id"));
                if (dl == null || !s(dl, "user").equals(u)) throw fail(404, "This download has expired. Start it again.");
                if (System.currentTimeMillis() < dl.get("readyAt").getAsLong()) throw fail(425, "Please wait for the countdown to finish.");
                Mat m = mat(s(dl, "material"));
                yield obj("url", "/api/materials?id=" + s(m.meta, "id") + "&download=" + s(body, "id"), "title", s(m.meta, "title"), "file_size", m.bytes.length, "mime_type", "application/pdf");
            }
            case "membership-gift" -> gift(u, body);
            case "gift-cashout" -> body.has("days") ? gift(u, body) : cashout(u, body);
            case "groups", "group-create" -> createGroup(u, body);
            case "group-join" -> obj("group", joinGroup(s(body, "groupId", s(body, "id")), u));
            case "battle-create" -> battles.create(u, body, d.materials);
            case "battle-join" -> battles.join(u, body);
            case "battle-round" -> battles.round(u, body, d.media);
            case "battle-submit" -> battles.submit(u, body, d.media);
            case "battle-grade" -> battles.grade(u, body);
            case "direct-send", "direct-message", "send-direct", "group-send", "group-message", "send-group", "send-message", "message" -> send(u, body);
            default -> throw fail(400, "Unknown action: " + action);
        };
    }

    // ---- library ----

    private Mat mat(String id) {
        Mat m = d.materials.get(id);
        if (m == null) throw fail(404, "This material is no longer in the library.");
        return m;
    }

    /** A source for a question or a study set: a library material, or the user's own chat attachment (photo or file: its name as title, no readable pages). */
    private Mat source(String id, String u) {
        Media a = d.media.get(id);
        if (a == null || !a.owner.equals(u)) return mat(id);
        Mat m = new Mat();
        m.meta = obj("id", a.id, "title", a.name, "page_count", 0);
        m.pages = List.of();
        return m;
    }

    private JsonObject library(Req r) {
        if (!r.q("id").isBlank()) return obj("material", mat(r.q("id")).meta, "materials", List.of(mat(r.q("id")).meta));
        List<JsonObject> out = new ArrayList<>();
        for (Mat m : d.materials.values()) {
            JsonObject x = m.meta;
            if (matches(r.q("q"), s(x, "title"), s(x, "course_code"), s(x, "course"), s(x, "institution"), s(x, "material_type"))
                    && matches(r.q("course"), s(x, "course"), s(x, "course_code")) && matches(r.q("institution"), s(x, "institution"))
                    && matches(r.q("type"), s(x, "material_type"))) out.add(x);
        }
        return obj("materials", out, "count", out.size());
    }

    private JsonObject passage(Req r) {
        Mat m = mat(r.q("id"));
        int page = i(obj("p", r.q("page")), "p", 0), pages = i(m.meta, "page_count", 0);
        if (page < 1 || page > pages) throw fail(404, "Page " + r.q("page") + " is not in this material (it has " + pages + " pages).");
        String text = page <= m.pages.size() ? m.pages.get(page - 1) : "";
        if (!r.q("line").isBlank()) {
            String[] lines = text.split("\n");
            int line = i(obj("l", r.q("line")), "l", 0);
            if (line < 1 || line > lines.length) throw fail(404, "Line " + r.q("line") + " is not on page " + page + ".");
            text = lines[line - 1];
        }
        return obj("text", text.isBlank() ? "Page " + page + " has no text that can be read." : text, "page", page, "title", s(m.meta, "title"));
    }

    private JsonObject reviews(String material, String u) {
        mat(material);
        List<JsonObject> out = new ArrayList<>();
        double sum = 0;
        for (JsonObject rv : d.reviews) if (s(rv, "material").equals(material)) {
            out.add(0, obj("own", s(rv, "user").equals(u), "rating", i(rv, "rating", 0), "review", s(rv, "review"), "author", d.name(s(rv, "user")), "created_at", s(rv, "created_at")));
            sum += i(rv, "rating", 0);
        }
        return obj("reviews", out, "average", out.isEmpty() ? 0.0 : Math.round(sum * 10 / out.size()) / 10.0, "count", out.size());
    }

    private JsonObject review(String u, JsonObject body) {
        String material = s(body, "materialId");
        mat(material);
        int rating = i(body, "rating", 0);
        if (rating < 1 || rating > 5) throw fail(422, "Choose a rating from 1 to 5 stars.");
        String text = s(body, "review").trim();
        if (text.length() > 2000) throw fail(422, "Keep your review under 2,000 characters.");
        d.reviews.removeIf(rv -> s(rv, "material").equals(material) && s(rv, "user").equals(u));
        d.reviews.add(obj("material", material, "user", u, "rating", rating, "review", text, "created_at", iso(System.currentTimeMillis())));
        JsonObject out = reviews(material, u);
        out.addProperty("ok", true);
        return out;
    }

    // ---- AI conversations ----

    private Chat thread(String u, String id, String title) {
        Chat c = d.chats.get(id);
        if (c != null && !c.owner.equals(u)) throw fail(403, "This conversation belongs to someone else.");
        if (c == null) {
            c = new Chat();
            c.id = uuid(); c.owner = u; c.title = title.length() > 60 ? title.substring(0, 60) : title;
            d.chats.put(c.id, c);
        }
        c.updated = System.currentTimeMillis();
        return c;
    }

    private static void say(Chat c, String role, String content) { c.messages.add(obj("role", role, "content", content)); }

    private JsonObject chat(String u, JsonObject body) {
        String message = s(body, "message").trim();
        if (message.isEmpty()) throw fail(422, "Type a question first.");
        if (message.length() > 12_000) throw fail(422, "Shorten your question to under 12,000 characters.");
        Chat c = thread(u, s(body, "threadId"), message);
        say(c, "user", message);
        String answer = Ai.chat(message, (int) c.messages.stream().filter(m -> s(m, "role").equals("user")).count());
        say(c, "assistant", answer);
        return obj("threadId", c.id, "answer", answer, "title", c.title);
    }

    /** document-chat {materialId, message, threadId} and assistant {materialId, page, question, conversationId}. */
    private JsonObject documentChat(String u, JsonObject body, boolean assistant) {
        Mat m = source(s(body, "materialId"), u);
        String question = s(body, assistant ? "question" : "message").trim();
        if (question.isEmpty()) throw fail(422, "Type a question first.");
        int page = i(body, "page", 1);
        Matcher pm = Pattern.compile("(?i)\\b(?:page|pg\\.?)\\s*(\\d+)").matcher(question);
        if (!assistant && pm.find()) page = Integer.parseInt(pm.group(1));
        int pages = i(m.meta, "page_count", 0);
        String text = page >= 1 && page <= m.pages.size() ? m.pages.get(page - 1) : "";
        Chat c = thread(u, s(body, assistant ? "conversationId" : "threadId"), s(m.meta, "title"));
        say(c, "user", question);
        String answer = Ai.document(question, s(m.meta, "title"), page, pages, text);
        say(c, "assistant", answer);
        return assistant ? obj("conversationId", c.id, "answer", answer) : obj("threadId", c.id, "answer", answer);
    }

    private JsonObject generate(String u, JsonObject body) {
        String raw = s(body, "mode", "flashcards");
        String mode = raw.equals("mcq") || raw.equals("quiz") || raw.equals("objective") ? "objective" : raw.equals("theory") ? "theory" : "flashcards";
        int count = Math.max(1, Math.min(server.paid(u) ? 50 : 5, i(body, "count", 5)));
        String topic = s(body, "topic").trim();
        StringBuilder context = new StringBuilder();
        Mat src = s(body, "sourceMaterialId").isBlank() ? null : source(s(body, "sourceMaterialId"), u);
        if (src != null) context.append(s(src.meta, "title")).append("\n").append(String.join(" ", src.pages));
        Chat prior = d.chats.get(s(body, "threadId"));
        if (b(body, "useConversation") && prior != null && prior.owner.equals(u))
            for (JsonObject m : prior.messages) if (s(m, "role").equals("user")) context.append(context.length() == 0 ? "" : "\n").append(s(m, "content"));
        if (topic.isEmpty() && context.length() == 0) throw fail(422, "Add a topic, attach a source or use this conversation.");
        String shown = !topic.isEmpty() ? topic : src != null ? s(src.meta, "title") : "This conversation";
        String content = GSON.toJson(obj("nativeStudySet", obj("mode", mode, "topic", shown, "items", Ai.items(mode, topic, count, context.toString()))));
        Chat c = thread(u, s(body, "threadId"), shown);
        say(c, "user", "Make " + count + " " + (mode.equals("objective") ? "MCQs" : mode.equals("theory") ? "theory questions" : "flashcards") + " about " + shown);
        say(c, "assistant", content);
        return obj("threadId", c.id, "content", content);
    }

    // ---- account ----

    private JsonObject membership(String u) {
        boolean paid = server.paid(u);
        long end = System.currentTimeMillis() + 30 * DAY;
        return obj("paid", paid, "hasAccess", paid, "plan", paid ? "monthly" : null, "endsAt", paid ? iso(end) : null, "daysRemaining", paid ? 30 : 0);
    }

    private JsonObject heartbeat(String u, boolean active) {
        JsonObject hb = d.heartbeats.computeIfAbsent(u, k -> obj("day", "", "seconds", 0, "last", 0L, "round", 0));
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        if (!today.equals(s(hb, "day"))) { hb.addProperty("day", today); hb.addProperty("seconds", 0); }
        long now = System.currentTimeMillis(), last = hb.get("last").getAsLong();
        int credit = !active ? 0 : last == 0 ? 30 : (int) Math.min(30, Math.max(0, (now - last) / 1000));
        int seconds = i(hb, "seconds", 0) + credit, round = i(hb, "round", 0) + credit, awarded = 0;
        while (round >= 1800) { round -= 1800; awarded += 5; }
        hb.addProperty("last", now); hb.addProperty("seconds", seconds); hb.addProperty("round", round);
        d.addPoints(u, awarded);
        return obj("activeSeconds", round, "dailyMinutes", seconds / 60, "pointsAwarded", awarded,
                "points", i(d.student(u), "points", 0), "nextRoundSeconds", 1800 - round);
    }

    private JsonObject savePreferences(String u, JsonObject in) {
        JsonObject p = d.preferences(u);
        int goal = i(in, "studyGoalMinutes", i(p, "studyGoalMinutes", 60)), idle = i(in, "idleTimeoutMinutes", i(p, "idleTimeoutMinutes", 60));
        if (goal < 5 || goal > 720) throw fail(422, "Set a daily goal between 5 and 720 minutes.");
        if (idle < 1 || idle > 240) throw fail(422, "Set an idle timeout between 1 and 240 minutes.");
        p.addProperty("studyGoalMinutes", goal);
        p.addProperty("idleTimeoutMinutes", idle);
        for (String k : List.of("studyReminders", "rewardAlerts", "soundEnabled")) if (in.has(k)) p.addProperty(k, b(in, k));
        if (in.get("bank") instanceof JsonObject bank) {
            String number = s(bank, "accountNumber").trim();
            if (!number.isEmpty() && !number.matches("\\d{6,20}")) throw fail(422, "Enter the account number as digits only.");
            p.add("bank", obj("name", s(bank, "name").trim(), "accountNumber", number, "accountName", s(bank, "accountName").trim()));
        }
        return obj("ok", true, "preferences", p);
    }

    private JsonObject promo(String u, JsonObject body) {
        String code = s(body, "code").trim().toUpperCase(Locale.ROOT), key = u + ":promo:" + s(body, "requestId");
        if (!s(body, "requestId").isBlank() && d.requests.containsKey(key)) return d.requests.get(key);
        JsonObject promo = null;
        for (JsonElement e : d.seed.getAsJsonArray("promoCodes")) if (s(e.getAsJsonObject(), "code").equals(code)) promo = e.getAsJsonObject();
        if (promo == null) throw fail(404, "That code is not valid.");
        if (s(promo, "effect").equals("plus_days")) throw fail(403, "This code would add SyllaPlus days, which this test environment does not grant.");
        if (!d.promoUsed.add(u + ":" + code)) throw fail(409, "You have already used this code.");
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        LocalDate until = s(promo, "effect").equals("ai_tokens") ? today.plusDays(1) : today.withDayOfMonth(1).plusMonths(1);
        JsonObject out = obj("effect", s(promo, "effect"), "value", i(promo, "value", 0), "expires_at", until.atStartOfDay().toInstant(ZoneOffset.UTC).toString(), "code", code);
        d.requests.put(key, out);
        return out;
    }

    private JsonObject profile(String u, JsonObject body) {
        JsonObject st = d.student(u);
        String username = s(body, "username", s(st, "username")).trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        String full = s(body, "full_name", s(st, "full_name")).trim();
        if (!username.matches("[a-z0-9_]{3,30}")) throw fail(422, "Usernames use 3 to 30 letters, digits or underscores.");
        JsonObject taken = d.byUsername(username);
        if (taken != null && taken != st) throw fail(409, "That username is taken.");
        if (full.isEmpty() || full.length() > 80) throw fail(422, "Enter your full name (up to 80 characters).");
        st.addProperty("username", username);
        st.addProperty("full_name", full);
        for (String k : List.of("course", "institution", "level")) if (body.has(k)) st.addProperty(k, s(body, k).trim());
        return obj("ok", true, "student", st);
    }

    private JsonObject gift(String u, JsonObject body) {
        int days = i(body, "days", 0);
        String key = u + ":gift:" + s(body, "requestId");
        if (!s(body, "requestId").isBlank() && d.requests.containsKey(key)) return d.requests.get(key);
        JsonObject option = null;
        for (JsonElement e : d.seed.getAsJsonObject("giftCashout").getAsJsonArray("membershipGifts")) if (i(e.getAsJsonObject(), "days", -1) == days) option = e.getAsJsonObject();
        if (option == null) throw fail(422, "Choose one of the listed SyllaPlus gifts.");
        int cost = i(option, "points", 0);
        if (i(d.student(u), "points", 0) < cost) throw fail(409, "You need " + cost + " SyllaPoints for this gift.");
        d.addPoints(u, -cost);
        String code = "SYLLAGIFT-" + uuid().replace("-", "").substring(0, 8).toUpperCase(Locale.ROOT);
        String expires = iso(System.currentTimeMillis() + 90 * DAY);
        d.gifts.put(code, obj("code", code, "days", days, "owner", u, "expires_at", expires));
        d.notify(u, "Your SyllaPlus gift code", "Code " + code + " is worth " + days + " days of SyllaPlus. It expires on " + expires.substring(0, 10) + ".");
        JsonObject out = obj("gift", obj("code", code, "days", days, "expires_at", expires), "points", i(d.student(u), "points", 0));
        d.requests.put(key, out);
        return out;
    }

    private JsonObject cashout(String u, JsonObject body) {
        String brand = s(body, "brand").toLowerCase(Locale.ROOT), email = s(body, "email").trim();
        int amount = i(body, "amountUsd", i(body, "amount", 0));
        if (!List.of("amazon", "apple", "visa", "steam").contains(brand)) throw fail(422, "Choose Amazon, Apple, Visa or Steam.");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) throw fail(422, "Enter the email the gift card should go to.");
        JsonObject option = null;
        for (JsonElement e : d.seed.getAsJsonObject("giftCashout").getAsJsonArray("options")) if (i(e.getAsJsonObject(), "amountUsd", -1) == amount) option = e.getAsJsonObject();
        if (option == null) throw fail(422, "Choose one of the listed amounts.");
        int cost = i(option, "points", 0);
        if (i(d.student(u), "points", 0) < cost) throw fail(409, "You need " + cost + " SyllaPoints for this gift card.");
        d.addPoints(u, -cost);
        JsonObject req = obj("id", uuid(), "user", u, "brand", brand, "amountUsd", amount, "points", cost, "email", email, "status", "pending", "created_at", iso(System.currentTimeMillis()));
        d.cashouts.add(req);
        d.notify(u, "Gift card request received", "An administrator will review your $" + amount + " " + brand + " gift card request for " + email + ".");
        return obj("request", req, "points", i(d.student(u), "points", 0));
    }

    // ---- peers, direct conversations, groups ----

    private static JsonObject pub(JsonObject s) {
        return obj("id", s(s, "id"), "username", s(s, "username"), "full_name", s(s, "full_name"), "course", s(s, "course"), "institution", s(s, "institution"), "level", s(s, "level"));
    }

    private static String requestState(Direct c, String u) {
        return c.accepted ? "accepted" : c.messages.isEmpty() ? "new" : c.initiator.equals(u) ? "outgoing" : "incoming";
    }

    private JsonObject convJson(Direct c, String u) {
        JsonObject last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        long unread = c.messages.stream().filter(m -> !s(m, "sender_id").equals(u) && !b(m, "is_read")).count();
        return obj("id", c.id, "peer", pub(d.student(c.other(u))), "last_message", last == null ? "" : s(last, "content"),
                "last_message_at", last == null ? null : s(last, "created_at"), "unread", unread, "requestState", requestState(c, u));
    }

    /** The direct conversation between u and peer; a new one when there is none and create is set (else null). */
    private Direct direct(String u, JsonObject peer, boolean create) {
        if (peer == null) throw fail(404, "No other student has that username.");
        String p = s(peer, "id");
        if (p.equals(u)) throw fail(422, "You can't start a chat with yourself.");
        for (Direct c : d.directs.values()) if ((c.a.equals(u) && c.b.equals(p)) || (c.a.equals(p) && c.b.equals(u))) return c;
        if (!create) return null;
        Direct c = new Direct();
        c.id = uuid(); c.a = u; c.b = p; c.initiator = u;
        d.directs.put(c.id, c);
        return c;
    }

    private Direct myDirect(String id, String u) {
        Direct c = d.directs.get(id);
        if (c == null) throw fail(404, "This conversation no longer exists.");
        if (!c.a.equals(u) && !c.b.equals(u)) throw fail(403, "You are not part of this conversation.");
        return c;
    }

    private JsonObject message(JsonObject m, boolean group, String viewer) {
        JsonObject o = m.deepCopy();
        String author = s(m, group ? "user_id" : "sender_id");
        o.addProperty(group ? "user_name" : "sender_name", d.name(author));
        if (!group && author.equals(viewer)) o.addProperty("receipt", b(m, "is_read") ? "read" : "delivered");
        Mat mat = d.materials.get(s(m, "material_id"));
        if (mat != null) o.addProperty("material_title", s(mat.meta, "title"));
        return o;
    }

    private JsonObject messages(String target, String u) {
        Group g = d.groups.get(target);
        if (g != null) {
            if (!g.members.contains(u)) throw fail(403, "Join this study group to read and take part in the conversation.");
            return obj("group", groupJson(g, u), "messages", g.messages.stream().map(m -> message(m, true, u)).toList());
        }
        Direct c = myDirect(target, u);
        return obj("conversation", convJson(c, u), "requestState", requestState(c, u), "messages", c.messages.stream().map(m -> message(m, false, u)).toList());
    }

    private JsonObject send(String u, JsonObject body) {
        String target = s(body, "conversationId", s(body, "groupId", s(body, "target", s(body, "conversation"))));
        String content = s(body, "content", s(body, "message", s(body, "text"))).trim(), material = s(body, "materialId", s(body, "material_id"));
        if (content.isEmpty() && material.isEmpty()) throw fail(422, "Write a message first.");
        if (content.length() > 6000) throw fail(422, "Keep messages under 6,000 characters.");
        if (!material.isEmpty()) mat(material);
        JsonObject m = obj("id", uuid(), "content", content, "created_at", iso(System.currentTimeMillis()));
        if (!material.isEmpty()) m.addProperty("material_id", material);
        Group g = d.groups.get(target);
        if (g != null) {
            if (!g.members.contains(u)) throw fail(403, "Join this study group to read and take part in the conversation.");
            m.addProperty("user_id", u);
            g.messages.add(m);
            return obj("message", message(m, true, u));
        }
        Direct c = myDirect(target, u);
        if (!c.accepted && !c.initiator.equals(u)) c.accepted = true;
        m.addProperty("sender_id", u);
        m.addProperty("is_read", false);
        c.messages.add(m);
        return obj("message", message(m, false, u), "requestState", requestState(c, u));
    }

    private JsonObject groupJson(Group g, String u) {
        return obj("id", g.id, "name", g.name, "description", g.description, "member_count", g.members.size(),
                "is_member", u != null && g.members.contains(u), "created_by", g.createdBy, "created_at", iso(g.created));
    }

    private JsonObject joinGroup(String id, String u) {
        Group g = d.groups.get(id);
        if (g == null) throw fail(404, "This study group no longer exists.");
        g.members.add(u);
        return groupJson(g, u);
    }

    private JsonObject createGroup(String u, JsonObject body) {
        String name = s(body, "name").trim(), description = s(body, "description").trim();
        if (name.isEmpty() || name.length() > 80) throw fail(422, "Give the group a name of up to 80 characters.");
        if (description.length() > 300) throw fail(422, "Keep the description under 300 characters.");
        for (Group g : d.groups.values()) if (g.name.equalsIgnoreCase(name)) throw fail(409, "A study group with that name already exists.");
        Group g = new Group();
        g.id = uuid(); g.name = name; g.description = description; g.createdBy = u; g.created = System.currentTimeMillis();
        g.members.add(u);
        d.groups.put(g.id, g);
        return obj("group", groupJson(g, u));
    }

    // ---- /api/billing ----

    Res billing(Req r) {
        JsonObject cfg = d.seed.getAsJsonObject("billing");
        String country = (r.method.equals("POST") ? s(r.json(), "country") : r.q("country")).toUpperCase(Locale.ROOT);
        if (!country.matches("[A-Z]{2}")) country = s(cfg, "defaultCountry");
        if (r.method.equals("GET") && r.q("resource").equals("catalog")) return ok(catalog(cfg, country));
        String u = need(r);
        boolean paid = server.paid(u);
        if (r.method.equals("GET")) {
            String end = iso(System.currentTimeMillis() + 30 * DAY);
            JsonObject out = obj("membership", obj("hasAccess", paid, "paid", paid, "endsAt", paid ? end : null, "daysRemaining", paid ? 30 : 0),
                    "subscription", paid ? obj("hasAccess", true, "periodEnd", end, "cancelAt", null, "providerId", "sub_stub_" + u.substring(0, 8)) : null,
                    "firstRenewalBonusDays", i(cfg, "firstRenewalBonusDays", 7), "country", country);
            JsonObject chk = d.checkouts.get(r.q("checkout"));
            if (chk != null && s(chk, "user").equals(u)) out.add("checkout", chk);
            return ok(out);
        }
        JsonObject body = r.json();
        String action = s(body, "action");
        switch (action) {
            case "subscribe", "extend", "checkout" -> {
                JsonObject cat = catalog(cfg, country), plan = null;
                for (JsonElement e : cat.getAsJsonArray("plans")) if (s(e.getAsJsonObject(), "plan").equals(s(body, "plan", "monthly"))) plan = e.getAsJsonObject();
                if (plan == null) throw fail(422, "Choose one of the listed plans.");
                if (!b(plan, "ready")) throw fail(409, "Checkout for this plan is being prepared. Choose another plan.");
                boolean bank = b(body, "bankTransfer") || s(body, "method").equals("bank_transfer");
                if (bank && !b(cat, "bankTransfer")) throw fail(422, "Bank transfer is not available in this region.");
                String key = u + ":checkout:" + s(body, "requestId", s(body, "id"));
                if (d.checkouts.containsKey(key)) return ok(d.checkouts.get(key));
                String id = "chk_" + uuid().replace("-", "");
                JsonObject chk = obj("id", id, "checkoutId", id, "user", u, "plan", s(plan, "plan"), "amount", plan.get("amount"), "currency", plan.get("currency"),
                        "method", bank ? "bank_transfer" : "card", "status", "pending", "url", "https://checkout.sandbox.example/pay/" + id);
                d.checkouts.put(id, chk);
                if (!key.endsWith(":")) d.checkouts.put(key, chk);
                return ok(chk);
            }
            case "redeem", "redeem-gift" -> {
                String code = s(body, "code").trim().toUpperCase(Locale.ROOT);
                if (code.isEmpty()) throw fail(422, "Enter a gift code.");
                if (d.gifts.containsKey(code)) throw fail(403, "Gift codes can't add SyllaPlus in this test environment. Your membership is unchanged.");
                throw fail(404, "That gift code is not valid.");
            }
            case "portal", "manage" -> {
                if (!paid) throw fail(409, "You have no subscription to manage.");
                return ok(obj("url", "https://billing.sandbox.example/portal/" + u));
            }
            case "cancel" -> {
                if (!paid) throw fail(409, "There is no renewal to cancel.");
                return ok(obj("ok", true, "cancelAt", iso(System.currentTimeMillis() + 30 * DAY), "message", "Renewal canceled. Access continues until the period end."));
            }
            default -> throw fail(400, "Unknown billing action: " + action);
        }
    }

    private JsonObject catalog(JsonObject cfg, String country) {
        JsonObject local = cfg.getAsJsonObject("countries").getAsJsonObject(country);
        String currency = local != null && local.has("currency") ? s(local, "currency") : "USD";
        double rate = local == null ? 1 : local.get("rate").getAsDouble();
        boolean bank = local != null && b(local, "bankTransfer");
        List<JsonObject> plans = new ArrayList<>();
        JsonObject transfer = new JsonObject();
        for (JsonElement e : cfg.getAsJsonArray("plans")) {
            JsonObject p = e.getAsJsonObject();
            long usd = i(p, "amountUsd", 0), converted = Math.round(usd * rate);
            JsonObject plan = obj("plan", s(p, "plan"), "amount", currency.equals("USD") ? usd : converted, "currency", currency, "ready", b(p, "ready"),
                    "approximateAmount", null, "approximateCurrency", null);
            if (local != null && local.has("approximateCurrency")) { plan.addProperty("approximateAmount", converted); plan.addProperty("approximateCurrency", s(local, "approximateCurrency")); }
            plans.add(plan);
            if (bank) transfer.addProperty(s(p, "plan"), converted);
        }
        return obj("country", country, "environment", s(cfg, "environment"), "bankTransfer", bank, "transferPrices", transfer, "plans", plans);
    }

    // ---- media, uploads, material files ----

    Res media(Req r) {
        String u = need(r);
        if (r.method.equals("GET")) {
            Media m = d.media.get(r.q("id"));
            if (m == null) throw fail(404, "This attachment no longer exists.");
            Set<String> members = m.target == null ? null : d.members(m.target);
            if (!m.owner.equals(u) && (members == null || !members.contains(u))) throw fail(403, "You cannot open this attachment.");
            return bytes(m.mime, m.bytes, Map.of("Content-Disposition", "inline; filename=\"" + m.name.replace("\"", "") + "\""));
        }
        Map<String, Part> form = multipart(r.contentType(), r.body);
        Part file = form.get("file");
        if (file == null || file.data().length == 0) throw fail(422, "Choose a file to attach.");
        if (file.data().length > 3 * 1024 * 1024) throw fail(413, "Choose a chat file smaller than 3 MB.");
        String target = form.containsKey("target") ? form.get("target").text().trim() : "";
        if (!target.isEmpty()) {
            Set<String> members = d.members(target);
            if (members == null) throw fail(404, "This conversation no longer exists.");
            if (!members.contains(u)) throw fail(403, "You are not part of this conversation.");
        }
        Media m = new Media();
        m.id = uuid(); m.owner = u; m.target = target.isEmpty() ? null : target; m.bytes = file.data();
        m.mime = file.type().isBlank() ? "application/octet-stream" : file.type();
        m.name = file.filename() == null ? "attachment" : file.filename();
        m.purpose = form.containsKey("purpose") ? form.get("purpose").text().trim() : "study";
        m.duration = form.containsKey("duration") ? i(obj("v", form.get("duration").text()), "v", 0) : 0;
        d.media.put(m.id, m);
        String kind = m.mime.startsWith("audio/") ? "audio" : m.mime.startsWith("image/") ? "image" : "file";
        JsonObject out = obj("id", m.id, "name", m.name, "mime", m.mime, "size", m.bytes.length, "kind", kind, "duration", m.duration, "purpose", m.purpose, "target", m.target);
        if (m.purpose.equals("transcribe"))
            out.addProperty("transcript", "Voice note “" + m.name + "”, " + m.bytes.length + " bytes" + (m.duration > 0 ? ", about " + m.duration + " seconds" : "") + " (local stand-in: no speech recognition).");
        return ok(out);
    }

    Res upload(Req r) {
        String u = need(r);
        if (!r.method.equals("POST")) throw fail(405, "Use POST.");
        Map<String, Part> form = multipart(r.contentType(), r.body);
        String title = form.containsKey("title") ? form.get("title").text().trim() : "";
        if (title.isEmpty()) throw fail(422, "Add a title for your material.");
        Part file = form.get("file");
        if (file == null) throw fail(422, "Choose a PDF to upload.");
        if (file.data().length > 20 * 1024 * 1024) throw fail(413, "Choose a PDF smaller than 20 MB.");
        boolean pdf = new String(file.data(), 0, Math.min(5, file.data().length), StandardCharsets.ISO_8859_1).startsWith("%PDF");
        int pages = pdf ? Data.pageCount(file.data()) : 0;
        String id = uuid();
        String notes = !pdf ? "The file does not start with a PDF header (%PDF), so it is not a PDF."
                : pages == 0 ? "The PDF header is there but no pages were found." : "PDF header found; " + pages + " page" + (pages == 1 ? "" : "s") + " detected.";
        JsonObject out = obj("id", id, "auditResult", obj("status", pdf && pages > 0 ? "verified" : "rejected", "notes", notes));
        if (pdf && pages > 0) {
            JsonObject meta = obj("id", id, "title", title, "course_code", field(form, "courseCode"), "course", field(form, "course"),
                    "institution", field(form, "institution"), "material_type", field(form, "materialType"), "uploader", u);
            out.add("material", d.addMaterial(meta, file.data(), System.currentTimeMillis()).meta);
        }
        return ok(out);
    }

    private static String field(Map<String, Part> form, String name) { return form.containsKey(name) ? form.get(name).text().trim() : ""; }

    Res material(Req r) {
        Mat m = mat(r.q("id", "material"));
        String name = s(m.meta, "title").replaceAll("[^A-Za-z0-9 ._-]", "") + ".pdf";
        if (!r.q("download").isBlank()) {
            JsonObject dl = d.downloads.get(r.q("download"));
            if (dl == null || !s(dl, "material").equals(s(m.meta, "id"))) throw fail(403, "This download link is not valid.");
            return bytes("application/pdf", m.bytes, Map.of("Content-Disposition", "attachment; filename=\"" + name + "\""));
        }
        return bytes("application/pdf", m.bytes, Map.of("Content-Disposition", "inline; filename=\"" + name + "\""));
    }

    // ---- /api/notifications, /student/*, /share/* ----

    Res other(Req r) {
        String p = r.path, u = r.user;
        if (p.equals("/api/notifications") && r.method.equals("GET")) {
            Set<String> seen = new HashSet<>();
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject n : d.notifications) {
                JsonElement to = n.get("user");
                if (to != null && !to.isJsonNull() && !to.getAsString().equals(u)) continue;
                boolean read = d.readBy.getOrDefault(s(n, "id"), seen).contains(u == null ? "" : u);
                out.add(0, obj("id", s(n, "id"), "title", s(n, "title"), "body", s(n, "body"), "created_at", s(n, "created_at"), "is_read", read, "read", read));
            }
            out.sort(Comparator.comparing((JsonObject n) -> s(n, "created_at")).reversed());
            return ok(arr(out));
        }
        Matcher read = Pattern.compile("/api/notifications/([^/]+)/read").matcher(p);
        if (read.matches() && (r.method.equals("PUT") || r.method.equals("POST"))) {
            String id = read.group(1);
            if (d.notifications.stream().noneMatch(n -> s(n, "id").equals(id))) throw fail(404, "This notification no longer exists.");
            d.readBy.computeIfAbsent(id, k -> new HashSet<>()).add(u == null ? "" : u);
            return ok(obj("id", id, "is_read", true, "read", true));
        }
        if (p.equals("/student/groups")) {
            List<Group> all = new ArrayList<>(d.groups.values());
            all.sort(Comparator.comparing((Group g) -> !(u != null && g.members.contains(u))).thenComparing(g -> -g.members.size()));
            return ok(obj("groups", all.stream().map(g -> groupJson(g, u)).toList()));
        }
        if (p.equals("/student/peers")) {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : d.students.values()) if (!s(s, "id").equals(u)) {
                JsonObject o = pub(s);
                o.addProperty("name", s(s, "full_name"));
                if (!s(s, "bio").isBlank()) o.addProperty("bio", s(s, "bio"));
                if (s.has("rating") && !s.get("rating").isJsonNull()) o.add("rating", s.get("rating"));
                out.add(o);
            }
            return ok(obj("peers", out));
        }
        if (p.equals("/student/groups/join") && r.method.equals("POST")) {
            String id = s(r.json(), "groupId", s(r.json(), "id"));
            need(r);
            if (id.isEmpty()) id = d.groups.values().stream().filter(g -> !g.members.contains(u)).map(g -> g.id).findFirst()
                    .orElse(d.groups.isEmpty() ? "" : d.groups.keySet().iterator().next());
            if (id.isEmpty()) throw fail(404, "No study group is open to join.");
            return ok(joinGroup(id, u));
        }
        if (p.startsWith("/share/") && d.shares.containsKey(p.substring(7))) {
            String text = s(d.shares.get(p.substring(7)), "content").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            String html = "<!doctype html><meta charset=utf-8><title>Shared answer (local stand-in)</title><pre style=\"white-space:pre-wrap\">" + text + "</pre>";
            return bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), Map.of());
        }
        throw fail(404, "Not found: " + p);
    }
}
