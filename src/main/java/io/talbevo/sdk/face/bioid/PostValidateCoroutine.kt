/*
 * Sends one face-validation request through the view model's interactor and reports the outcome
 * only on the status LiveData: DONE on success, or ERROR with the exception. All arguments are
 * captured at construction, so the suspend invoke takes none.
 */
package io.talbevo.sdk.face.bioid

import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractor
import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest

internal class PostValidateCoroutine internal constructor(
    private val viewModel: FaceRecognitionViewModel,
    private val accessToken: String,
    private val enrollFace: Boolean,
    private val extraQuery: String,
    private val request: FaceValidateRequest
) {
    suspend operator fun invoke() {
        try {
            viewModel.validateFaceInteractor.run(
                ValidateFaceInteractor.Params(
                    accessToken, enrollFace, extraQuery, request
                )
            )
            // Reached only if run returned without throwing.
            viewModel.statusLiveData.postValue(Status(Step.DONE, null))
        } catch (e: Exception) {
            viewModel.statusLiveData.postValue(Status(Step.ERROR, e))
        }
    }
}
