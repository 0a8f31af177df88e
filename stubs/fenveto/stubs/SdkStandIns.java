// Local stand-ins for what the bundled SDK's views reach beyond the sign-in calls: sign-ups, OAuth
// sign-ins (with the provider's consent page) and organizations (memberships, invitations, domains;
// seeded from seed.json), answered on the same in-memory data.
// NOT the real service or a real provider: the "provider" grants the account whose email the
// browser stand-in names (login_hint), or the first seeded student.
package fenveto.stubs;

import static fenveto.stubs.Http.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import fenveto.stubs.Http.Req;
import fenveto.stubs.Http.Res;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SdkStandIns {
    private final Data data;
    private final Map<String, JsonObject> signUps = new HashMap<>();

    // Organizations by id; memberships {id, org, user, role}, invitations {id, org, email_address, role, status}
    // and domains {id, org, name, enrollment_mode, verified}, each by id.
    private final Map<String, JsonObject> organizations = new LinkedHashMap<>(), memberships = new LinkedHashMap<>(),
            invitations = new LinkedHashMap<>(), domains = new LinkedHashMap<>();
    /**
     * Roles are a fixed pair here, each with a fixed permission set from permissions; a role
     * outside this pair is refused with 422.
     */
    private static final List<String> ROLES = List.of("org:admin", "org:member");

    SdkStandIns(Data data) {
        this.data = data;
        for (JsonElement e : data.seed.getAsJsonArray("organizations")) {
            JsonObject o = e.getAsJsonObject();
            organizations.put(s(o, "id"), obj("id", s(o, "id"), "name", s(o, "name"), "slug", s(o, "slug")));
            for (JsonElement m : o.getAsJsonArray("members"))
                put(memberships, obj("id", "orgmem_" + id(), "org", s(o, "id"), "user", s(m.getAsJsonObject(), "user"), "role", s(m.getAsJsonObject(), "role")));
            for (JsonElement d : o.getAsJsonArray("domains")) {
                JsonObject domain = d.getAsJsonObject().deepCopy();
                domain.addProperty("org", s(o, "id"));
                domain.addProperty("id", "dmn_" + id());
                put(domains, domain);
            }
        }
    }

    /** The answer to a /v1/client call this stand-in serves, or null for the sign-in stand-in's own. */
    Res client(Req r, String[] seg) {
        boolean post = r.method.equals("POST");
        if (seg[0].equals("sessions") && seg.length >= 4 && seg[2].equals("organizations")) return organization(r, seg);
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

    // ---- organizations ----

    /** [user]'s memberships, as the session's user lists them. */
    JsonArray memberships(String user) {
        return arr(memberships.values().stream().filter(m -> s(m, "user").equals(user)).map(this::membershipJson).toList());
    }

    /** The organization a new session of [user] starts in: their first one, if any. */
    String firstOrganization(String user) {
        return memberships.values().stream().filter(m -> s(m, "user").equals(user)).map(m -> s(m, "org")).findFirst().orElse(null);
    }

    /** The session's active organization while its user still belongs to it. */
    String activeOrganization(JsonObject session) {
        String org = s(session, "organization");
        return membership(org, s(session, "user")) == null ? null : org;
    }

    private JsonObject membership(String org, String user) {
        return memberships.values().stream().filter(m -> s(m, "org").equals(org) && s(m, "user").equals(user)).findFirst().orElse(null);
    }

    /** /sessions/{id}/organizations/{org}[/memberships[/{id}] | /invitations | /domains], as the session's user. */
    private Res organization(Req r, String[] seg) {
        JsonObject session = data.sessions.get(seg[1]);
        if (session == null || !s(session, "status").equals("active")) throw fail(401, "This session has ended. Sign in again.");
        JsonObject org = organizations.get(seg[3]), mine = membership(seg[3], s(session, "user"));
        if (org == null || mine == null) throw fail(404, "This organization was not found.");
        List<String> can = permissions(s(mine, "role"));
        String method = r.method, part = seg.length > 4 ? seg[4] : "";
        JsonObject body = r.json();
        if (seg.length == 4 && method.equals("PATCH")) {
            need(can, "org:sys_profile:manage");
            if (s(body, "name").isBlank()) throw fail(422, "Enter the organization's name.");
            String slug = s(body, "slug").trim().toLowerCase();
            if (!slug.isEmpty() && organizations.values().stream().anyMatch(o -> o != org && s(o, "slug").equals(slug))) throw fail(422, "That slug is taken. Try another.");
            org.addProperty("name", s(body, "name").trim());
            org.addProperty("slug", slug);
            return ok(organizationJson(org));
        }
        if (seg.length == 4 && method.equals("DELETE")) {
            need(can, "org:sys_profile:delete");
            organizations.remove(seg[3]);
            for (Map<String, JsonObject> m : List.of(memberships, invitations, domains)) m.values().removeIf(x -> s(x, "org").equals(seg[3]));
            return ok(organizationJson(org));
        }
        if (part.equals("memberships") && seg.length == 5 && method.equals("GET")) {
            need(can, "org:sys_memberships:read");
            return ok(list(memberships.values().stream().filter(m -> s(m, "org").equals(seg[3])).map(this::membershipJson).toList()));
        }
        if (part.equals("memberships") && seg.length == 6) {
            JsonObject member = memberships.get(seg[5]);
            if (member == null || !s(member, "org").equals(seg[3])) throw fail(404, "This member was not found.");
            // Leaving is removing one's own membership; anyone else's needs the right to manage members.
            if (member != mine) need(can, "org:sys_memberships:manage");
            if (method.equals("DELETE")) {
                memberships.remove(seg[5]);
                return ok(membershipJson(member));
            }
            if (method.equals("PATCH")) {
                need(can, "org:sys_memberships:manage");
                if (!ROLES.contains(s(body, "role"))) throw fail(422, "Choose a role this organization has.");
                member.addProperty("role", s(body, "role"));
                return ok(membershipJson(member));
            }
        }
        if (part.equals("invitations") && seg.length == 5) {
            need(can, "org:sys_memberships:manage");
            if (method.equals("GET"))
                return ok(list(invitations.values().stream().filter(i -> s(i, "org").equals(seg[3]) && s(i, "status").equals("pending")).map(this::invitationJson).toList()));
            if (method.equals("POST")) {
                String email = s(body, "email_address").trim().toLowerCase();
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(422, email + " is not a valid email address.");
                if (!ROLES.contains(s(body, "role"))) throw fail(422, "Choose a role this organization has.");
                boolean member = memberships.values().stream().anyMatch(m -> s(m, "org").equals(seg[3]) && s(data.student(s(m, "user")), "email").equals(email));
                boolean invited = invitations.values().stream().anyMatch(i -> s(i, "org").equals(seg[3]) && s(i, "email_address").equals(email) && s(i, "status").equals("pending"));
                if (member || invited) throw fail(422, email + (member ? " is already a member." : " has already been invited."));
                // The invitation is only stored as pending. No message goes to the address, and
                // nothing here accepts it or turns it into a membership.
                JsonObject invitation = obj("id", "orginv_" + id(), "org", seg[3], "email_address", email, "role", s(body, "role"), "status", "pending");
                put(invitations, invitation);
                return ok(invitationJson(invitation));
            }
        }
        // Domains can only be listed here: seeded ones keep their verified flag as seeded, and any
        // other method on this path ends in the 404 below.
        if (part.equals("domains") && seg.length == 5 && method.equals("GET")) {
            need(can, "org:sys_domains:read");
            return ok(list(domains.values().stream().filter(d -> s(d, "org").equals(seg[3]))
                    .map(d -> obj("id", s(d, "id"), "name", s(d, "name"), "enrollment_mode", s(d, "enrollment_mode"), "verified", b(d, "verified"))).toList()));
        }
        throw fail(404, "Not found: " + r.path);
    }

    private static List<String> permissions(String role) {
        return role.equals("org:admin")
                ? List.of("org:sys_memberships:read", "org:sys_memberships:manage", "org:sys_profile:manage", "org:sys_profile:delete", "org:sys_domains:read")
                : List.of("org:sys_memberships:read");
    }

    private static void need(List<String> permissions, String permission) {
        if (!permissions.contains(permission)) throw fail(403, "You are not allowed to do this in this organization.");
    }

    private static void put(Map<String, JsonObject> map, JsonObject item) { map.put(s(item, "id"), item); }

    private static JsonObject list(List<JsonObject> items) { return obj("data", items, "total_count", items.size()); }

    private JsonObject organizationJson(JsonObject org) {
        long count = memberships.values().stream().filter(m -> s(m, "org").equals(s(org, "id"))).count();
        return obj("id", s(org, "id"), "name", s(org, "name"), "slug", s(org, "slug"), "image_url", null, "members_count", count);
    }

    private JsonObject membershipJson(JsonObject m) {
        JsonObject st = data.student(s(m, "user"));
        String[] name = s(st, "full_name").split(" ", 2);
        return obj("id", s(m, "id"), "role", s(m, "role"), "permissions", permissions(s(m, "role")), "organization", organizationJson(organizations.get(s(m, "org"))),
                "public_user_data", obj("user_id", s(m, "user"), "identifier", s(st, "email"), "first_name", name[0], "last_name", name.length > 1 ? name[1] : null));
    }

    private JsonObject invitationJson(JsonObject i) {
        return obj("id", s(i, "id"), "email_address", s(i, "email_address"), "role", s(i, "role"), "status", s(i, "status"));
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
