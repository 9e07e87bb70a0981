/*
 * Holds the state for the scanner output screen: a use case that produces an OcrOutput from
 * ScanDocumentParams, and two LiveData holders for the OCR output and a Status. getMimeType is a
 * static helper that maps a file's extension to a MIME type.
 */
package io.talbevo.sdk.scanner.view;

import android.webkit.MimeTypeMap;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.core.utils.Status;
import io.talbevo.sdk.core.utils.TalbevoLogger;
import io.talbevo.sdk.scanner.domain.interactor.ScanDocumentInteractor;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;

import java.io.File;

import kotlin.text.StringsKt;

public final class ScannerOutputViewModel extends ViewModel {
    /**
     * The ScanDocumentInteractor passed in is stored under the UseCase interface, typed as
     * producing OcrOutput from ScanDocumentParams.
     */
    public final UseCase<OcrOutput, ScanDocumentInteractor.ScanDocumentParams> ocrOutputInteractor;
    public final MutableLiveData<OcrOutput> ocrOutputLiveData = new MutableLiveData<>();
    public final MutableLiveData<Status> resultLiveData = new MutableLiveData<>();

    public ScannerOutputViewModel(ScanDocumentInteractor getOcrOutput) {
        this.ocrOutputInteractor = getOcrOutput;
    }

    // Resolves the MIME type from the file's extension, falling back to image/jpeg.
    public static final String getMimeType(ScannerOutputViewModel scannerOutputViewModel, File file) {
        try {
            // Example: an absolute path ending in page.pdf yields the extension pdf, which
            // MimeTypeMap maps to application/pdf.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
            boolean hasExtension = false;
            if (fileExtension != null && !StringsKt.isBlank(fileExtension)) {
                hasExtension = true;
            }
            // Both an extension that is blank and a MIME type that is blank fall through to the
            // default below.
            if (hasExtension) {
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                if (!(mime == null || StringsKt.isBlank(mime))) {
                    return mime;
                }
            }
        } catch (Exception e) {
            // Any exception is logged under the ScannerOutputViewModel tag instead of being
            // rethrown, so the caller always receives a MIME string.
            TalbevoLogger.logThrowable("ScannerOutputViewModel", e);
        }
        return "image/jpeg";
    }
}
