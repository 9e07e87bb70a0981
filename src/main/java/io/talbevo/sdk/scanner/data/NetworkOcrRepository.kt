/*
 * Implements the scanner repository over HTTP. scanDocument posts frames and form fields as a
 * multipart request and decodes the reply into OcrOutput, while submitOcr sends an OcrOutput with
 * PUT to a path chosen by document type.
 */
package io.talbevo.sdk.scanner.data

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.network.NetworkRequestManager
import io.talbevo.sdk.core.network.NetworkRequestManager.HttpMethod
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository

class NetworkOcrRepository(private val networkManager: NetworkRequestManager) : ScannerRepository {

    override suspend fun scanDocument(
        token: String,
        params: Map<String, String>,
        frames: List<MultipartFile>,
        disableExpiryValidation: Boolean,
    ): OcrOutput {
        // The expiry flag goes in the query string as true or false rather than in the form
        // fields. The !! turns a null result from the network manager into a NullPointerException
        // that reaches the caller.
        return networkManager.makeMultipartRequest(
                path = "api/v1/scan?disableExpiryValidation=$disableExpiryValidation",
                headers = mapOf("Authorization" to token),
                fields = params,
                files = frames,
                outputClass = OcrOutput::class.java
        )!!
    }

    override suspend fun submitOcr(token: String, documentType: String, output: OcrOutput) {
        // The response is decoded as Unit, so nothing is returned and only a thrown error signals
        // failure.
        networkManager.makeRequest(
                path = "api/v1/scan/$documentType",
                method = HttpMethod.PUT,
                headers = mapOf("Authorization" to token),
                body = output,
                outputClass = Unit::class.java
        )
    }
}
