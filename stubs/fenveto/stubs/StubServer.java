// Local stand-in for the Fenveto app backend and for the hosted sign-in service of its SDK.
// It is NOT the real backend: one JDK HttpServer on 127.0.0.1 answering from in-memory state
// seeded from seed.json / sample.pdf. Sign-in: email -> one-time code (printed to the log) ->
// session -> opaque bearer token that the backend routes accept.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import fenveto.stubs.Http.Fail;
import fenveto.stubs.Http.Req;
import fenveto.stubs.Http.Res;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class StubServer {
    /** User ids that billing treats as paid. Empty by default; only test code adds to it. */
    public final Set<String> paidUsers = ConcurrentHashMap.newKeySet();

    static final int MAX_BODY = 22 * 1024 * 1024;
    private static final long CODE_TTL_MS = 10 * 60_000L;
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService pool;
    private final Consumer<String> log;
    private final Data data = new Data();
    private final Mobile mobile;
    private final SdkStandIns sdk = new SdkStandIns(data);

    private StubServer(int port, Consumer<String> log) throws IOException {
        this.log = log == null ? s -> { } : log;
        this.mobile = new Mobile(this, data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "fenveto-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static StubServer start(int port, Consumer<String> log) {
        try {
            return new StubServer(port, log);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, System.out::println);
        System.out.println("Fenveto local stand-in backend on " + s.origin());
        Thread.currentThread().join();
    }

    boolean paid(String user) { return user != null && paidUsers.contains(user); }

    private void exchange(HttpExchange ex) {
        Res res;
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        try {
            byte[] body;
            try (InputStream in = ex.getRequestBody()) { body = in.readNBytes(MAX_BODY + 1); }
            if (body.length > MAX_BODY) throw fail(413, "Choose a PDF smaller than 20 MB.");
            Req r = new Req(method, path, query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), body);
            synchronized (data) {
                r.user = userFor(ex.getRequestHeaders().getFirst("Authorization"));
                res = route(r);
            }
        } catch (Fail f) {
            if (path.startsWith("/student/")) f.body.addProperty("detail", f.getMessage());
            res = json(f.status, f.body);
        } catch (RuntimeException | IOException e) {
            res = json(500, obj("error", "The local stand-in failed: " + e));
        }
        log.accept(method + " " + ex.getRequestURI() + " -> " + res.status());
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", res.type());
            res.headers().forEach(ex.getResponseHeaders()::set);
            ex.sendResponseHeaders(res.status(), res.bytes().length == 0 ? -1 : res.bytes().length);
            out.write(res.bytes());
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private Res route(Req r) {
        String p = r.path;
        if (p.startsWith("/v1/client/")) {
            String[] seg = p.substring("/v1/client/".length()).split("/");
            Res sdkAnswer = sdk.client(r, seg);
            return sdkAnswer != null ? sdkAnswer : signIn(r, seg);
        }
        if (p.equals("/oauth/authorize")) return sdk.authorize(r);
        return switch (p) {
            case "/api/mobile" -> mobile.mobile(r);
            case "/api/billing" -> mobile.billing(r);
            case "/api/study-media" -> mobile.media(r);
            case "/api/upload" -> mobile.upload(r);
            case "/api/materials" -> mobile.material(r);
            case "/api/notifications", "/student/groups", "/student/peers", "/student/groups/join" -> mobile.other(r);
            default -> {
                if (p.startsWith("/api/notifications/") || p.startsWith("/share/")) yield mobile.other(r);
                throw fail(404, "Not found: " + p);
            }
        };
    }

    // ---- sign-in stand-in ----

    private String userFor(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        JsonObject session = data.sessions.get(data.tokens.get(authorization.substring(7).trim()));
        return session != null && s(session, "status").equals("active") ? s(session, "user") : null;
    }

    private Res signIn(Req r, String[] seg) {
        boolean post = r.method.equals("POST");
        if (seg[0].equals("sign_ins")) {
            if (seg.length == 1 && post) {
                String email = s(r.json(), "identifier").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "Enter a valid email address.");
                if (!s(r.json(), "strategy", "email_code").equals("email_code")) throw fail(422, "Only email codes are supported.");
                JsonObject si = obj("id", "sia_" + hex(12), "identifier", email, "status", "needs_first_factor");
                data.signIns.put(s(si, "id"), si);
                issueCode(si);
                return ok(signInJson(si));
            }
            JsonObject si = data.signIns.get(seg.length > 1 ? seg[1] : "");
            if (si == null) throw fail(404, "This sign-in was not found. Start again.");
            if (seg.length == 2 && r.method.equals("GET")) return ok(signInJson(si));
            if (seg.length == 3 && post && seg[2].equals("prepare_first_factor")) {
                if (s(si, "status").equals("complete")) throw fail(409, "This sign-in is already complete.");
                issueCode(si);
                return ok(signInJson(si));
            }
            if (seg.length == 3 && post && seg[2].equals("attempt_first_factor")) return ok(attempt(si, s(r.json(), "code").trim()));
        } else if (seg[0].equals("sessions") && seg.length >= 2) {
            JsonObject session = data.sessions.get(seg[1]);
            if (session == null) throw fail(404, "This session was not found.");
            if (seg.length == 2 && r.method.equals("GET")) return ok(sessionJson(session));
            if (seg.length == 2 && r.method.equals("DELETE")) {
                session.addProperty("status", "ended");
                data.tokens.values().removeIf(seg[1]::equals);
                return ok(sessionJson(session));
            }
            if (seg.length == 3 && post && seg[2].equals("tokens")) {
                if (!s(session, "status").equals("active")) throw fail(401, "This session has ended. Sign in again.");
                String token = "fvt_" + hex(24);
                data.tokens.put(token, seg[1]);
                return ok(obj("object", "token", "jwt", token));
            }
        }
        throw fail(404, "Not found: " + r.path);
    }

    private void issueCode(JsonObject si) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        si.addProperty("code", code);
        si.addProperty("expires", System.currentTimeMillis() + CODE_TTL_MS);
        si.addProperty("attempts", 0);
        log.accept("sign-in code for " + s(si, "identifier") + ": " + code);
    }

    private JsonObject attempt(JsonObject si, String code) {
        if (s(si, "status").equals("complete")) throw fail(409, "This sign-in is already complete.");
        if (i(si, "attempts", 0) >= 5) throw fail(429, "Too many attempts. Request a new code.");
        if (System.currentTimeMillis() > si.get("expires").getAsLong()) throw fail(422, "This code has expired. Request a new one.");
        if (!code.equals(s(si, "code"))) {
            si.addProperty("attempts", i(si, "attempts", 0) + 1);
            throw fail(422, "Incorrect code. Try again.");
        }
        JsonObject student = data.studentByEmail(s(si, "identifier"));
        JsonObject session = obj("id", "sess_" + hex(12), "user", s(student, "id"), "status", "active");
        data.sessions.put(s(session, "id"), session);
        si.addProperty("status", "complete");
        si.addProperty("session", s(session, "id"));
        si.remove("code");
        return signInJson(si);
    }

    private JsonObject signInJson(JsonObject si) {
        String email = s(si, "identifier");
        JsonObject out = obj("id", s(si, "id"), "status", s(si, "status"), "identifier", email);
        if (s(si, "status").equals("complete")) {
            out.add("session", sessionJson(data.sessions.get(s(si, "session"))));
            out.addProperty("created_session_id", s(si, "session"));
        } else out.add("supported_first_factors", el(java.util.List.of(obj("strategy", "email_code", "safe_identifier", email))));
        return out;
    }

    private JsonObject sessionJson(JsonObject session) {
        JsonObject st = data.student(s(session, "user"));
        return obj("id", s(session, "id"), "status", s(session, "status"), "user", obj("id", s(st, "id"), "email", s(st, "email"),
                "username", s(st, "username"), "full_name", s(st, "full_name")));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
