// Stand-in for the device's Google account chooser (Google identity / One Tap), not the real one:
// the user "picks" the account given here, and the ID token comes from the sign-in stand-in
// (StubServer.issueGoogleIdToken), which accepts only tokens it issued. A null account = dismissed.
package fenveto.stubs;

import com.dradalin.api.sso.GoogleIdentity;

public final class GoogleIdentityStandIn implements GoogleIdentity {
    private final StubServer server;
    private final String account;

    public GoogleIdentityStandIn(StubServer server, String account) {
        this.server = server;
        this.account = account;
    }

    @Override
    public String idToken() {
        return account == null ? null : server.issueGoogleIdToken(account);
    }
}
