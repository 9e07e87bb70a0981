/*
 * Packages one document-scan request as a use case. The caller fills a ScanDocumentParams with a
 * token, form fields, file parts and an expired-document flag. run passes those values and the
 * coroutine continuation to ScannerRepository.scanDocument and returns its result untouched. The
 * Object return follows the Kotlin suspend-function convention: either the OcrOutput or a
 * suspension marker. The params class is a value holder whose equality, hash and string form cover
 * all four fields.
 */
package io.talbevo.sdk.scanner.domain.interactor;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.core.domain.model.MultipartFile;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

import java.util.List;
import java.util.Map;

public final class ScanDocumentInteractor extends UseCase<OcrOutput, ScanDocumentInteractor.ScanDocumentParams> {

    /**
     * This is the only collaborator, and the constructor rejects null for it.
     */
    public final ScannerRepository scannerRepository;

    public ScanDocumentInteractor(ScannerRepository scannerRepository) {
        Intrinsics.checkNotNullParameter(scannerRepository, "scannerRepository");
        this.scannerRepository = scannerRepository;
    }

    /**
     * The four params go out in the repository's argument order. Nothing is validated or wrapped
     * here, so any repository failure surfaces directly to the caller.
     */
    @Override
    public Object run(ScanDocumentParams params, Continuation continuation) {
        return scannerRepository.scanDocument(
                params.token,
                params.formFields,
                params.fileParts,
                params.isExpiredDocumentAllowed,
                continuation
        );
    }

    public static final class ScanDocumentParams {
        public final String token;
        public final Map<String, String> formFields;
        public final List<MultipartFile> fileParts;
        public final boolean isExpiredDocumentAllowed;

        /**
         * Only token is null-checked. formFields and fileParts may be null, and equals and
         * hashCode both handle that.
         */
        public ScanDocumentParams(
                String token,
                Map<String, String> formFields,
                List<MultipartFile> fileParts,
                boolean isExpiredDocumentAllowed
        ) {
            Intrinsics.checkNotNullParameter(token, "token");
            this.token = token;
            this.formFields = formFields;
            this.fileParts = fileParts;
            this.isExpiredDocumentAllowed = isExpiredDocumentAllowed;
        }

        /**
         * Fields are compared in declaration order with null-tolerant Intrinsics.areEqual, and the
         * first mismatch returns false.
         */
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof ScanDocumentParams) {
                ScanDocumentParams other = (ScanDocumentParams) obj;
                if (Intrinsics.areEqual(token, other.token)) {
                    if (Intrinsics.areEqual(formFields, other.formFields)) {
                        if (Intrinsics.areEqual(fileParts, other.fileParts)) {
                            return isExpiredDocumentAllowed == other.isExpiredDocumentAllowed;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // token is guaranteed non-null, so it hashes directly, while a null map or list
            // contributes 0. For example, with both null and the flag true the result is
            // ((t*31+0)*31+0)*31+1 = t*29791+1.
            int result = token.hashCode() * 31;
            result = (result + (formFields == null ? 0 : formFields.hashCode())) * 31;
            result = (result + (fileParts != null ? fileParts.hashCode() : 0)) * 31;
            result += isExpiredDocumentAllowed ? 1 : 0;
            return result;
        }

        @Override
        public String toString() {
            // Every field is printed, the token included, under the label "Params".
            return "Params(" +
                    "token=" + token +
                    ", formFields=" + formFields +
                    ", fileParts=" + fileParts +
                    ", isExpiredDocumentAllowed=" + isExpiredDocumentAllowed +
                    ")";
        }
    }
}
