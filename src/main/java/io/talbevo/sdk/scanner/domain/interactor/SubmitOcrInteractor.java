package io.talbevo.sdk.scanner.domain.interactor;

import support.k_2;

import io.talbevo.sdk.core.domain.base.UseCase2;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;
import io.talbevo.sdk.scanner.domain.repo.ScannerRepository;

import t2.c0_2;

/**
 * Use case that submits an OCR result for one document type through the repository.
 */
public final class SubmitOcrInteractor extends UseCase2<c0_2, SubmitOcrInteractor.SubmitOcrParams> {

    public final ScannerRepository repository;

    public SubmitOcrInteractor(ScannerRepository repository) {
        k_2.e(repository, "repository");
        this.repository = repository;
    }

    @Override
    public Object execute(SubmitOcrInteractor.SubmitOcrParams params, x2.d_2 argument) {
        // The three params and the extra argument are forwarded in the repository's order, and the
        // result is returned unchanged.
        return repository.submitOcr(
                params.token,
                params.documentType,
                params.ocrOutput,
                argument
        );
    }

    public static final class SubmitOcrParams {
        public final String token;
        public final String documentType;
        public final OcrOutput ocrOutput;

        public SubmitOcrParams(String token, String documentType, OcrOutput ocrOutput) {
            k_2.e(token, "token");
            k_2.e(documentType, "documentType");
            k_2.e(ocrOutput, "ocrOutput");
            this.token = token;
            this.documentType = documentType;
            this.ocrOutput = ocrOutput;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj instanceof SubmitOcrParams) {
                SubmitOcrParams other = (SubmitOcrParams) obj;
                if (k_2.a(token, other.token)) {
                    if (k_2.a(documentType, other.documentType)) {
                        return k_2.a(ocrOutput, other.ocrOutput);
                    }
                    return false;
                }
                return false;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // All three fields are dereferenced here, so none may be null. The hash is (t*31 +
            // d)*31 + o, in the same field order that equals uses.
            return ((token.hashCode() * 31) + documentType.hashCode()) * 31 + ocrOutput.hashCode();
        }

        @Override
        public String toString() {
            return "Params(" +
                    "token=" + token +
                    ", documentType=" + documentType +
                    ", ocrOutput=" + ocrOutput +
                    ")";
        }
    }
}
