/*
 * Test fixture that builds the app's sync stack (sync manager, network service, database and
 * logged-in account) against a MockWebServer. The dispatcher records each request, then answers
 * with the status from errors for that path, or with the JSON array from rows wrapped in a
 * one-page result envelope. Tests fill rows or errors, call fetchAll, then check requested() and
 * db.
 */
package com.elrilix.whitelabel.syncmanager

import com.elrilix.whitelabel.WhiteLabelApplication
import com.elrilix.whitelabel.db.DbOpenHelper
import com.elrilix.whitelabel.model.Client
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.network.NetworkService
import com.elrilix.whitelabel.synchelper.SyncHelper
import com.elrilix.whitelabel.util.AccountManager
import com.elrilix.whitelabel.util.Config
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** The app's sync parts, joined as the app joins them, against a local server that answers [rows]. */
class SyncFixture(config: Config = Config()) {
    val rows = mutableMapOf<String, String>()
    val errors = mutableMapOf<String, Int>()
    /**
     * Thread-safe list, because the dispatcher adds to it on server threads while the test thread
     * reads it.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val url = request.requestUrl!!
                val path = url.encodedPath.removePrefix("/")
                // A configured error code wins over any rows for the same path.
                errors[path]?.let { return MockResponse().setResponseCode(it) }
                // A key like "items?client" is chosen when the request carries a client query
                // parameter, whatever its value; otherwise the bare path is the key, and a missing
                // row answers an empty list.
                val key = rows.keys.firstOrNull { it.startsWith("$path?") && url.queryParameter(it.substringAfter("?")) != null } ?: path
                return MockResponse().setBody("""{"count":1,"next":null,"previous":null,"results":${rows[key] ?: "[]"}}""")
            }
        }
    }
    private val app = RuntimeEnvironment.getApplication()
    private val gson = WhiteLabelApplication.createGson()
    val accountManager = AccountManager(app, gson).apply { login("token", User(1, Client(1))) }
    private val openHelper = DbOpenHelper(app, null)
    val syncManager = SyncManager(app, openHelper.createStorIO(), openHelper,
            NetworkService(app, server.url("/").toString(), emptyList(), gson, accountManager),
            gson, app.getSharedPreferences("sync", 0), accountManager, config, SyncHelper())
    val manager = syncManager.fetchDataManager
    val db = syncManager.db

    /**
     * Matches the exact path and ignores the query string.
     */
    fun requested(path: String) = requests.filter { it.requestUrl!!.encodedPath == "/$path" }

    /**
     * Polls every 20 ms and fails the test with the given message once 20 seconds pass.
     */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue(what, System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Waits until the asset load and every fetch are done. */
    fun awaitFetches() = await("fetches still running") {
        !manager.fetchesPending.value && manager.fetchesInProgress.value.isEmpty()
    }

    fun fetchAll() {
        manager.fetchData()
        awaitFetches()
    }

    companion object {
        const val T1 = "2026-11-01T10:00:00.000Z"
        const val T2 = "2026-11-02T10:00:00.000Z"
    }
}
