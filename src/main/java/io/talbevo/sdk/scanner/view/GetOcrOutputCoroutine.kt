package io.talbevo.sdk.scanner.view

import io.talbevo.sdk.core.domain.model.MultipartFile
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor
import java.io.File

/**
 * Posts the scan output, then DONE. Any failure, including reading the image files, is logged and
 * posted as ERROR.
 */
internal suspend fun getOcrOutput(
    viewModel: ScannerOutputViewModel,
    mrzFormat: String,
    documentType: String,
    frontImage: File?,
    backImage: File?,
    readPhoto: Boolean
) {
    try {
        viewModel.ocrOutputLiveData.postValue(
            viewModel.ocrOutputInteractor.execute(
                ScanDocumentInteractor.ScanDocumentParams(
                    mrzFormat = mrzFormat,
                    metadata = mapOf("documentType" to documentType),
                    multipartFiles = listOf(
                        frontImage?.let {
                            MultipartFile(
                                key = "frontImage",
                                name = if (it.name.isNotBlank()) it.name else "frontImage.jpg",
                                contentBytes = it.readBytes(),
                                contentType = viewModel.getMimeType(it)
                            )
                        },
                        backImage?.let {
                            MultipartFile(
                                key = "backImage",
                                name = if (it.name.isNotBlank()) it.name else "backImage.jpg",
                                contentBytes = it.readBytes(),
                                contentType = viewModel.getMimeType(it)
                            )
                        }
                    ),
                    iqa = readPhoto
                )
            )
        )
        viewModel.resultLiveData.postValue(Status(Step.DONE, null))
    } catch (e: Exception) {
        TalbevoLogger.logThrowable("scan", e)
        viewModel.resultLiveData.postValue(Status(step = Step.ERROR, e))
    }
}
