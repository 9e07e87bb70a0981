/*
 * Use case yielding a String. Its run method spreads a Params bundle of token, match level and
 * input into FaceRepository.verifyFace and passes the caller's Continuation through unchanged.
 * Params rejects a null token or input at construction and defines value equality over all three
 * fields.
 */
package io.talbevo.sdk.face.bioid.domain.interactors;

import io.talbevo.sdk.core.domain.base.UseCase;
import io.talbevo.sdk.face.bioid.domain.model.FaceVerifyInput;
import io.talbevo.sdk.face.bioid.domain.repo.FaceRepository;

import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Intrinsics;

public final class VerifyFaceInteractor extends UseCase<String, VerifyFaceInteractor.Params> {

    public final FaceRepository faceRepository;

    public VerifyFaceInteractor(FaceRepository faceRepository) {
        Intrinsics.checkNotNullParameter(faceRepository, "faceRepository");
        this.faceRepository = faceRepository;
    }

    @Override
    public Object run(Params params, Continuation<? super String> completion) {
        // params itself must be non-null because its fields are read directly; matchLevel is
        // passed on with no range check.
        return faceRepository.verifyFace(params.token, params.matchLevel, params.faceVerifyInput, completion);
    }


    public static final class Params {
        public final String token;
        public final int matchLevel;
        public final FaceVerifyInput faceVerifyInput;

        public Params(String token, int matchLevel, FaceVerifyInput faceVerifyInput) {
            Intrinsics.checkNotNullParameter(token, "token");
            Intrinsics.checkNotNullParameter(faceVerifyInput, "faceVerifyInput");
            this.token = token;
            this.matchLevel = matchLevel;
            this.faceVerifyInput = faceVerifyInput;
        }

        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof Params)) {
                return false;
            } else {
                Params params = (Params)other;
                if (!Intrinsics.areEqual(this.token, params.token)) {
                    return false;
                } else if (this.matchLevel != params.matchLevel) {
                    return false;
                } else {
                    return Intrinsics.areEqual(this.faceVerifyInput, params.faceVerifyInput);
                }
            }
        }

        public int hashCode() {
            int tokenHash = this.token.hashCode();
            int matchLevelHash = this.matchLevel;
            // matchLevel serves as its own hash. For example, token hash 5, matchLevel 3 and input
            // hash 7 give (5*31+3)*31+7 = 4905, with int overflow wrapping for large values.
            return (tokenHash * 31 + matchLevelHash) * 31 + this.faceVerifyInput.hashCode();
        }

        public String toString() {
            return "Params(token=" + this.token + ", matchLevel=" + this.matchLevel + ", faceVerifyInput=" + this.faceVerifyInput + ")";
        }
    }

}
