package com.dradalin.ui.organizationprofile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import com.dradalin.api.network.model.error.ClerkErrorResponse
import com.dradalin.api.network.serialization.ClerkResult
import com.dradalin.api.network.serialization.errorMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Runs a profile screen's call to the service. It lives in the profile's view model store, so a
 * call that ends the screen (leaving the organization) still finishes and reports.
 */
internal class OrganizationTaskViewModel : ViewModel() {
    val running = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    fun <T> run(call: suspend () -> ClerkResult<T, ClerkErrorResponse>, onSuccess: suspend (T) -> Unit) {
        if (running.value) return
        running.value = true
        viewModelScope.launch {
            when (val result = call()) {
                is ClerkResult.Success -> onSuccess(result.value)
                is ClerkResult.Failure -> error.value = result.errorMessage
            }
            running.value = false
        }
    }
}

/** Shows the task's errors in [snackbar], one at a time. */
@Composable
internal fun OrganizationTaskViewModel.ErrorsIn(snackbar: SnackbarHostState) {
    val message by error.collectAsStateWithLifecycle()
    LaunchedEffect(message) {
        message?.let {
            snackbar.showSnackbar(it)
            error.value = null
        }
    }
}
