// Stand-in for the device's Credential Manager (passkeys and restore credentials), not the real
// one: it holds credential ids in memory and answers a WebAuthn request with {id, challenge},
// with no keys or signatures. The sign-in stand-in (StubServer) accepts only ids it registered.
package fenveto.stubs;

import com.dradalin.api.passkeys.CredentialManager;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CredentialManagerStandIn implements CredentialManager {
    /** Passkeys on the device (credential ids), e.g. from {@link StubServer#registerPasskey}. */
    public final List<String> passkeys = new CopyOnWriteArrayList<>();
    /** The restore credential on the device (kept by its backup across installs), or null. */
    public volatile String restoreCredential;
    /** How many restore credentials were made on the device. */
    public volatile int restoreCredentialsCreated;

    @Override
    public String createPasskey(String requestJson) {
        String id = "cred_" + UUID.randomUUID();
        passkeys.add(id);
        return answer(id, requestJson);
    }

    @Override
    public String getPasskey(String requestJson, boolean preferImmediatelyAvailableCredentials) {
        return passkeys.isEmpty() ? null : answer(passkeys.get(0), requestJson);
    }

    @Override
    public String createRestoreCredential(String requestJson, boolean isCloudBackupEnabled) {
        restoreCredential = "rc_" + UUID.randomUUID();
        restoreCredentialsCreated++;
        return answer(restoreCredential, requestJson);
    }

    @Override
    public String getRestoreCredential(String requestJson) {
        String id = restoreCredential;
        return id == null ? null : answer(id, requestJson);
    }

    private static String answer(String id, String requestJson) {
        String challenge = JsonParser.parseString(requestJson).getAsJsonObject().get("challenge").getAsString();
        return Http.GSON.toJson(Http.obj("id", id, "challenge", challenge));
    }
}
