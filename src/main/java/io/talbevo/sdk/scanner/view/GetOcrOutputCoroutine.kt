/*
 * Sends the front and back document images, with the document type, to the OCR interactor. It then
 * publishes the returned output and a DONE status. On any exception it logs the error and
 * publishes an ERROR status that carries the exception.
 */
package io.talbevo.sdk.scanner.view

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor
import java.io.File

internal suspend fun getOcrOutput(
    viewModel: ScannerOutputViewModel,
    token: String,
    documentType: String,
    frontImage: File?,
    backImage: File?,
    isExpiredDocumentAllowed: Boolean
) {
    try {
        // Only non-null images become multipart parts, so a missing back image leaves the list
        // with a single entry. Each file is read whole into memory.
        viewModel.ocrOutputLiveData.postValue(
            viewModel.ocrOutputInteractor.run(
                ScanDocumentInteractor.ScanDocumentParams(
                    token,
                    mapOf("documentType" to documentType),
                    listOfNotNull(
                        frontImage?.let {
                            // A blank file name falls back to a fixed name for that field.
                            MultipartFile(
                                fieldName = "frontImage",
                                fileName = if (it.name.isNotBlank()) it.name else "frontImage.jpg",
                                file = it.readBytes(),
                                contentType = ScannerOutputViewModel.getMimeType(viewModel, it)
                            )
                        },
                        backImage?.let {
                            MultipartFile(
                                fieldName = "backImage",
                                fileName = if (it.name.isNotBlank()) it.name else "backImage.jpg",
                                file = it.readBytes(),
                                contentType = ScannerOutputViewModel.getMimeType(viewModel, it)
                            )
                        }
                    ),
                    isExpiredDocumentAllowed
                )
            )
        )
        // Reached only if both file reads and the interactor call succeeded.
        viewModel.resultLiveData.postValue(Status(Step.DONE, null))
    } catch (e: Exception) {
        TalbevoLogger.logThrowable("scan", e)
        viewModel.resultLiveData.postValue(Status(Step.ERROR, e))
    }
}
