// Stand-in for the device's biometric prompt, not the real one: the "user" either verifies (the
// signature comes back ready to sign) or cancels (it throws), as set here. Titles are recorded.
package fenveto.stubs;

import com.dradalin.api.biometriccredential.BiometricPrompt;
import java.security.Signature;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BiometricPromptStandIn implements BiometricPrompt {
    private final boolean userVerifies;
    public final List<String> shown = new CopyOnWriteArrayList<>();

    public BiometricPromptStandIn(boolean userVerifies) { this.userVerifies = userVerifies; }

    @Override
    public Signature authenticate(Signature signature, String title, String subtitle, boolean allowDeviceCredential) {
        shown.add(title);
        if (!userVerifies) throw new IllegalStateException("Authentication was cancelled.");
        return signature;
    }
}
