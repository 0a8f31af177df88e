// Stand-in for the device's credential store (Android's Credential Manager) holding passkeys, for
// tests of the SDK's passkey views: it "creates" a passkey by echoing the service's challenge in a
// WebAuthn-shaped answer and signs later challenges with it. No cryptography: it only lets the SDK
// code run against the sign-in stand-in (SdkStandIns), which checks the challenges.
package fenveto.stubs;

import com.dradalin.api.credentials.DeviceCredentials;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

public final class PasskeyDevice implements DeviceCredentials.Passkeys {
    private final List<String> credentialIds = new ArrayList<>();
    /** When set, the user "backs out" of the credential sheet. */
    public volatile boolean cancel;

    @Override public String create(String requestJson) throws DeviceCredentials.CancellationByUser {
        if (cancel) throw new DeviceCredentials.CancellationByUser();
        JsonObject request = JsonParser.parseString(requestJson).getAsJsonObject();
        String id = UUID.randomUUID().toString();
        credentialIds.add(id);
        return answer(id, "webauthn.create", request.get("challenge").getAsString());
    }

    @Override public String get(String requestJson) throws DeviceCredentials.CancellationByUser {
        if (cancel || credentialIds.isEmpty()) throw new DeviceCredentials.CancellationByUser();
        JsonObject request = JsonParser.parseString(requestJson).getAsJsonObject();
        return answer(credentialIds.get(credentialIds.size() - 1), "webauthn.get", request.get("challenge").getAsString());
    }

    private static String answer(String id, String type, String challenge) {
        JsonObject client = new JsonObject();
        client.addProperty("type", type);
        client.addProperty("challenge", challenge);
        JsonObject response = new JsonObject();
        response.addProperty("clientDataJSON", Base64.getUrlEncoder().withoutPadding().encodeToString(client.toString().getBytes(StandardCharsets.UTF_8)));
        JsonObject credential = new JsonObject();
        credential.addProperty("id", id);
        credential.addProperty("type", "public-key");
        credential.add("response", response);
        return credential.toString();
    }
}
