/*
 * Sends one face-verification request through the view model's interactor. On success it posts the
 * returned value to the result LiveData, and on failure an ERROR status with the exception to the
 * status LiveData. Unlike validation, it posts no DONE status.
 */
package io.talbevo.sdk.face.bioid

import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractor
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput

internal class PostVerifyCoroutine internal constructor(
    private val viewModel: FaceRecognitionViewModel,
    private val accessToken: String,
    private val minimumMatchLevel: Int,
    private val input: FaceVerifyInput
) {
    suspend operator fun invoke() {
        try {
            viewModel.resultLiveData.postValue(viewModel.verifyFaceInteractor.run(
                VerifyFaceInteractor.Params(accessToken, minimumMatchLevel, input)))
        } catch (e: Exception) {
            viewModel.statusLiveData.postValue(Status(Step.ERROR, e))
        }
    }
}
