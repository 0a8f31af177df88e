/*
 * Hosts single SDK composables and view models in a Compose test rule, each test building its own
 * content and checking callbacks, layout bounds or the resulting Clerk state. Tests that reach the
 * backend share helpers: signInInProgress starts an email-code sign-in, forgotPasswordWithGoogle
 * drives the forgot-password screen's provider button through the device browser and a redirect
 * back into the SDK, and settle drains the main looper while polling. The passkey test installs
 * its own credential manager in PasskeyService, creates a passkey from the profile view model,
 * then signs out and signs in with it through the second-factor view.
 */
package com.dradalin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.os.Looper
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.dradalin.api.Clerk
import com.dradalin.api.auth.signInWithOtp
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.passkeys.PasskeyService
import fenveto.stubs.CredentialManagerStandIn
import com.dradalin.api.network.ClerkApi
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.passkeys.Passkey
import com.dradalin.api.signup.SignUp
import com.dradalin.api.sso.OAuthProvider
import com.dradalin.ui.core.button.social.ClerkSocialRow
import com.dradalin.ui.core.button.standard.ClerkButton
import com.dradalin.ui.core.input.ClerkTextField
import com.dradalin.api.auth.SsoRedirect
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.dradalin.ui.signin.passkey.SignInFactorTwoPasskeyView
import com.dradalin.ui.signin.password.forgot.ForgotPasswordViewModel
import com.dradalin.ui.signin.password.forgot.ResetPasswordViewState
import com.dradalin.ui.signin.password.forgot.SignInFactorOneForgotPasswordViewImpl
import com.dradalin.ui.signup.completeprofile.CompleteProfileViewModel
import com.dradalin.ui.signup.completeprofile.LegalConsentView
import com.dradalin.ui.userprofile.security.passkey.UserProfilePasskeyViewModel
import fenveto.stubs.SdkStandIns
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.runBlocking
import org.fenveto.app.Backend
import org.json.JSONObject
import com.dradalin.ui.core.input.ClerkCodeInputField
import com.dradalin.ui.core.input.ClerkPhoneNumberField
import com.dradalin.ui.core.input.VerificationState
import com.dradalin.ui.theme.ClerkMaterialTheme
import com.dradalin.ui.userprofile.security.passkey.UserProfilePasskeyRow
import org.fenveto.app.ComposeHostDeclared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The SDK's views hosted on their own, as an app that calls them would. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SdkViewsTest {
    /**
     * Order 0 makes the host rule wrap the compose rule, so it is set up before content and torn
     * down after.
     */
    @get:Rule(order = 0) val host = ComposeHostDeclared()
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Waits for [done]. The view models resume on the main thread after their network calls, as in
     * the app: its looper runs what they posted on each check (waitUntil only advances the frames).
     */
    private fun settle(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test fun codeFieldReportsTypedDigits() {
        val reported = mutableListOf<String>()
        compose.setContent {
            ClerkMaterialTheme {
                // Every text change is appended to reported, so the test can read the latest value
                // the field passed out.
                ClerkCodeInputField(VerificationState.Default, onTextChange = { reported += it }, onClickResend = {}, modifier = Modifier.testTag("code"))
            }
        }
        // Typing "12a3" must report "123": the letter is dropped and only digits reach
        // onTextChange.
        compose.onNodeWithTag("code").performTextInput("12a3")
        compose.waitForIdle()
        assertEquals("123", reported.last())
        compose.onNodeWithText("Resend").assertExists()
    }

    @Test fun phoneFieldDetectsTheCountryPrefixAndFormats() {
        // value is state written by the callback and read by the composition, so the field shows
        // exactly what it last reported.
        var value by mutableStateOf("")
        compose.setContent { ClerkPhoneNumberField(value = value, onValueChange = { value = it }) }
        // An empty field starts with the prefix of the country found on the device (here the locale's).
        settle { value == "+1" }
        compose.onNodeWithText("US").assertExists()
        // Replacing the text with "+44 7911-123456" stores "+447911123456" (plus sign and digits
        // only), shows it regrouped as "+44 7911 123456" and switches the country to GB.
        compose.onNodeWithText("+1").performTextReplacement("+44 7911-123456")
        compose.waitForIdle()
        assertEquals("+447911123456", value)
        compose.onNodeWithText("GB").assertExists()
        compose.onNodeWithText("+44 7911 123456").assertExists()
    }

    @Test fun passkeyRowMenuReachesRenameAndRemove() {
        val chosen = mutableListOf<String>()
        compose.setContent {
            UserProfilePasskeyRow(
                passkey = Passkey(id = "pk_1", name = "Work laptop", createdAt = 1_700_000_000_000L, updatedAt = 1_700_000_000_000L),
                onClickRename = { chosen += "rename" },
                onClickRemove = { chosen += "remove" },
            )
        }
        compose.onNodeWithText("Work laptop").assertExists()
        // The menu is opened again before Remove, so each choice comes from a fresh opening; both
        // callbacks must fire, in this order.
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Rename").performClick()
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitForIdle()
        assertEquals(listOf("rename", "remove"), chosen)
    }

    @Test fun socialRowSharesOneRowAmongThreeProviders() {
        val providers = persistentListOf(OAuthProvider.GOOGLE, OAuthProvider.APPLE, OAuthProvider.FACEBOOK)
        compose.setContent { ClerkSocialRow(providers) }
        // Each button is found by the tag built from its provider's strategy, and its bounds are
        // read relative to the root.
        val bounds = providers.map { compose.onNodeWithTag(ClerkTestTags.Auth.socialProviderButton(it.strategy)).fetchSemanticsNode().boundsInRoot }
        // A single distinct top edge means all three buttons sit on one row.
        assertEquals(1, bounds.map { it.top }.distinct().size)
        // Each button must end where or before the next one starts, and neighbouring widths may
        // differ by at most one pixel, so the row is split evenly; the bounds are printed on
        // failure.
        assertTrue("$bounds", bounds.zipWithNext().all { (left, right) -> left.right <= right.left && kotlin.math.abs(left.width - right.width) <= 1f })
    }

    /** A sign-in in progress for [email], as the sign-in screen leaves it. */
    private fun signInInProgress(email: String) = runBlocking {
        // The property is read only for the effect of touching it; its value is discarded.
        Backend.server
        // check throws when the sign-in does not start, failing the test during setup instead of
        // in a later step.
        check(Clerk.auth.signInWithOtp { this.email = email } is ClerkResult.Success)
    }

    /**
     * Returns the view model once its state is either Success or Error, leaving the callers to
     * assert which; the account the provider returns may differ from the one whose sign-in is in
     * progress.
     */
    private fun forgotPasswordWithGoogle(providerAccount: String): ForgotPasswordViewModel {
        signInInProgress("daniel@example.edu")
        val viewModel = ForgotPasswordViewModel()
        compose.setContent {
            SignInFactorOneForgotPasswordViewImpl(
                factors = persistentListOf(Factor(Strategy.EmailCode, "daniel@example.edu")),
                supportedExternalOAuthProviders = persistentListOf(OAuthProvider.GOOGLE),
                onUseAnotherMethodClicked = {},
                viewModel = viewModel,
            ) {}
        }
        // Confirms the screen listed the email-code factor before the provider button is used.
        compose.onNodeWithText("Email code to daniel@example.edu").assertExists()
        compose.onNodeWithTag(ClerkTestTags.Auth.socialProviderButton(OAuthProvider.GOOGLE.strategy)).performClick()
        // The device's browser opens the provider's page; the stand-in's consent sends it back to the app.
        val browser = shadowOf(RuntimeEnvironment.getApplication())
        // Polls until the view model has started an activity; nextStartedActivity then takes that
        // intent, and its URL goes to SdkStandIns.browse with the chosen account.
        settle { browser.peekNextStartedActivity() != null }
        SsoRedirect.complete(Uri.parse(SdkStandIns.browse(browser.nextStartedActivity.dataString, providerAccount)))
        // Waiting for Error too lets a failed redirect end in an assertion rather than a timeout.
        settle { viewModel.state.value is ResetPasswordViewState.Success || viewModel.state.value is ResetPasswordViewState.Error }
        return viewModel
    }

    @Test fun socialButtonSignsInThroughTheProviderRedirect() {
        // An account the backend already knows ends in a completed sign-in with a session.
        val state = forgotPasswordWithGoogle("amara@example.edu").state.value
        assertTrue("$state", state is ResetPasswordViewState.Success.SignIn)
        assertEquals("complete", (state as ResetPasswordViewState.Success.SignIn).signIn.status)
        assertEquals("amara@example.edu", state.signIn.identifier)
        assertTrue(Clerk.session != null)
    }

    @Test fun socialButtonWithANewAccountStartsASignUp() {
        // An unknown account turns into a sign-up carrying the provider's email address.
        val state = forgotPasswordWithGoogle("newcomer@example.edu").state.value
        assertTrue("$state", state is ResetPasswordViewState.Success.SignUp)
        assertEquals("newcomer@example.edu", (state as ResetPasswordViewState.Success.SignUp).signUp.emailAddress)
    }

    @Test fun completeProfileUpdatesTheSignUpOnTheService() {
        Backend.server
        // The sign-up is created with only an email address, so the service reports it as missing
        // requirements, which the view model must then fill in.
        val created = runBlocking { ClerkApi.request("POST", "/sign_ups", JSONObject().put("email_address", "ada@example.edu")) }
        // The raw response is decoded with SignUp's own json configuration, so it parses exactly
        // as the SDK would.
        val signUp = SignUp.json.decodeFromString(SignUp.serializer(), (created as ClerkResult.Success).value.toString())
        assertEquals("missing_requirements", signUp.status)
        val viewModel = CompleteProfileViewModel()
        compose.setContent {
            var first by remember { mutableStateOf("") }
            var last by remember { mutableStateOf("") }
            var agreed by remember { mutableStateOf(false) }
            ClerkMaterialTheme {
                Column {
                    ClerkTextField(value = first, onValueChange = { first = it }, label = "First name", modifier = Modifier.testTag("first"))
                    ClerkTextField(value = last, onValueChange = { last = it }, label = "Last name", modifier = Modifier.testTag("last"))
                    LegalConsentView(agreed, { agreed = it }, termsOfServiceUrl = "https://example.com/terms", privacyPolicyUrl = null)
                    // The lambda reads first, last and agreed at click time, so the button sends
                    // whatever the fields hold then.
                    ClerkButton(text = "Continue", onClick = { viewModel.updateSignUp(signUp, first, last, agreed) })
                }
            }
        }
        compose.onNodeWithTag("first").performTextInput("Ada")
        compose.onNodeWithTag("last").performTextInput("Lovelace")
        // The consent view has no tag, so its checkbox is found by role; exactly one checkbox must
        // be on screen.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        compose.onNodeWithText("Continue").performClick()
        // Waits for any state past Idle and Loading; the cast below then fails the test if that
        // state is not Success.
        settle { viewModel.state.value !is CompleteProfileViewModel.State.Loading && viewModel.state.value !is CompleteProfileViewModel.State.Idle }
        val updated = (viewModel.state.value as CompleteProfileViewModel.State.Success).signUp
        assertEquals("complete", updated.status)
        assertEquals("Ada" to "Lovelace", updated.firstName to updated.lastName)
        assertTrue(updated.legalAcceptedAt != null)
    }

    @Test fun passkeyMadeInTheProfileSignsInLater() {
        Backend.signIn("amara@example.edu")
        // The credential manager is set before the passkey is created, and the same one stays in
        // PasskeyService for the sign-in later in this test.
        PasskeyService.credentialManager = CredentialManagerStandIn()
        val profile = UserProfilePasskeyViewModel()
        // Needs the session Backend.signIn created; without one the non-null assertion throws.
        profile.createPasskey(Clerk.session!!.user)
        settle { profile.state.value !is UserProfilePasskeyViewModel.State.Loading }
        assertEquals(UserProfilePasskeyViewModel.State.Success, profile.state.value)

        runBlocking { Clerk.signOut() }
        // Signing out and starting a fresh sign-in gives the passkey view a sign-in in progress to
        // finish.
        signInInProgress("amara@example.edu")
        var done = false
        compose.setContent { SignInFactorTwoPasskeyView(factor = Factor(Strategy.Passkey, "amara@example.edu")) { done = true } }
        compose.onNodeWithText("Continue").performClick()
        // done is set only by the view's completion callback.
        settle { done }
        assertTrue(Clerk.session != null)
    }
}
