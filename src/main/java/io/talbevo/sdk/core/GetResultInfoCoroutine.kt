/*
 * Fetches result info for a token through the view model's GetInfoUseCase, posting the result and
 * then a DONE status, or only an ERROR status carrying the exception.
 */
package io.talbevo.sdk.core

import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step

class GetResultInfoCoroutine(private val viewModel: EnrollmentViewModel, private val token: String) {

    suspend fun run()
    {
        val resultLiveData = viewModel.resultLiveData
        try {
            val interactor = viewModel.getInfoUseCase
            val result = interactor.run(GetInfoUseCase.Params(token))
            resultLiveData.postValue(result)
            viewModel.resultStatus.postValue(Status(Step.DONE, null))
        } catch (ex: Exception) {
            viewModel.resultStatus.postValue(Status(Step.ERROR, ex))
        }
    }
}
