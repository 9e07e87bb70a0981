/*
 * Sends a finished OCR result back through the repository as a use case. The caller packs token,
 * document type and OcrOutput into SubmitOcrParams, and run forwards them to
 * ScannerRepository.submitOcr. The result is Unit once the coroutine resumes. The params class is
 * an all-non-null value holder.
 */
package io.talbevo.sdk.scanner.domain.interactor;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

import kotlin.Unit;

public final class SubmitOcrInteractor extends UseCase<Unit, SubmitOcrInteractor.SubmitOcrParams> {

    /**
     * Rejected if null at construction, and never reassigned.
     */
    public final ScannerRepository repository;

    public SubmitOcrInteractor(ScannerRepository repository) {
        Intrinsics.checkNotNullParameter(repository, "repository");
        this.repository = repository;
    }

    @Override
    public Object run(SubmitOcrInteractor.SubmitOcrParams params, Continuation continuation) {
        // The three params and the continuation are forwarded in the repository's order, and the
        // result is returned unchanged.
        return repository.submitOcr(
                params.token,
                params.documentType,
                params.ocrOutput,
                continuation
        );
    }

    public static final class SubmitOcrParams {
        public final String token;
        public final String documentType;
        public final OcrOutput ocrOutput;

        /**
         * Unlike ScanDocumentParams, all three fields are null-checked here. This lets hashCode
         * call hashCode on each of them without a guard.
         */
        public SubmitOcrParams(String token, String documentType, OcrOutput ocrOutput) {
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(documentType, "documentType");
            Intrinsics.checkNotNullParameter(ocrOutput, "ocrOutput");
            this.token = token;
            this.documentType = documentType;
            this.ocrOutput = ocrOutput;
        }

        /**
         * Fields are compared in order, and the first mismatch returns false. The result stays
         * consistent with hashCode because both use the same three fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof SubmitOcrParams) {
                SubmitOcrParams other = (SubmitOcrParams) obj;
                if (Intrinsics.areEqual(token, other.token)) {
                    if (Intrinsics.areEqual(documentType, other.documentType)) {
                        return Intrinsics.areEqual(ocrOutput, other.ocrOutput);
                    }
                    return false;
                }
                return false;
            }
            return false;
        }

        /**
         * Written out, this is a*961 + b*31 + c, where a, b and c are the token, document-type and
         * OCR hashes. Swapping token and documentType therefore changes the hash.
         */
        @Override
        public int hashCode() {
            return ((token.hashCode() * 31) + documentType.hashCode()) * 31 + ocrOutput.hashCode();
        }

        @Override
        public String toString() {
            // The token and the full ocrOutput text are printed under the label "Params", the same
            // label ScanDocumentParams uses.
            return "Params(" +
                    "token=" + token +
                    ", documentType=" + documentType +
                    ", ocrOutput=" + ocrOutput +
                    ")";
        }
    }
}
