package org.fenveto.app

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.dradalin.api.Clerk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyApiTest {
    private fun failure(block: suspend () -> Unit): String? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.message

    @Test fun signedInCallReachesTheServerAndReturnsItsState() = runBlocking {
        Backend.signIn("amara@example.edu")
        assertEquals("amara", StudyApi.call("me").getJSONObject("student").getString("username"))
    }

    @Test fun rulesOfTheClient() {
        Backend.server
        runBlocking { Clerk.signOut() }
        // Signed out, media refuses before it opens the file (which doesn't exist).
        assertEquals("Sign in to use chat attachments.", failure { StudyApi.media(ApplicationProvider.getApplicationContext(), Uri.parse("content://nowhere/file")) })
        // A non-2xx reply shows the server's error text.
        assertEquals("Sign in to continue.", failure { StudyApi.call("me") })
        // A reply that isn't JSON (here a PDF) gives the generic message.
        val pdf = runBlocking { StudyApi.call("library") }.getJSONArray("materials").getJSONObject(0).getString("id")
        assertEquals("The study service is unavailable. Please try again shortly.", failure { StudyApi.endpoint("/api/materials?id=$pdf", authenticated = false) })
    }
}
