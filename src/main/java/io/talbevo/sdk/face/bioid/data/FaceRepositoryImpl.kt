/*
 * Builds the validate and verify endpoint paths and sends each as an authorized POST through the
 * shared request manager. Validation discards the response body, and verification returns it as a
 * String.
 */
package io.talbevo.sdk.face.bioid.data

import io.talbevo.sdk.core.network.NetworkRequestManager
import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput
import io.talbevo.sdk.face.bioid.domain.repo.FaceRepository

internal class FaceRepositoryImpl(private val requestManager: NetworkRequestManager) :
    FaceRepository {

    override suspend fun validateFace(
        accessToken: String,
        enrollFace: Boolean,
        extraQuery: String,
        request: FaceValidateRequest
    ) {
        // The '&' and extraQuery are appended only when extraQuery is non-empty, and extraQuery is
        // inserted unencoded. For example, enrollFace=true with "a=1" gives
        // validate?enrollFace=true&a=1.
        val suffix = when(extraQuery.isEmpty()) {
            true -> "api/v1/face/bioid/validate?enrollFace=$enrollFace"
            else -> "api/v1/face/bioid/validate?enrollFace=$enrollFace&$extraQuery"
        }

        requestManager.makeRequest(
            suffix,
            NetworkRequestManager.HttpMethod.POST,
            mapOf("Authorization" to accessToken),
            request,
            Unit::class.java
        )
    }

    override suspend fun verifyFace(
        accessToken: String,
        minimumMatchLevel: Int,
        input: FaceVerifyInput
    ): String {
        // A level of 0 omits the parameter, and any other value, including negatives, is sent as
        // given. For example, 5 gives verify?minimumMatchLevel=5.
        val suffix = when (minimumMatchLevel == 0) {
            true -> "api/v1/face/bioid/verify"
            else -> "api/v1/face/bioid/verify?minimumMatchLevel=$minimumMatchLevel"
        }

        // The !! turns a null result into a NullPointerException rather than returning null.
        return requestManager.makeRequest(
            suffix,
            NetworkRequestManager.HttpMethod.POST,
            mapOf(
                "Authorization" to accessToken,
                "Accept" to "*/*"
            ),
            input,
            String::class.java
        )!!
    }
}
