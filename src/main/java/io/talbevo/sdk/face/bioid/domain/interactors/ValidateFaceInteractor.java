/*
 * Use case yielding Unit. Its run method unpacks a Params bundle into FaceRepository.validateFace,
 * passes the caller's Continuation on unchanged and returns whatever the repository returns.
 * Params is a value holder whose constructor rejects a null token, queryString or request, and
 * whose equality, hash and text form cover all four fields.
 */
package io.talbevo.sdk.face.bioid.domain.interactors;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.face.bioid.domain.model.FaceValidateRequest;
import io.talbevo.sdk.face.bioid.domain.repo.FaceRepository;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public final class ValidateFaceInteractor extends UseCase<Unit, ValidateFaceInteractor.Params> {

    public final FaceRepository faceRepository;

    public ValidateFaceInteractor(FaceRepository faceRepository) {
        Intrinsics.checkNotNullParameter(faceRepository, "faceRepository");
        this.faceRepository = faceRepository;
    }

    @Override
    public Object run(Params params, Continuation<? super Unit> completion) {
        return faceRepository.validateFace(params.token, params.enrollFace, params.queryString, params.faceValidateRequest, completion);
    }

    public static final class Params {
        /**
         * Unlike the other three fields, token is not final. equals and hashCode read its current
         * value, so reassigning it after a Params has been used as a hash key changes its hash.
         */
        public String token;
        public final boolean enrollFace;
        public final String queryString;
        public final FaceValidateRequest faceValidateRequest;

        public Params(String token, boolean enrollFace, String queryString, FaceValidateRequest faceValidateRequest) {
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(queryString, "queryString");
            Intrinsics.checkNotNullParameter(faceValidateRequest, "faceValidateRequest");
            this.token = token;
            this.enrollFace = enrollFace;
            this.queryString = queryString;
            this.faceValidateRequest = faceValidateRequest;
        }

        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof Params)) {
                return false;
            } else {
                Params params = (Params)other;
                // Intrinsics.areEqual is null-safe. Fields are compared in declaration order, and
                // the first mismatch returns false.
                if (!Intrinsics.areEqual(this.token, params.token)) {
                    return false;
                } else if (this.enrollFace != params.enrollFace) {
                    return false;
                } else if (!Intrinsics.areEqual(this.queryString, params.queryString)) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.faceValidateRequest, params.faceValidateRequest);
                }
            }
        }

        public int hashCode() {
            int tokenHash = this.token.hashCode();
            int enrollFaceHash = this.enrollFace ? 1 : 0;

            int queryStringHash = this.queryString.hashCode();
            // A 31-multiplier chain where int overflow wraps. For example, token hash 5,
            // enrollFace true (1), queryString hash 2 and request hash 7 give ((5*31+1)*31+2)*31+7
            // = 149985.
            return ((tokenHash * 31 + enrollFaceHash) * 31 + queryStringHash) * 31 + this.faceValidateRequest.hashCode();
        }

        public String toString() {
            return "Params(token=" + this.token + ", enrollFace=" + this.enrollFace + ", queryString=" + this.queryString + ", faceValidateRequest=" + this.faceValidateRequest + ")";
        }
    }
}
