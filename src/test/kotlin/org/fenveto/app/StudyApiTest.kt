package org.fenveto.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyApiTest {
    @Test fun signedInCallReachesTheServerAndReturnsItsState() = runBlocking {
        Backend.signIn("amara@example.edu")
        assertEquals("amara", StudyApi.call("me").getJSONObject("student").getString("username"))
    }
}
