// Local stand-in for the Fenveto backend's study battles (not the real one).
// lobby -> active (two fighters joined) -> grading (all answers in) -> completed (battle-grade).
// MCQ battles run synchronized timed rounds (battle-round, "sync" in the detail); theory battles
// take all answers at once (battle-submit, which MCQ battles also accept).
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import fenveto.stubs.Data.Battle;
import java.util.*;

final class Battles {
    static final long WAIT_MS = 3_000, MCQ_MS = 20_000, THEORY_MS = 90_000, REVIEW_MS = 4_000;
    private final Data d;

    Battles(Data d) { this.d = d; }

    Set<String> members(String target, String user) {
        Set<String> m = d.members(target);
        if (m == null) throw fail(404, "This conversation no longer exists.");
        if (!m.contains(user)) throw fail(403, "Only members of this conversation can see its battles.");
        return m;
    }

    Battle battle(String id, String user) {
        Battle b = d.battles.get(id);
        if (b == null) throw fail(404, "This battle is unavailable.");
        members(b.target, user);
        advance(b, System.currentTimeMillis());
        return b;
    }

    JsonObject list(String target, String user) {
        members(target, user);
        List<JsonObject> out = new ArrayList<>();
        for (Battle b : d.battles.values()) if (b.target.equals(target)) {
            advance(b, System.currentTimeMillis());
            out.add(0, obj("id", b.id, "title", b.title, "question_count", b.questions.size(), "status", b.status, "mode", b.mode, "created_at", iso(b.created)));
        }
        return obj("battles", out);
    }

    JsonObject membersOf(String target, String user) {
        List<JsonObject> out = new ArrayList<>();
        for (String id : members(target, user)) out.add(obj("id", id, "full_name", d.name(id), "username", s(d.student(id), "username")));
        return obj("members", out);
    }

    JsonObject detail(String id, String user) {
        Battle b = battle(id, user);
        List<JsonObject> parts = new ArrayList<>();
        b.parts.forEach((u, p) -> {
            JsonObject o = p.deepCopy();
            o.addProperty("user_id", u);
            o.addProperty("user_name", d.name(u));
            parts.add(o);
        });
        JsonObject out = obj("battle", obj("id", b.id, "title", b.title, "mode", b.mode, "status", b.status, "host_id", b.host,
                "stake_amount", b.stake, "pot", b.pot, "created_at", iso(b.created), "target", b.target,
                "question_count", b.questions.size(), "questions_json", b.questions.toString()), "participants", parts);
        if (b.synced() && b.roundState != null && !b.status.equals("completed")) out.add("sync", sync(b));
        return out;
    }

    private JsonObject sync(Battle b) {
        List<JsonObject> totals = new ArrayList<>(), results = new ArrayList<>();
        for (String u : fighters(b, "joined", "submitted")) totals.add(obj("userId", u, "score", total(b, u), "pending", 0));
        b.rounds.forEach((index, answers) -> {
            if (index < b.roundIndex || !b.roundState.equals("playing")) {
                JsonObject q = b.questions.get(index).getAsJsonObject();
                List<JsonObject> players = new ArrayList<>();
                answers.forEach((u, a) -> players.add(obj("userId", u, "score", a.get("score"), "feedback", s(a, "feedback"))));
                results.add(obj("index", index, "players", players,
                        "correctOptionIndex", q.has("correctOptionIndex") ? q.get("correctOptionIndex") : null, "explanation", s(q, "explanation")));
            }
        });
        Map<String, JsonObject> current = b.rounds.getOrDefault(b.roundIndex, Map.of());
        return obj("serverNow", System.currentTimeMillis(),
                "round", obj("index", b.roundIndex, "state", b.roundState, "startsAt", b.startsAt, "closesAt", b.closesAt, "revealUntil", b.revealUntil),
                "totals", totals, "answeredBy", b.roundState.equals("playing") ? new ArrayList<>(current.keySet()) : List.of(), "results", results);
    }

    private List<String> fighters(Battle b, String... statuses) {
        List<String> out = new ArrayList<>();
        b.parts.forEach((u, p) -> { if (s(p, "role").equals("fighter") && Arrays.asList(statuses).contains(s(p, "status"))) out.add(u); });
        return out;
    }

    private double total(Battle b, String user) {
        double sum = 0;
        for (Map<String, JsonObject> r : b.rounds.values()) if (r.containsKey(user)) sum += r.get(user).get("score").getAsDouble();
        return sum;
    }

    /** Moves the round clock forward to `now`, closing and scoring rounds as it goes. */
    void advance(Battle b, long now) {
        if (!b.synced() || !b.status.equals("active") || b.roundState == null) return;
        while (true) {
            switch (b.roundState) {
                case "waiting" -> {
                    if (now < b.startsAt) return;
                    b.roundState = "playing";
                    b.closesAt = b.startsAt + roundMs(b);
                }
                case "playing" -> {
                    Map<String, JsonObject> answers = b.rounds.computeIfAbsent(b.roundIndex, k -> new LinkedHashMap<>());
                    List<String> active = fighters(b, "joined");
                    boolean all = !active.isEmpty() && answers.keySet().containsAll(active);
                    if (!all && now < b.closesAt) return;
                    for (String u : active) answers.putIfAbsent(u, obj("score", 0.0, "feedback", "No answer before the clock ran out."));
                    b.roundState = "review";
                    b.revealUntil = (all ? Math.min(now, b.closesAt) : b.closesAt) + REVIEW_MS;
                }
                case "review" -> {
                    if (now < b.revealUntil) return;
                    if (b.roundIndex + 1 < b.questions.size()) {
                        b.roundIndex++;
                        b.roundState = "playing";
                        b.startsAt = b.revealUntil;
                        b.closesAt = b.startsAt + roundMs(b);
                        b.revealUntil = null;
                    } else {
                        b.roundState = "finished";
                        for (String u : fighters(b, "joined")) b.parts.get(u).addProperty("status", "submitted");
                        b.status = "grading";
                        return;
                    }
                }
                default -> { return; }
            }
        }
    }

    private long roundMs(Battle b) { return b.mode.equals("mcq") ? MCQ_MS : THEORY_MS; }

    JsonObject create(String user, JsonObject body, Map<String, Data.Mat> materials) {
        String target = s(body, "target"), title = s(body, "title").trim(), mode = s(body, "mode", "mcq");
        Set<String> members = members(target, user);
        if (title.length() < 3) throw fail(422, "Give the battle a topic of at least 3 characters.");
        if (!mode.equals("mcq") && !mode.equals("theory")) throw fail(422, "Choose a choice (mcq) or solutions (theory) battle.");
        int count = Math.max(1, Math.min(50, i(body, "count", 5))), stake = i(body, "stake", 0);
        if (stake < 0 || stake > 10_000) throw fail(422, "The stake must be between 0 and 10,000 SyllaPoints.");
        List<String> fighters = new ArrayList<>();
        if (body.get("fighterIds") instanceof JsonArray a) for (JsonElement e : a) if (!e.getAsString().equals(user)) fighters.add(e.getAsString());
        if (fighters.isEmpty()) throw fail(422, "Choose at least one person to challenge.");
        for (String f : fighters) if (!members.contains(f)) throw fail(422, "Everyone you challenge must be in this conversation.");
        spend(user, stake);
        Data.Mat source = materials.get(s(body, "sourceMaterialId"));
        String context = source == null ? "" : s(source.meta, "title") + "\n" + String.join(" ", source.pages);
        Battle b = new Battle();
        b.id = uuid(); b.target = target; b.title = title; b.mode = mode; b.host = user; b.stake = stake; b.pot = stake;
        b.created = System.currentTimeMillis();
        b.questions = Ai.items(mode.equals("mcq") ? "objective" : "theory", title, count, context);
        b.parts.put(user, obj("role", "fighter", "status", "joined", "score", null));
        for (String f : fighters) {
            b.parts.put(f, obj("role", "fighter", "status", "invited", "score", null));
            d.notify(f, "Battle invitation", d.name(user) + " challenged you: " + title + (stake > 0 ? " (" + stake + " points to join)" : "") + ".");
        }
        d.battles.put(b.id, b);
        post(b, user, "[STUDY_BATTLE:" + b.id + "] " + d.name(user) + " started a study battle: " + title);
        return obj("id", b.id, "status", b.status);
    }

    private void spend(String user, int points) {
        if (points <= 0) return;
        if (i(d.student(user), "points", 0) < points) throw fail(409, "You need " + points + " SyllaPoints for this stake.");
        d.addPoints(user, -points);
    }

    private void post(Battle b, String user, String content) {
        JsonObject m = obj("id", uuid(), "content", content, "created_at", iso(System.currentTimeMillis()));
        Data.Direct dc = d.directs.get(b.target);
        if (dc != null) { m.addProperty("sender_id", user); m.addProperty("is_read", false); dc.messages.add(m); }
        else if (d.groups.containsKey(b.target)) { m.addProperty("user_id", user); d.groups.get(b.target).messages.add(m); }
    }

    JsonObject join(String user, JsonObject body) {
        Battle b = battle(s(body, "battleId"), user);
        JsonObject p = b.parts.get(user);
        if (p == null || !s(p, "status").equals("invited")) throw fail(409, "You are not invited to this battle, or you already joined.");
        if (!b.status.equals("lobby") && !b.status.equals("active")) throw fail(409, "This battle is no longer open.");
        spend(user, b.stake);
        b.pot += b.stake;
        p.addProperty("status", "joined");
        if (b.status.equals("lobby") && fighters(b, "joined").size() >= 2) {
            b.status = "active";
            if (b.synced()) { b.roundIndex = 0; b.roundState = "waiting"; b.startsAt = System.currentTimeMillis() + WAIT_MS; }
        }
        return obj("ok", true, "status", b.status);
    }

    JsonObject round(String user, JsonObject body, Map<String, Data.Media> media) {
        Battle b = battle(s(body, "battleId"), user);
        JsonObject p = b.parts.get(user);
        if (p == null || !s(p, "status").equals("joined")) throw fail(403, "Only fighters who joined can answer.");
        int index = i(body, "index", -1);
        if (!b.status.equals("active") || !"playing".equals(b.roundState) || index != b.roundIndex) throw fail(409, "This round has closed.");
        Map<String, JsonObject> answers = b.rounds.computeIfAbsent(index, k -> new LinkedHashMap<>());
        if (answers.containsKey(user)) throw fail(409, "Your answer for this round is already locked.");
        answers.put(user, mark(b, index, body.get("answer"), media));
        advance(b, System.currentTimeMillis());
        return obj("ok", true, "result", answers.get(user));
    }

    /** Scores one answer: an option index (MCQ, 10 points if right) or {text, imageAttachmentId} (theory, word overlap). */
    private JsonObject mark(Battle b, int index, JsonElement answer, Map<String, Data.Media> media) {
        JsonObject q = b.questions.get(index).getAsJsonObject();
        if (q.has("options") && q.has("correctOptionIndex")) {
            int chosen = -1;
            try { chosen = answer.isJsonObject() ? i(answer.getAsJsonObject(), "index", i(answer.getAsJsonObject(), "option", -1)) : answer.getAsInt(); }
            catch (RuntimeException ignored) { }
            int right = i(q, "correctOptionIndex", 0);
            return obj("score", chosen == right ? 10.0 : 0.0, "chosen", chosen, "feedback", chosen == right ? "Correct."
                    : "Not this time: the answer was " + (char) ('A' + right) + ", " + q.getAsJsonArray("options").get(right).getAsString() + ".");
        }
        String text = answer == null || answer.isJsonNull() ? "" : answer.isJsonObject() ? s(answer.getAsJsonObject(), "text") : answer.getAsString();
        Data.Media photo = answer != null && answer.isJsonObject() ? media.get(s(answer.getAsJsonObject(), "imageAttachmentId")) : null;
        JsonObject g = Ai.grade(s(q, "question"), s(q, "modelAnswer"), text, i(q, "marks", 10), photo == null ? 0 : photo.bytes.length);
        return obj("score", g.get("score").getAsDouble(), "feedback", s(g, "feedback"));
    }

    /** Accepts `answers` {index: int|text|{text}} or `answersJson` (the same object as a string). */
    JsonObject submit(String user, JsonObject body, Map<String, Data.Media> media) {
        Battle b = battle(s(body, "battleId"), user);
        JsonObject p = b.parts.get(user);
        if (p == null || !s(p, "status").equals("joined")) throw fail(409, "Only fighters who joined and have not submitted can submit.");
        if (!b.status.equals("active")) throw fail(409, "Answers can be submitted only while the battle is active.");
        JsonObject answers;
        if (body.get("answers") instanceof JsonObject a) answers = a;
        else try { answers = JsonParser.parseString(s(body, "answersJson", "{}")).getAsJsonObject(); }
        catch (RuntimeException e) { throw fail(422, "The answers could not be read."); }
        if (answers.size() == 0) throw fail(422, "Answer at least one question before submitting.");
        Map<String, JsonObject> marked = new HashMap<>();
        for (int n = 0; n < b.questions.size(); n++) {
            JsonElement a = answers.get(String.valueOf(n));
            if (a != null && a.isJsonPrimitive() && a.getAsJsonPrimitive().isString() && b.mode.equals("mcq")) {
                try { a = el(Integer.parseInt(a.getAsString().trim())); } catch (NumberFormatException ignored) { }
            }
            marked.put(String.valueOf(n), a == null ? obj("score", 0.0, "feedback", "Not answered.") : mark(b, n, a, media));
        }
        b.sheets.put(user, (JsonObject) el(marked));
        p.addProperty("status", "submitted");
        if (fighters(b, "joined", "invited").isEmpty()) b.status = "grading";
        return obj("ok", true, "status", b.status);
    }

    /** Final scores: MCQ as percent correct, theory as points; the pot goes to the top score. */
    JsonObject grade(String user, JsonObject body) {
        Battle b = battle(s(body, "battleId"), user);
        if (!b.host.equals(user) && !b.parts.containsKey(user)) throw fail(403, "Only the host or a fighter can grade this battle.");
        List<String> done = fighters(b, "submitted");
        if (!b.status.equals("grading") && !(b.status.equals("active") && !done.isEmpty())) throw fail(409, "There is nothing to grade yet.");
        double best = -1;
        for (String u : done) {
            double points = 0, right = 0;
            Collection<JsonObject> marks = b.sheets.containsKey(u)
                    ? b.sheets.get(u).entrySet().stream().map(e -> e.getValue().getAsJsonObject()).toList()
                    : b.rounds.values().stream().filter(r -> r.containsKey(u)).map(r -> r.get(u)).toList();
            for (JsonObject m : marks) { points += m.get("score").getAsDouble(); if (m.get("score").getAsDouble() >= 10) right++; }
            double score = b.mode.equals("mcq") ? Math.round(right * 1000 / Math.max(1, b.questions.size())) / 10.0 : Ai.halves(points);
            b.parts.get(u).addProperty("score", score);
            best = Math.max(best, score);
        }
        for (String u : fighters(b, "joined")) b.parts.get(u).addProperty("status", "submitted");
        b.status = "completed";
        b.roundState = b.roundState == null ? null : "finished";
        List<String> winners = new ArrayList<>();
        for (String u : done) if (b.parts.get(u).get("score").getAsDouble() == best) winners.add(u);
        if (b.pot > 0 && !winners.isEmpty()) for (String w : winners) d.addPoints(w, b.pot / winners.size());
        post(b, user, "[BATTLE_RECEIPT:" + b.id + "] " + b.title + " is graded. Top score: "
                + String.join(", ", winners.stream().map(d::name).toList()) + (b.pot > 0 ? " (" + b.pot + " points)" : "") + ".");
        b.pot = 0;
        return obj("ok", true, "status", b.status);
    }
}
