package io.talbevo.sdk.core.network

import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL

internal class MultipartUploadConnection(
    url: String,
    header: Map<String, String>
) {

    val lineFeed = "\r\n"
    val twoHyphens = "--"
    /**
     * Must equal the boundary named in the Content-Type header below.
     */
    val boundary = "*****"

    val connection: HttpURLConnection
    /**
     * Taken on first use, after every header is set, because request properties cannot be set
     * once the connection is open; opening it connects, inside the caller's error handling.
     */
    val outputStream: DataOutputStream by lazy { DataOutputStream(connection.outputStream) }

    init {

        val urlConnection = URL(url)
        connection = urlConnection.openConnection() as HttpURLConnection
        connection.useCaches = false
        connection.doOutput = true
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.readTimeout = 40000
        connection.connectTimeout = 15000
        // The body is streamed in chunks, not buffered whole to learn its length.
        connection.setChunkedStreamingMode(0) // 0 uses the default chunk length
        connection.setRequestProperty("Transfer-Encoding", "chunked")
        connection.setRequestProperty("Connection", "Keep-Alive")
        connection.setRequestProperty("Cache-Control", "no-cache")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty(
            "Content-Type",
            "multipart/form-data;boundary=$boundary"
        )

        // Caller headers are set last, so a same-named key replaces a default above.
        for ((key, value) in header) {
            addHeader(key, value)
        }
    }

    private fun addHeader(name: String, value: String) {
        connection.setRequestProperty(name, value)
    }
}
