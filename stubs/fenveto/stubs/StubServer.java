// Local stand-in for the Fenveto app backend and for the hosted sign-in service of its SDK.
// It is NOT the real backend: one JDK HttpServer on 127.0.0.1 answering from in-memory state
// seeded from seed.json / sample.pdf. Sign-in: email -> one-time code (printed to the log) ->
// session -> opaque bearer token that the backend routes accept. It also takes Google ID tokens,
// passkeys, biometric-key signatures and an enterprise SSO round trip (its identity provider
// approves everyone), refusing any token, credential or nonce it did not issue or register.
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
            // The device's client: a request without a token this service issued starts a new client.
            String device = r.headers.getFirst("Authorization");
            if (device == null || !data.deviceTokens.contains(device)) data.deviceTokens.add(device = "dvt_" + hex(16));
            Res sdkAnswer = sdk.client(r, seg), res = sdkAnswer != null ? sdkAnswer : signIn(r, seg);
            java.util.Map<String, String> headers = new java.util.HashMap<>(res.headers());
            headers.put("Authorization", device);
            return new Res(res.status(), res.type(), res.bytes(), headers);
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
        boolean post = r.method.equals("POST"), get = r.method.equals("GET");
        if (seg[0].equals("sign_ins")) {
            if (seg.length == 1 && post) return ok(signInJson(create(r.json())));
            JsonObject si = data.signIns.get(seg.length > 1 ? seg[1] : "");
            if (si == null) throw fail(404, "This sign-in was not found. Start again.");
            if (seg.length == 2 && get) {
                // Back from the identity provider: the nonce it handed to the browser completes the sign-in.
                String nonce = r.q("rotating_token_nonce");
                if (!nonce.isEmpty()) {
                    if (!nonce.equals(s(si, "rotating_nonce"))) throw fail(422, "This sign-in was not finished at the identity provider.");
                    si.remove("rotating_nonce");
                    complete(si);
                }
                return ok(signInJson(si));
            }
            if (seg.length == 3 && get && seg[2].equals("sso_authorize")) return ssoAuthorize(si);
            if (seg.length == 3 && post && seg[2].equals("prepare_first_factor")) {
                if (s(si, "status").equals("complete")) throw fail(409, "This sign-in is already complete.");
                if (s(r.json(), "strategy").equals("passkey")) {
                    si.addProperty("strategy", "passkey");
                    si.addProperty("challenge", hex(16));
                } else issueCode(si);
                return ok(signInJson(si));
            }
            if (seg.length == 3 && post && seg[2].equals("attempt_first_factor")) return ok(attempt(si, r.json()));
        } else if (seg[0].equals("sessions") && seg.length >= 2) {
            JsonObject session = data.sessions.get(seg[1]);
            if (session == null) throw fail(404, "This session was not found.");
            if (seg.length == 2 && get) return ok(sessionJson(session));
            if (seg.length == 2 && r.method.equals("DELETE")) {
                session.addProperty("status", "ended");
                data.tokens.values().removeIf(seg[1]::equals);
                return ok(sessionJson(session));
            }
            if (post && !s(session, "status").equals("active")) throw fail(401, "This session has ended. Sign in again.");
            if (seg.length == 3 && post && seg[2].equals("tokens")) {
                String token = "fvt_" + hex(24);
                data.tokens.put(token, seg[1]);
                return ok(obj("object", "token", "jwt", token));
            }
            if (seg.length == 3 && post && seg[2].equals("passkeys")) {
                // A passkey for the session's user: the device's answer to this challenge registers it.
                JsonObject pk = obj("id", "pk_" + hex(12), "user", s(session, "user"), "challenge", hex(16));
                data.pendingPasskeys.put(s(pk, "id"), pk);
                JsonObject st = data.student(s(session, "user"));
                return ok(obj("id", s(pk, "id"), "nonce", GSON.toJson(obj("challenge", s(pk, "challenge"), "user", obj("id", s(st, "id"), "name", s(st, "email"))))));
            }
            if (seg.length == 5 && post && seg[2].equals("passkeys") && seg[4].equals("attempt_verification")) {
                JsonObject pk = data.pendingPasskeys.get(seg[3]);
                if (pk == null || !s(pk, "user").equals(s(session, "user"))) throw fail(404, "This passkey was not found.");
                JsonObject credential = credential(r.json(), s(pk, "challenge"));
                data.pendingPasskeys.remove(seg[3]);
                data.passkeys.put(s(credential, "id"), s(data.student(s(session, "user")), "email"));
                long now = System.currentTimeMillis();
                return ok(obj("id", seg[3], "name", "Passkey", "created_at", now, "updated_at", now, "verification", obj("status", "verified")));
            }
        }
        throw fail(404, "Not found: " + r.path);
    }

    /** A new sign-in by the strategy the body names (email code when it names none). */
    private JsonObject create(JsonObject body) {
        String strategy = s(body, "strategy", "email_code");
        JsonObject si = obj("id", "sia_" + hex(12), "strategy", strategy, "identifier", "", "status", "needs_first_factor");
        switch (strategy) {
            case "email_code" -> si.addProperty("identifier", email(body));
            case "enterprise_sso" -> {
                si.addProperty("identifier", account(email(body), b(body, "transfer")));
                si.addProperty("redirect_url", s(body, "redirect_url"));
            }
            case "google_one_tap" -> {
                // Google ID tokens here are opaque strings looked up in memory and removed on
                // first use. A real Google ID token is a signed JWT, which the receiving service
                // verifies against Google's published keys and checks for audience and expiry.
                String email = data.googleTokens.remove(s(body, "token"));
                if (email == null) throw fail(422, "This Google ID token was not issued to this app.");
                si.addProperty("identifier", account(email, b(body, "transfer")));
            }
            case "passkey" -> si.addProperty("challenge", hex(16));
            case "biometric_credential" -> {
                JsonObject key = data.biometricKeys.get(s(body, "biometric_credential_id"));
                if (key == null) throw fail(422, "This biometric credential is not registered.");
                si.addProperty("identifier", s(key, "email"));
                si.addProperty("credential", s(body, "biometric_credential_id"));
                si.addProperty("challenge", hex(16));
            }
            default -> throw fail(422, "Only email codes are supported.");
        }
        data.signIns.put(s(si, "id"), si);
        if (strategy.equals("email_code")) issueCode(si);
        if (strategy.equals("google_one_tap")) complete(si);
        return si;
    }

    private static String email(JsonObject body) {
        String email = s(body, "identifier").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, "Enter a valid email address.");
        return email;
    }

    /** [email] when a student has it, or when [transfer] lets a new account be opened for it. */
    private String account(String email, boolean transfer) {
        if (!transfer && data.students.values().stream().noneMatch(st -> s(st, "email").equalsIgnoreCase(email)))
            throw fail(422, "No account uses " + email + ".");
        return email;
    }

    /** The stand-in identity provider: it approves the user and sends the browser back with a nonce. */
    private Res ssoAuthorize(JsonObject si) {
        if (!s(si, "strategy").equals("enterprise_sso") || !s(si, "status").equals("needs_first_factor")) throw fail(409, "This sign-in does not wait for the identity provider.");
        String nonce = hex(16), back = s(si, "redirect_url");
        si.addProperty("rotating_nonce", nonce);
        return new Res(302, "text/plain", new byte[0], java.util.Map.of("Location", back + (back.contains("?") ? "&" : "?") + "rotating_token_nonce=" + nonce));
    }

    private void issueCode(JsonObject si) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        si.addProperty("code", code);
        si.addProperty("expires", System.currentTimeMillis() + CODE_TTL_MS);
        si.addProperty("attempts", 0);
        log.accept("sign-in code for " + s(si, "identifier") + ": " + code);
    }

    private JsonObject attempt(JsonObject si, JsonObject body) {
        if (s(si, "status").equals("complete")) throw fail(409, "This sign-in is already complete.");
        if (i(si, "attempts", 0) >= 5) throw fail(429, "Too many attempts. Request a new code.");
        switch (s(si, "strategy")) {
            case "passkey" -> {
                String email = data.passkeys.get(s(credential(body, s(si, "challenge")), "id"));
                if (email == null) throw fail(422, "This passkey is not registered.");
                // A sign-in that names its account takes only that account's passkey.
                if (!s(si, "identifier").isEmpty() && !s(si, "identifier").equalsIgnoreCase(email)) throw fail(422, "This passkey is for another account.");
                si.addProperty("identifier", email);
            }
            case "biometric_credential" -> {
                if (!verified(s(data.biometricKeys.get(s(si, "credential")), "publicKey"), s(si, "challenge"), s(body, "signature"))) {
                    si.addProperty("attempts", i(si, "attempts", 0) + 1);
                    throw fail(422, "The biometric signature does not match.");
                }
            }
            case "email_code" -> {
                if (System.currentTimeMillis() > si.get("expires").getAsLong()) throw fail(422, "This code has expired. Request a new one.");
                if (!s(body, "code").trim().equals(s(si, "code"))) {
                    si.addProperty("attempts", i(si, "attempts", 0) + 1);
                    throw fail(422, "Incorrect code. Try again.");
                }
            }
            default -> throw fail(409, "This sign-in is finished at the identity provider.");
        }
        complete(si);
        return signInJson(si);
    }

    /** The device's answer (`public_key_credential`) to [challenge]; one to another challenge is refused. */
    private static JsonObject credential(JsonObject body, String challenge) {
        JsonObject credential;
        try {
            credential = com.google.gson.JsonParser.parseString(s(body, "public_key_credential")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail(422, "The passkey answer is not valid.");
        }
        // Only the challenge echoed in the device's answer is compared, and no signature or
        // authenticator data is verified. A WebAuthn relying party, by contrast, checks the
        // assertion signature against the credential's registered public key.
        if (challenge.isEmpty() || !s(credential, "challenge").equals(challenge)) throw fail(422, "The passkey answer is not for this challenge.");
        return credential;
    }

    private static boolean verified(String publicKey, String challenge, String signature) {
        try {
            java.security.Signature v = java.security.Signature.getInstance("SHA256withECDSA");
            v.initVerify(java.security.KeyFactory.getInstance("EC").generatePublic(new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(publicKey))));
            v.update(challenge.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return v.verify(java.util.Base64.getDecoder().decode(signature));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Opens a session for the sign-in's student. */
    private void complete(JsonObject si) {
        JsonObject student = data.studentByEmail(s(si, "identifier"));
        JsonObject session = obj("id", "sess_" + hex(12), "user", s(student, "id"), "status", "active", "organization", sdk.firstOrganization(s(student, "id")));
        data.sessions.put(s(session, "id"), session);
        si.addProperty("status", "complete");
        si.addProperty("session", s(session, "id"));
        si.remove("code");
    }

    private JsonObject signInJson(JsonObject si) {
        String email = s(si, "identifier"), strategy = s(si, "strategy");
        JsonObject out = obj("id", s(si, "id"), "status", s(si, "status"), "identifier", email);
        if (s(si, "status").equals("complete")) {
            out.add("session", sessionJson(data.sessions.get(s(si, "session"))));
            out.addProperty("created_session_id", s(si, "session"));
        } else if (strategy.equals("email_code")) {
            out.add("supported_first_factors", el(java.util.List.of(obj("strategy", "email_code", "safe_identifier", email))));
        } else if (strategy.equals("enterprise_sso")) {
            out.add("first_factor_verification", obj("strategy", strategy, "status", "unverified",
                    "external_verification_redirect_url", origin() + "/v1/client/sign_ins/" + s(si, "id") + "/sso_authorize"));
        } else {
            String nonce = strategy.equals("passkey") ? GSON.toJson(obj("challenge", s(si, "challenge"), "rpId", "fenveto")) : s(si, "challenge");
            out.add("first_factor_verification", obj("strategy", strategy, "status", "unverified", "nonce", nonce));
        }
        return out;
    }

    // Test and device stand-in hooks: what the device's own services would hold or get from elsewhere.

    /** A passkey for [email]'s account, as if made on a device earlier: its credential id. */
    public String registerPasskey(String email) {
        synchronized (data) {
            String id = "cred_" + hex(12);
            data.passkeys.put(id, data.studentByEmail(email.toLowerCase()).get("email").getAsString());
            return id;
        }
    }

    /** Registers the public key (X.509, Base64) of biometric credential [keyId] for [email]'s account. */
    public void registerBiometricKey(String email, String keyId, String publicKey) {
        synchronized (data) { data.biometricKeys.put(keyId, obj("email", email.toLowerCase(), "publicKey", publicKey)); }
    }

    /** [seconds] of study today for [email]'s account, as if its heartbeats had counted them. */
    public void studied(String email, int seconds) {
        synchronized (data) {
            data.heartbeats.put(s(data.studentByEmail(email.toLowerCase()), "id"), obj("day", java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString(),
                    "seconds", seconds, "last", 0L, "round", seconds % 1800));
        }
    }

    /** An ID token for [email] as Google would issue it to this app (usable once). */
    public String issueGoogleIdToken(String email) {
        synchronized (data) {
            String token = "gid_" + hex(24);
            data.googleTokens.put(token, email.toLowerCase());
            return token;
        }
    }

    private JsonObject sessionJson(JsonObject session) {
        JsonObject st = data.student(s(session, "user"));
        return obj("id", s(session, "id"), "status", s(session, "status"), "last_active_organization_id", sdk.activeOrganization(session),
                "user", obj("id", s(st, "id"), "email", s(st, "email"), "username", s(st, "username"), "full_name", s(st, "full_name"),
                        "organization_memberships", sdk.memberships(s(st, "id"))));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }
}
