package org.fenveto.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dradalin.api.Clerk
import com.dradalin.api.auth.signInWithOtp
import com.dradalin.api.auth.types.Strategy
import com.dradalin.api.network.model.factor.Factor
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.ui.ClerkColors
import com.dradalin.api.ui.ClerkTheme
import com.dradalin.ui.auth.AuthState
import com.dradalin.ui.core.composition.LocalAuthState
import com.dradalin.ui.signin.code.SignInFactorCodeView
import kotlinx.coroutines.launch

/**
 * Sign-in by email: the address gets a one-time code, which the SDK's code view then checks. Back
 * from the code goes to the address again; a completed sign-in calls [onSignedIn].
 */
@Composable
fun SignInScreen(onBack: () -> Unit, onSignedIn: () -> Unit) {
    var email by rememberSaveable { mutableStateOf("") }
    // The address the code went to; null while the address is still being entered.
    var codeSentTo by rememberSaveable { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    val sentTo = codeSentTo
    if (sentTo != null) {
        val authState = remember { AuthState(onNavigateBack = { codeSentTo = null }) }
        val colors = MaterialTheme.colorScheme
        CompositionLocalProvider(LocalAuthState provides authState) {
            SignInFactorCodeView(
                factor = Factor(Strategy.EmailCode, safeIdentifier = sentTo),
                clerkTheme = ClerkTheme(
                    colors = ClerkColors(
                        primary = colors.primary, background = colors.background, foreground = colors.onBackground,
                        mutedForeground = colors.onSurfaceVariant, danger = colors.error,
                    ),
                ),
                onAuthComplete = onSignedIn,
            )
        }
        return
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.safeDrawingPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            IconButton(onClick = onBack) { nativeIcon("arrow-left") }
            Eyebrow("Sign in")
            Display("Welcome back to your space.", 34)
            Text("We email you a one-time code; no password needed.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; error = null },
                label = { Text("Email address") },
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                colors = fenvetoFieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(
                onClick = {
                    sending = true
                    scope.launch {
                        // The builder refuses an empty address itself, before any request.
                        when (val result = Clerk.auth.signInWithOtp { this.email = email }) {
                            is ClerkResult.Success -> codeSentTo = email.trim()
                            is ClerkResult.Failure -> error = result.error?.message ?: "The code could not be sent. Try again."
                        }
                        sending = false
                    }
                },
                enabled = !sending,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            ) { Text("Send code") }
        }
    }
}
