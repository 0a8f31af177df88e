// Local stand-ins for what the bundled SDK's views reach beyond the sign-in calls: sign-ups and OAuth
// sign-ins (with the provider's consent page), answered on the same in-memory data.
// NOT the real service or a real provider: the "provider" grants the account whose email the
// browser stand-in names (login_hint), or the first seeded student.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonObject;
import fenveto.stubs.Http.Req;
import fenveto.stubs.Http.Res;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SdkStandIns {
    private final Data data;
    private final Map<String, JsonObject> signUps = new HashMap<>();

    SdkStandIns(Data data) { this.data = data; }

    /** The answer to a /v1/client call this stand-in serves, or null for the sign-in stand-in's own. */
    Res client(Req r, String[] seg) {
        boolean post = r.method.equals("POST");
        if (seg[0].equals("sign_ins") && seg.length == 1 && post && s(r.json(), "strategy").startsWith("oauth_")) {
            String origin = "http://" + r.headers.getFirst("Host");
            JsonObject si = obj("id", "sia_" + id(), "identifier", "", "status", "needs_first_factor",
                    "strategy", s(r.json(), "strategy"), "redirect_url", s(r.json(), "redirect_url"), "verification", "unverified");
            data.signIns.put(s(si, "id"), si);
            JsonObject out = oauthJson(si);
            out.getAsJsonObject("first_factor_verification").addProperty("external_verification_redirect_url",
                    origin + "/oauth/authorize?sign_in=" + s(si, "id"));
            return ok(out);
        }
        if (seg[0].equals("sign_ins") && seg.length == 2 && r.method.equals("GET")) {
            JsonObject si = data.signIns.get(seg[1]);
            if (si != null && s(si, "status").equals("needs_identifier")) return ok(oauthJson(si));
            return null;
        }
        if (!seg[0].equals("sign_ups")) return null;
        if (seg.length == 1 && post) {
            String email = s(r.json(), "email_address");
            if (b(r.json(), "transfer")) {
                // The OAuth sign-in that found no account hands its verified email on.
                JsonObject si = data.signIns.values().stream()
                        .filter(x -> s(x, "verification").equals("transferable")).reduce((a, b) -> b)
                        .orElseThrow(() -> fail(422, "There is no sign-in to transfer."));
                si.addProperty("verification", "transferred");
                email = s(si, "identifier");
            }
            if (email.isBlank()) throw fail(422, "Enter an email address.");
            JsonObject su = obj("id", "sua_" + id(), "status", "missing_requirements", "email_address", email);
            signUps.put(s(su, "id"), su);
            return ok(su);
        }
        JsonObject su = signUps.get(seg.length > 1 ? seg[1] : "");
        if (su == null) throw fail(404, "This sign-up was not found. Start again.");
        if (seg.length == 2 && r.method.equals("GET")) return ok(su);
        if (seg.length == 2 && r.method.equals("PATCH")) {
            JsonObject body = r.json();
            for (String key : new String[] {"first_name", "last_name"}) if (body.has(key)) su.addProperty(key, s(body, key).trim());
            if (b(body, "legal_accepted")) su.addProperty("legal_accepted_at", System.currentTimeMillis());
            boolean done = !s(su, "first_name").isEmpty() && !s(su, "last_name").isEmpty() && su.has("legal_accepted_at");
            su.addProperty("status", done ? "complete" : "missing_requirements");
            return ok(su);
        }
        throw fail(404, "Not found: " + r.path);
    }

    /**
     * The provider's consent page: it grants the account named by login_hint (a seeded student
     * signs in; another address can only sign up) and sends the browser back to the app.
     */
    Res authorize(Req r) {
        JsonObject si = data.signIns.get(r.query.getOrDefault("sign_in", ""));
        if (si == null || !s(si, "strategy").startsWith("oauth_")) throw fail(404, "This sign-in was not found.");
        String email = r.query.getOrDefault("login_hint", "").trim().toLowerCase();
        if (email.isEmpty()) email = s(data.seed.getAsJsonArray("students").get(0).getAsJsonObject(), "email");
        si.addProperty("identifier", email);
        String address = email, nonce = id();
        if (data.students.values().stream().anyMatch(st -> s(st, "email").equalsIgnoreCase(address))) {
            // The sign-in completes when the app reads it back with this nonce.
            si.addProperty("rotating_nonce", nonce);
        } else {
            si.addProperty("status", "needs_identifier");
            si.addProperty("verification", "transferable");
        }
        String back = s(si, "redirect_url") + "?rotating_token_nonce=" + nonce;
        return new Res(302, "text/plain", new byte[0], Map.of("Location", back));
    }

    private JsonObject oauthJson(JsonObject si) {
        JsonObject out = obj("id", s(si, "id"), "status", s(si, "status"), "identifier", s(si, "identifier"));
        out.add("first_factor_verification", obj("status", s(si, "verification"), "strategy", s(si, "strategy")));
        return out;
    }

    private static String id() { return UUID.randomUUID().toString().replace("-", "").substring(0, 24); }

    /**
     * The device's browser, for tests: opens the provider's page [url] as the user who consents
     * as [loginHint] (null: the provider's default account) and answers the address it sends the
     * browser back to.
     */
    public static String browse(String url, String loginHint) {
        try {
            String target = loginHint == null ? url : url + "&login_hint=" + URLEncoder.encode(loginHint, StandardCharsets.UTF_8);
            HttpURLConnection c = (HttpURLConnection) URI.create(target).toURL().openConnection();
            c.setInstanceFollowRedirects(false);
            try {
                if (c.getResponseCode() != 302) throw new IllegalStateException("The provider page answered " + c.getResponseCode());
                return c.getHeaderField("Location");
            } finally {
                c.disconnect();
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
