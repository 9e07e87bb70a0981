/*
 * View model for the face step. Each of its two suspend methods builds a one-shot coroutine object
 * over this view model and its arguments and invokes it at once; both interactors arrive through
 * the constructor.
 */
package io.talbevo.sdk.face.bioid

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.talbevo.sdk.core.domain.base.UseCase
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.face.bioid.domain.interactors.ValidateFaceInteractor
import io.talbevo.sdk.face.bioid.domain.interactors.VerifyFaceInteractor
import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput

/**
 * Sends the captured faces: validate ends in a DONE status, verify in the server's answer on
 * resultLiveData; failures come as an ERROR status.
 */
internal class FaceRecognitionViewModel(
    val validateFaceInteractor: UseCase<Unit, ValidateFaceInteractor.Params>,
    val verifyFaceInteractor: UseCase<String, VerifyFaceInteractor.Params>
) : ViewModel() {

    val statusLiveData = MutableLiveData<Status>()
    val resultLiveData = MutableLiveData<String>()

    /**
     * Being suspend, it must be called from a coroutine; it returns whatever
     * PostValidateCoroutine's invoke returns.
     */
    suspend fun validateFace(token: String, enrollFace: Boolean, query: String, request: FaceValidateRequest) =
        PostValidateCoroutine(this, token, enrollFace, query, request)()

    /**
     * Same pattern with PostVerifyCoroutine; minimumMatchLevel is passed through unchanged.
     */
    suspend fun verifyFace(token: String, minimumMatchLevel: Int, input: FaceVerifyInput) =
        PostVerifyCoroutine(this, token, minimumMatchLevel, input)()
}
