/*
 * Starts the Robolectric application twice: with no stored user no fetch has begun, and after a
 * login a second onCreate call begins fetching.
 */
package com.elrilix.whitelabel

import com.elrilix.whitelabel.model.Client
import com.elrilix.whitelabel.model.User
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WhiteLabelApplicationTest {
    @Test
    fun startFetchesOnlyForASignedInUser() {
        val app = RuntimeEnvironment.getApplication() as WhiteLabelApplication
        assertFalse(app.syncManager.fetchDataManager.hasStartedFetches)

        // signed in before the next start: that start fetches
        app.accountManager.login("token", User(1, Client(1)))
        // Runs the start again by hand so that it sees the user stored just above.
        app.onCreate()
        val manager = app.syncManager.fetchDataManager
        assertTrue(manager.hasStartedFetches)
        // Polls until nothing is pending or running, so the test ends with its fetches settled.
        while (manager.fetchesPending.value || manager.fetchesInProgress.value.isNotEmpty()) {
            Thread.sleep(20)
        }
    }
}
