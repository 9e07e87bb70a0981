package io.talbevo.sdk.core.network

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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferencesStore(app.getSharedPreferences("talbevo_preferences", 0))
    private val requests = ArrayList<Map<String, String?>>()

    /** A server that records each request's headers and answers with the status the path names. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", STUB_PORT), 0).apply {
        createContext("/") { exchange ->
            requests += exchange.requestHeaders.keys.associateWith { exchange.requestHeaders.getFirst(it) }
            val code = exchange.requestURI.path.substringAfterLast('/').toInt()
            val body = if (code == 200) "\"done\"" else """{"error":"E$code","message":"M$code"}"""
            if (code == 204) exchange.sendResponseHeaders(204, -1) else {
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

    @Test
    fun requestsCarryTheSessionHeadersAndAnswersMapToResultsOrApiExceptions() {
        preferences.putString("key_session_id", "s-1")
        preferences.putString("key_nonce", "")

        assertEquals("\"done\"", request("api/v1/200"))
        val headers = requests.single()
        assertEquals("Bearer t", headers["Authorization"])
        assertEquals("s-1", headers["Uq-session-id"])
        // an empty value leaves its header out
        assertEquals(false, headers.containsKey("Uq-nonce"))
        val device = JSONObject(String(Base64.decode(headers["Uq-device-info"], Base64.NO_WRAP)))
        assertEquals("1.10.0.PROD", device.getString("sdkVersion"))
        assertEquals("Android", device.getString("devicePlatform"))

        assertNull(request("api/v1/204"))
        val error = assertThrows(ApiException::class.java) { request("api/v1/403") }
        assertEquals(listOf(403, "E403", "M403"), listOf(error.errorCode, error.errorMessage, error.errorReason))
    }

    @Test
    fun errorHandlerEndsTheFlowOnlyForStatusesThatCannotBeRetried() {
        val statuses = ArrayList<ErrorStatus>()
        val listener = StatusListener { _, status -> statuses += status }
        val handler = ErrorHandler(app)
        fun handle(error: Throwable) = handler.handleError(listener, error, true)

        assertEquals(ErrorStatus.INVALID_SESSION, handle(ApiException(401, "", "")))
        assertEquals(ErrorStatus.INVALID_SESSION, handle(ApiException(400, "SESSION_EXPIRED_OR_NOT_FOUND", "")))
        assertEquals(ErrorStatus.FORBIDDEN, handle(ApiException(403, "", "")))
        assertEquals(ErrorStatus.PAYLOAD_ERROR, handle(ApiException(413, "", "")))
        assertEquals(ErrorStatus.UNEXPECTED_ERROR, handle(ApiException(404, "", "")))
        assertEquals(5, statuses.size)

        // the first server error only warns, the next one ends the flow
        assertNull(handle(ApiException(500, "", "")))
        assertEquals(app.getString(R.string.uq_error_internal_error), ShadowToast.getTextOfLatestToast())
        assertEquals(ErrorStatus.INTERNAL_ERROR, handle(ApiException(503, "", "")))

        // warnings: a lost network, a refused input, anything that is no API answer
        assertNull(handle(ApiException(408, "", "")))
        assertEquals(app.getString(R.string.uq_error_network_unavailable), ShadowToast.getTextOfLatestToast())
        assertNull(handle(ApiException(400, "FACE_NO_MATCH", "")))
        assertEquals(app.getString(R.string.uq_error_face_no_match), ShadowToast.getTextOfLatestToast())
        assertNull(handle(IllegalStateException()))
        assertEquals(app.getString(R.string.uq_error_something_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(6, statuses.size)
    }
}
