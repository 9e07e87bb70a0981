/*
 * Submits the OCR output through the interactor, then publishes its fields as extras along with a
 * DONE status. A failure posts ERROR with the exception and skips the extras.
 */
package io.talbevo.sdk.scanner.view

import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor
import io.talbevo.sdk.scanner.domain.model.OcrOutput

internal suspend fun postData(viewModel: ScannerViewModel, token: String, documentType: String, ocrOutput: OcrOutput) {
    try {
        viewModel.putOcrOutput.run(SubmitOcrInteractor.SubmitOcrParams(token, documentType, ocrOutput))
        // The back part is added only when it is not empty.
        viewModel.extras.postValue(if (ocrOutput.back.isNotEmpty()) ocrOutput.front + ocrOutput.back else ocrOutput.front)
        viewModel.result.postValue(Status(Step.DONE, null))
    } catch (e: Exception) {
        viewModel.result.postValue(Status(Step.ERROR, e))
    }
}
