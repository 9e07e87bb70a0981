/*
 * Defines the data contract both interactors delegate to. Each method ends in a Continuation,
 * which is the compiled form of a Kotlin suspend function. scanDocument resumes with an OcrOutput
 * and submitOcr with Unit.
 */
package io.talbevo.sdk.scanner.domain.repo;

import io.talbevo.sdk.core.domain.model.MultipartFile;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ScannerRepository {
    Object scanDocument(String token, Map<String, String> formFields, List<MultipartFile> fileParts, boolean isExpiredDocumentAllowed, Continuation<? super OcrOutput> continuation);

    Object submitOcr(String token, String documentType, OcrOutput ocr, Continuation<? super Unit> continuation);
}
