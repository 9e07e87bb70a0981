/*
 * Sends JSON and multipart HTTP requests to the configured API base URL on the IO dispatcher and
 * turns each response into a typed result, null, or an ApiException. Both request methods attach
 * the same identity headers: Base64 device info, plus session ID, nonce and user ID when those
 * stored values are non-empty. A 2xx reply is read as text and parsed. A 204 gives null. Any other
 * status has its error body read by readErrorText and turned into an exception by apiException. An
 * unknown host becomes an ApiException with code 408.
 */
package io.talbevo.sdk.core.network

import android.content.Context
import android.os.Build
import android.util.Base64
import io.talbevo.sdk.core.ApiConfig
import io.talbevo.sdk.core.data.PreferencesStore
import io.talbevo.sdk.core.domain.model.DeviceInfo
import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.utils.JsonUtils
import io.talbevo.sdk.core.utils.TalbevoLogger
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the base URL and the preferences store that supplies device, session, nonce and user
 * values for every request header set.
 */
class NetworkRequestManager(context: Context, val preferencesStore: PreferencesStore) {

    /**
     * Read once at construction. Each request URL is this value plus the path, joined with no
     * separator added, so the path must carry its own leading slash when the base has no trailing
     * one.
     */
    private val baseUrl: String = ApiConfig.getApiBaseUrl(context)

    enum class HttpMethod {
        GET,
        POST,
        PUT
    }

    suspend fun <T : Any> makeRequest(
        path: String,
        method: HttpMethod,
        headers: Map<String, String>?,
        body: Any?,
        outputClass: Class<T>
    ): T? {
        // The blocking connect, write and read all run on the IO dispatcher, so callers can
        // suspend on this from the main thread.
        return withContext(Dispatchers.IO) {
            val url = URL(baseUrl + path)
            TalbevoLogger.log("----http url", baseUrl + path)
            // openConnection returns a non-HTTP connection for other URL schemes; those are
            // rejected here, before any header is set.
            val connection = url.openConnection().let {
                if (it is HttpURLConnection) {
                    it
                } else throw Exception("Cannot open HttpURLConnection")
            }.apply {
                requestMethod = method.name
                // Timeouts are in milliseconds: 15 seconds to connect, 40 seconds waiting on each
                // read.
                connectTimeout = 15000
                readTimeout = 40000
                setUseCaches(false)
                // Redirects are not followed, so a 3xx status reaches the error branch below.
                instanceFollowRedirects = false
                // GET requests get no output stream and no JSON content headers; only POST and PUT
                // send them.
                if (method != HttpMethod.GET) {
                    doOutput = true
                    if (body != null) {
                        // Chunked streaming lets the body be written without knowing its length
                        // first; a chunk length of 0 asks for the default chunk size.
                        setChunkedStreamingMode(0)
                        setRequestProperty("Transfer-Encoding", "chunked")
                    }
                    setRequestProperty("Content-Type", "application/json; utf-8")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("Accept", "application/json")
                }
            }

            // Caller headers are applied after the defaults, so they can replace Content-Type or
            // Accept. The UQ headers set afterwards replace any caller header of the same name.
            headers?.forEach {
                connection.setRequestProperty(it.key, it.value)
            }

            val deviceNfcAvailable =
                preferencesStore.sharedPreferences.getBoolean("key_device_nfc_available", false)

            // The device description is serialised to JSON and then Base64 encoded with NO_WRAP,
            // so the header value has no line breaks.
            val deviceInfoString = JsonUtils.getObjectMapper().writeValueAsString(
                DeviceInfo().apply {
                    deviceManufacturer = Build.MANUFACTURER
                    deviceModel = Build.MODEL
                    deviceVersion = Build.VERSION.RELEASE
                    sdkVersion = "1.10.0.PROD"
                    this.deviceNfcAvailable = deviceNfcAvailable.toString()
                }
            ).toByteArray(Charsets.UTF_8)
            connection.setRequestProperty(
                "UQ-Device-Info",
                Base64.encodeToString(deviceInfoString, Base64.NO_WRAP)
            )

            val sessionId = preferencesStore.getString("key_session_id")
            // Session, nonce and user headers are left off entirely when the stored value is null
            // or empty.
            if (!sessionId.isNullOrEmpty()) {
                connection.setRequestProperty("UQ-Session-ID", sessionId)
            }

            val nonce = preferencesStore.getString("key_nonce")
            if (!nonce.isNullOrEmpty()) {
                connection.setRequestProperty("UQ-Nonce", nonce)
            }
            val userId = preferencesStore.getString("KEY_USER_ID")
            if (!userId.isNullOrEmpty()) {
                connection.setRequestProperty("UQ-User-ID", userId)
            }

            connection.requestProperties.forEach {
                "${it.key}:${it.value}".also {
                    TalbevoLogger.log("http headers", it)
                }
            }

            try {
                // A POST or PUT with a null body writes nothing. The output stream is closed by
                // use after the JSON bytes are written.
                if (body != null) {
                    connection.outputStream.use { os ->
                        JsonUtils.getObjectMapper().writeValueAsString(body)
                            .toByteArray(StandardCharsets.UTF_8)
                            .let { os.write(it, 0, it.size) }
                    }
                }

                // Reading responseCode completes the request. A 201 is read and parsed, a 204
                // returns null without touching the body, and a 302 or 404 goes to the error
                // branch.
                return@withContext if (connection.responseCode in (200..299)) {
                    if (connection.responseCode == 204) {
                        return@withContext null
                    }
                    val inputStream = connection.inputStream
                    val response = BufferedReader(InputStreamReader(inputStream)).use(BufferedReader::readText)
                        .also {
                            TalbevoLogger.log(
                                "----http result",
                                it
                            )
                        }
                    // The outputClass decides whether the text is returned as it is or parsed as
                    // JSON.
                    parseResponse(response, outputClass)
                } else {
                    // The error body is read before it is logged and turned into an ApiException.
                    val errorString = readErrorText(connection.errorStream)

                    TalbevoLogger.log(
                        "----http result",
                        "${connection.responseCode} $errorString"
                    )

                    throw apiException(connection.responseCode, errorString)
                }
            } catch (e: Exception) {
                TalbevoLogger.logThrowable("----http request", e)
                // This catch also receives the ApiException thrown above and rethrows it after
                // logging. Only UnknownHostException is replaced, by a 408 with an empty error and
                // an empty message.
                when (e) {
                    is UnknownHostException -> throw ApiException(408, "", "")
                    else -> throw e
                }
            } finally {
                // Runs after a return as well as after a throw, so the connection is released on
                // every path.
                connection.disconnect()
            }
        }
    }

    suspend fun <T : Any> makeMultipartRequest(
        path: String,
        headers: Map<String, String>?,
        fields: Map<String, String>?,
        files: List<MultipartFile>?,
        outputClass: Class<T>
    ): T? {
        return withContext(Dispatchers.IO) {
            // A mutable copy lets the UQ headers be added without changing the caller's map. Later
            // assignments replace caller entries with the same key.
            val headersTemp: MutableMap<String, String> = mutableMapOf()
            headers?.forEach { headersTemp[it.key] = it.value }

            val deviceNfcAvailable =
                preferencesStore.sharedPreferences.getBoolean("key_device_nfc_available", false)

            val deviceInfoString = JsonUtils.getObjectMapper().writeValueAsString(
                DeviceInfo().apply {
                    deviceManufacturer = Build.MANUFACTURER
                    deviceModel = Build.MODEL
                    deviceVersion = Build.VERSION.RELEASE
                    sdkVersion = "1.10.0.PROD"
                    this.deviceNfcAvailable = deviceNfcAvailable.toString()
                }
            ).toByteArray(Charsets.UTF_8)
            // Built the same way as in makeRequest, so both request methods send an identical
            // device header.
            headersTemp["UQ-Device-Info"] = Base64.encodeToString(deviceInfoString, Base64.NO_WRAP)

            val sessionId = preferencesStore.getString("key_session_id")
            if (!sessionId.isNullOrEmpty()) {
                headersTemp["UQ-Session-ID"] = sessionId
            }

            val nonce = preferencesStore.getString("key_nonce")
            if (!nonce.isNullOrEmpty()) {
                headersTemp["UQ-Nonce"] = nonce
            }
            val userId = preferencesStore.getString("KEY_USER_ID")
            if (!userId.isNullOrEmpty()) {
                headersTemp["UQ-User-ID"] = userId
            }

            // All headers must be in place here, because they are handed over when the upload
            // connection is constructed.
            val connection = MultipartUploadConnection(baseUrl + path, headersTemp)
            try {
                // Each text field becomes one part: a boundary line, a Content-Disposition with
                // the field name, a plain-text content type, a blank line, then the UTF-8 value
                // and a line feed.
                fields?.forEach {
                    (it.key + ": " + it.value).also { TalbevoLogger.log("http request", it) }
                    // plain text form field part
                    connection.outputStream.writeBytes(connection.twoHyphens + connection.boundary + connection.lineFeed)
                    // The field name goes inside double quotes as it stands.
                    connection.outputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"" + it.key + "\"" + connection.lineFeed
                    )
                    connection.outputStream.writeBytes("Content-Type: text/plain; charset=UTF-8" + connection.lineFeed)
                    connection.outputStream.writeBytes(connection.lineFeed)
                    // The value is encoded as UTF-8 bytes, which matches the charset declared in
                    // the part header.
                    connection.outputStream.write((it.value + connection.lineFeed).toByteArray(Charsets.UTF_8))
                    connection.outputStream.flush()
                }
                // Each file becomes one part carrying its field name, file name and content type,
                // followed by a blank line and the raw bytes.
                files?.forEach {
                    (it.fieldName + ": " + it.file).also { TalbevoLogger.log("http request", it) }
                    // binary file part
                    connection.outputStream.writeBytes(connection.twoHyphens + connection.boundary + connection.lineFeed)
                    connection.outputStream.writeBytes(
                        "Content-Disposition: form-data; name=\"" + it.fieldName + "\";filename=\"" + it.fileName +
                            "\"" + connection.lineFeed
                    )
                    // The content type is written without a line feed; the next write supplies it.
                    connection.outputStream.writeBytes("Content-Type: " + it.contentType)
                    connection.outputStream.writeBytes(connection.lineFeed)
                    connection.outputStream.writeBytes("Content-Transfer-Encoding: binary")
                    connection.outputStream.writeBytes(connection.lineFeed)
                    connection.outputStream.writeBytes(connection.lineFeed)
                    // An empty byte array still produces a part with headers and no content.
                    if (it.file.isNotEmpty()) {
                        connection.outputStream.write(it.file)
                    }
                    connection.outputStream.writeBytes(connection.lineFeed)
                    connection.outputStream.flush()
                }

                // closing boundary
                connection.outputStream.writeBytes(
                    connection.twoHyphens + connection.boundary + connection.twoHyphens + connection.lineFeed
                )
                connection.outputStream.flush()
                // The stream is closed before the status is read, so the whole body has been sent
                // by then.
                connection.outputStream.close()

                // The status comes from the HTTP connection wrapped by the upload connection.
                val responseCode = connection.connection.responseCode
                TalbevoLogger.log("http request", responseCode.toString())

                // The status handling matches makeRequest: 204 gives null, any other 2xx is
                // parsed, and the rest become an ApiException.
                if (responseCode in (200..299)) {
                    if (responseCode == 204) {
                        return@withContext null
                    }
                    val response = BufferedReader(
                        InputStreamReader(BufferedInputStream(connection.connection.inputStream))
                    ).use { it.readText() }
                    TalbevoLogger.log("http request", response)
                    // Unlike parseResponse, there is no String case here; every successful body is
                    // parsed as JSON into outputClass.
                    return@withContext try {
                        JsonUtils.getObjectMapper().readValue(response, outputClass)
                    } catch (e: IOException) {
                        throw IllegalStateException(e.message, e)
                    }
                } else {
                    val errorString = readErrorText(connection.connection.errorStream)
                    TalbevoLogger.log("http request", errorString)

                    throw apiException(responseCode, errorString)
                }
            } catch (e: IOException) {
                TalbevoLogger.logThrowable("http request", e)
                when (e) {
                    is UnknownHostException -> throw ApiException(408, "", "")
                    else -> throw e
                }
            } finally {
                // Disconnects the wrapped HTTP connection on every exit path.
                connection.connection.disconnect()
            }
        }
    }

    /**
     * A 3xx or an error with no body has no error stream: its text is empty.
     */
    private fun readErrorText(errorStream: InputStream?): String =
        errorStream?.let { stream -> BufferedReader(InputStreamReader(stream)).use { it.readText() } } ?: ""

    /**
     * A blank or non-JSON error body gives an ApiException with an empty error and an empty
     * message.
     */
    private fun apiException(responseCode: Int, errorString: String): ApiException {
        // Stays null when the body is blank or does not parse, so the exception's error and
        // message default to empty strings.
        var errorData: ErrorResponse? = null
        if (errorString.isNotBlank()) {
            errorData = try {
                JsonUtils.getObjectMapper().readValue(
                    errorString,
                    ErrorResponse::class.java
                )
            } catch (e: IOException) {
                // Parse failures are swallowed here, so only the status code survives for a
                // non-JSON body.
                null
            }
        }

        // For a 500 whose body has error and message fields, those values are carried into the
        // exception alongside the code.
        return ApiException(
            responseCode,
            errorData?.error ?: "",
            errorData?.message ?: ""
        )
    }

    /**
     * Given String as outputClass, the body is returned unparsed. Any other class goes through the
     * JSON mapper.
     */
    private fun <T> parseResponse(inputStreamString: String, outputClass: Class<T>): T? {
        return when (outputClass) {
            String::class.java -> inputStreamString as T
            else -> {
                try {
                    JsonUtils.getObjectMapper().readValue(inputStreamString, outputClass)
                } catch (e: IOException) {
                    // Malformed JSON surfaces as IllegalStateException, keeping the mapper's
                    // message and cause.
                    throw IllegalStateException(e.message, e)
                }
            }
        }
    }
}
