/*
 * Runs NetworkService against a MockWebServer and checks the method, path, headers and body of
 * each request as the server receives them, in call order. The service gets the server's root URL,
 * an empty list and the test's own AccountManager. Logging in on that manager therefore sets the
 * token that later calls send.
 */
package com.elrilix.whitelabel.network

import com.elrilix.whitelabel.WhiteLabelApplication
import com.elrilix.whitelabel.model.Answer
import com.elrilix.whitelabel.model.Image
import com.elrilix.whitelabel.model.Note
import com.elrilix.whitelabel.model.Signature
import com.elrilix.whitelabel.model.User
import com.elrilix.whitelabel.synchelper.model.Synchronization
import com.elrilix.whitelabel.synchelper.model.SynchronizationType
import com.elrilix.whitelabel.util.AccountManager
import java.io.File
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import retrofit2.HttpException
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    /**
     * The server is started at construction so that its URL exists when the service is built
     * below.
     */
    private val server = MockWebServer().apply { start() }
    private val app = RuntimeEnvironment.getApplication()
    private val gson = WhiteLabelApplication.createGson()
    private val accountManager = AccountManager(app, gson)
    private val service = NetworkService(app, server.url("/").toString(), emptyList(), gson, accountManager)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each body becomes one queued 200 response, and the server answers requests in queue order.
     */
    private fun enqueue(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    /**
     * Takes the next recorded request, blocking until one arrives, and asserts its method and its
     * full path with query.
     */
    private fun next(method: String, path: String): RecordedRequest =
            server.takeRequest().also { assertEquals(method, it.method); assertEquals(path, it.path) }

    @Test
    fun signInSendsFormAndTokensAndReportsHttpErrors() {
        accountManager.login("stored", User(id = 1))
        // Six bodies cover the six calls made before the 400 case, one per request.
        enqueue("""{"token":"abc"}""", """{"id":2}""", """{"count":0,"next":null,"previous":null,"results":[]}""", "{}", "{}", "{}")
        val token = service.getToken("demo", "pw").toBlocking().single().token!!
        assertEquals("username=demo&password=pw", next("POST", "/api/auth/token/").body.readUtf8())
        assertEquals(2L, service.getUser(token).toBlocking().single().id)
        // getUser sends the token it is given, not the stored one.
        assertEquals("Token abc", next("GET", "/api/auth/user/").getHeader("Authorization"))

        accountManager.login(token, User(id = 2))
        service.getForms(1, null).toBlocking().single()
        // After login, the stored token is sent on an ordinary call.
        assertEquals("Token abc", server.takeRequest().getHeader("Authorization"))

        // A raw call on the service's client still passes its interceptors: the path gains a
        // trailing slash and the query stays.
        service.okHttpClient.newCall(Request.Builder().url(server.url("/api/x?a=1")).build()).execute().close()
        next("GET", "/api/x/?a=1")

        service.resetUsername("a@b.c").toBlocking().single()
        assertEquals("""{"email":"a@b.c"}""", next("POST", "/api/auth/forgot_username/").body.readUtf8())
        service.resetPassword("demo").toBlocking().single()
        next("POST", "/api/auth/forgot_password/")

        // A 400 reaches the caller as an HttpException that carries the code.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"non_field_errors":["bad"]}"""))
        val e = assertThrows(HttpException::class.java) { service.getToken("demo", "bad").toBlocking().single() }
        assertEquals(400, e.code())
    }

    @Test
    fun recordsWithIdAreUpdatedAndNewOnesCreated() {
        enqueue("""{"id":1}""", """{"id":5}""", """{"id":9}""", """{"synchronised":true}""")
        // A note without a server id is created by POST, while one with id 5 is updated by PUT to
        // its own path.
        service.postNote(Note()).toBlocking().single()
        next("POST", "/api/notes/")
        service.postNote(Note(id = 5)).toBlocking().single()
        next("PUT", "/api/notes/5/")

        val answer = Answer(id = 9, externalQuestionId = 3, clientObjectKey = "k")
        // Only the image that has an id is listed in image_ids, and the body uses the server's
        // snake_case names.
        service.postAnswer(answer, listOf(Image(id = 4), Image()), emptyList(), emptyList()).toBlocking().single()
        val body = next("PUT", "/api/answers/9/").body.readUtf8()
        listOf("\"question_id\":3", "\"client_object_key\":\"k\"", "\"image_ids\":[4]").forEach {
            assertTrue(body, body.contains(it))
        }

        service.updateRootStatus(Synchronization(SynchronizationType.REPORT, 7, true)).toBlocking().single()
        // The status call PUTs only the flag, to the status path of report 7.
        assertEquals("""{"synchronised":true}""", next("PUT", "/api/reports/7/status/").body.readUtf8())
    }

    @Test
    fun signatureWithIdFlaggedDeletedIsDeletedOtherwisePosted() {
        accountManager.login("t", User(id = 1))
        enqueue("""{"id":3}""", """{"id":4}""")
        // With an id and the deleted flag, the signature is deleted on the server. Without an id
        // it is posted despite the flag, carrying image_id.
        service.postSignature(Signature(id = 3, externalImageId = 8, isDeleted = true)).toBlocking().single()
        next("DELETE", "/api/signatures/3/")
        service.postSignature(Signature(externalImageId = 8, isDeleted = true)).toBlocking().single()
        assertTrue(next("POST", "/api/signatures/").body.readUtf8().contains("\"image_id\":8"))
    }

    @Test
    fun imagesAreUploadedCopiedSkippedOrDeleted() {
        // A real file is needed because its contents are sent as the image part.
        val file = File.createTempFile("img", ".jpg").apply { writeText("jpeg"); deleteOnExit() }
        enqueue("""{"id":1}""", """{"id":13}""", """{"id":6}""")
        service.uploadImage(Image(filename = file.path, isVisible = true, lat = 1.5, lng = 2.5)).toBlocking().single()
        val upload = next("POST", "/api/images/")
        assertTrue(upload.getHeader("Content-Type")!!.startsWith("multipart/form-data"))
        val body = upload.body.readUtf8()
        // Reads one multipart field: the text after the blank line of its header block, up to the
        // next CRLF.
        fun part(name: String) = body.substringAfter("name=\"$name\"").substringAfter("\r\n\r\n").substringBefore("\r\n")
        assertEquals("jpeg", part("image"))
        assertEquals("true", part("is_visible"))
        assertEquals("1.5", part("lat"))
        assertEquals("2.5", part("lon"))

        // This filename form makes a copy request for image 12 instead of an upload.
        service.uploadImage(Image(filename = "copy:12")).toBlocking().single()
        next("POST", "/api/images/12/copy/")

        val before = server.requestCount
        // A missing local file with a url set sends nothing and returns the image with its url, so
        // requestCount stays the same.
        val echoed = service.uploadImage(Image(filename = file.path + ".gone", url = "http://img/1")).toBlocking().single()
        assertEquals("http://img/1", echoed.url)
        assertEquals(before, server.requestCount)

        // A deleted image with an id is removed with DELETE.
        service.uploadImage(Image(id = 6, isDeleted = true)).toBlocking().single()
        next("DELETE", "/api/images/6/")
    }

    @Test
    fun getAllPagesWalksUntilNextIsNullAndEmitsOnce() {
        // Three pages are linked by next, and the last one has a null next.
        enqueue("""{"count":3,"next":"p2","previous":null,"results":[]}""",
                """{"count":3,"next":"p3","previous":"p1","results":[]}""",
                """{"count":3,"next":null,"previous":"p2","results":[]}""")
        // getAllPages calls the lambda with page numbers 1, 2 and 3 until next is null, and emits
        // one value for the whole walk.
        val emitted = service.getAllPages { service.getForms(it, null) }.toList().toBlocking().single()
        assertEquals(1, emitted.size)
        assertEquals(3, server.requestCount)
        assertEquals(listOf("1", "2", "3"), List(3) { server.takeRequest().requestUrl!!.queryParameter("page") })
    }
}
