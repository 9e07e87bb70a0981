/*
 * Tests NetworkRequestManager and ErrorHandler against a real HttpServer on the stub port, so
 * headers, bodies and statuses are seen as they travel. Calls go through runBlocking because the
 * manager's methods suspend. Every answer other than a success becomes an ApiException whose
 * errorCode is the HTTP status, or 408 when the host can't be reached. ErrorHandler sorts these
 * exceptions into statuses that end the flow and warnings that are shown as a toast.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import io.talbevo.sdk.R
import io.talbevo.sdk.STUB_PORT
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.exceptions.ApiException
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same preferences file the SDK reads session values from; values put here become request
     * headers.
     */
    private val preferences = PreferencesStore(app.getSharedPreferences("talbevo_preferences", 0))
    /**
     * One entry per request, in arrival order; only the first value of each header is kept.
     */
    private val requests = ArrayList<Map<String, String?>>()
    private val bodies = ArrayList<String>()

    /**
     * A server that records each request's headers and body and answers with the status the path
     * names: 302 and 204 with no body, 502 with a page of its own, other errors with JSON.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", STUB_PORT), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders.keys.associateWith { exchange.requestHeaders.getFirst(it) }
            bodies += String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            // The status to answer with is the last path segment; for example, "api/v1/403"
            // answers 403.
            val code = exchange.requestURI.path.substringAfterLast('/').toInt()
            val body = when (code) {
                // A JSON string literal. makeRequest gives this body back with its quotes, while
                // makeMultipartRequest gives back the decoded text done.
                200 -> "\"done\""
                502 -> "<html>Bad gateway</html>"
                else -> """{"error":"E$code","message":"M$code"}"""
            }
            // A length of -1 tells HttpServer that no body follows, which is what 204 requires.
            if (code == 204 || code == 302) exchange.sendResponseHeaders(code, -1) else {
                // body.length counts chars, and every answer here is ASCII, so it equals the byte
                // count.
                exchange.sendResponseHeaders(code, body.length.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            exchange.close()
        }
        start()
    }

    @After
    fun stop() = server.stop(0)

    private fun request(path: String) = runBlocking {
        NetworkRequestManager(app, preferences).makeRequest(path, NetworkRequestManager.HttpMethod.GET, mapOf("Authorization" to "Bearer t"), null, String::class.java)
    }

    private fun upload(path: String, value: String, context: Context = app) = runBlocking {
        // A multipart POST with one text field, "name", and no file part.
        NetworkRequestManager(context, preferences).makeMultipartRequest(path, null, mapOf("name" to value), null, String::class.java)
    }

    @Test
    fun requestsCarryTheSessionHeadersAndAnswersMapToResultsOrApiExceptions() {
        preferences.putString("key_session_id", "s-1")
        // An empty value, to show that such a header is left out.
        preferences.putString("key_nonce", "")

        assertEquals("\"done\"", request("api/v1/200"))
        val headers = requests.single()
        assertEquals("Bearer t", headers["Authorization"])
        // HttpServer normalizes header names to an upper first letter and lower case after that,
        // hence "Uq-session-id".
        assertEquals("s-1", headers["Uq-session-id"])
        // an empty value leaves its header out
        assertEquals(false, headers.containsKey("Uq-nonce"))
        // The header is Base64 of a JSON object, encoded with NO_WRAP so that no line breaks end
        // up in the header.
        val device = JSONObject(String(Base64.decode(headers["Uq-device-info"], Base64.NO_WRAP)))
        assertEquals("1.10.0.PROD", device.getString("sdkVersion"))
        assertEquals("Android", device.getString("devicePlatform"))

        // A 204 with no body yields null rather than an exception.
        assertNull(request("api/v1/204"))
        val error = assertThrows(ApiException::class.java) { request("api/v1/403") }
        // errorCode is the status, errorMessage is the JSON "error" field, and errorReason is the
        // "message" field.
        assertEquals(listOf(403, "E403", "M403"), listOf(error.errorCode, error.errorMessage, error.errorReason))
    }

    @Test
    fun multipartFieldsAreSentAsUtf8() {
        assertEquals("done", upload("api/v1/200", "Zoë Ağaoğlu"))
        // The server decodes the body as UTF-8, so the non-ASCII value matches only if it was sent
        // as UTF-8. In multipart, a part's value follows a blank line after its headers and ends
        // with CRLF.
        assertTrue(bodies.single().contains("\r\n\r\nZoë Ağaoğlu\r\n"))
    }

    @Test
    fun answersWithNoJsonErrorAndUnknownHostsStillGiveApiExceptions() {
        // A 302 has no body and a 502 carries an HTML page, so neither has the JSON error fields;
        // both still give an ApiException with the status.
        for (code in listOf(302, 502)) {
            assertEquals(code, assertThrows(ApiException::class.java) { request("api/v1/$code") }.errorCode)
            assertEquals(code, assertThrows(ApiException::class.java) { upload("api/v1/$code", "x") }.errorCode)
        }
        // a host app's base URL whose host can't be resolved: 408, as for a lost network
        val nowhere = object : ContextWrapper(app) {
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
                // Any string looked up through these resources, the base URL among them, is this
                // address, and a .invalid host never resolves.
                override fun getString(id: Int) = "http://talbevo.invalid/"
            }
        }
        val post = assertThrows(ApiException::class.java) {
            runBlocking { NetworkRequestManager(nowhere, preferences).makeRequest("api/v1/200", NetworkRequestManager.HttpMethod.POST, null, mapOf("a" to 1), String::class.java) }
        }
        // A POST with a JSON body is mapped to 408 the same way.
        assertEquals(408, post.errorCode)
        assertEquals(408, assertThrows(ApiException::class.java) { upload("api/v1/200", "x", nowhere) }.errorCode)
    }

    @Test
    fun errorHandlerEndsTheFlowOnlyForStatusesThatCannotBeRetried() {
        // Collects the statuses the handler passes to the listener; only the flow-ending ones
        // arrive here.
        val statuses = ArrayList<ErrorStatus>()
        val listener = StatusListener { _, status -> statuses += status }
        val handler = ErrorHandler(app)
        fun handle(error: Throwable) = handler.handleError(listener, error, true)

        // A 401, and a 400 with the code SESSION_EXPIRED_OR_NOT_FOUND, both count as an invalid
        // session.
        assertEquals(ErrorStatus.INVALID_SESSION, handle(ApiException(401, "", "")))
        assertEquals(ErrorStatus.INVALID_SESSION, handle(ApiException(400, "SESSION_EXPIRED_OR_NOT_FOUND", "")))
        assertEquals(ErrorStatus.FORBIDDEN, handle(ApiException(403, "", "")))
        assertEquals(ErrorStatus.PAYLOAD_ERROR, handle(ApiException(413, "", "")))
        // A status with no mapping of its own, such as 404, ends the flow as UNEXPECTED_ERROR.
        assertEquals(ErrorStatus.UNEXPECTED_ERROR, handle(ApiException(404, "", "")))
        assertEquals(5, statuses.size)

        // the first server error only warns, the next one ends the flow
        assertNull(handle(ApiException(500, "", "")))
        assertEquals(app.getString(R.string.uq_error_internal_error), ShadowToast.getTextOfLatestToast())
        assertEquals(ErrorStatus.INTERNAL_ERROR, handle(ApiException(503, "", "")))

        // warnings: a lost network, a refused input, anything that is no API answer
        assertNull(handle(ApiException(408, "", "")))
        // Each warning returns null and is shown as a toast with its own string resource.
        assertEquals(app.getString(R.string.uq_error_network_unavailable), ShadowToast.getTextOfLatestToast())
        assertNull(handle(ApiException(400, "FACE_NO_MATCH", "")))
        assertEquals(app.getString(R.string.uq_error_face_no_match), ShadowToast.getTextOfLatestToast())
        assertNull(handle(IllegalStateException()))
        assertEquals(app.getString(R.string.uq_error_something_wrong), ShadowToast.getTextOfLatestToast())
        // Warnings never reach the listener, so only the 503 adds to the five earlier statuses.
        assertEquals(6, statuses.size)
    }
}
