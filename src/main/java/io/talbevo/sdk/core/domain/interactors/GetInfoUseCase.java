/*
 * Fetches info text by passing the token held in Params to the injected InfoRepository. run
 * returns whatever getInfo returns, so any result or suspension comes straight from the
 * repository. Params is a value holder whose equality and hash depend only on the token.
 */
package io.talbevo.sdk.core.domain.interactors;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.InfoRepository;
import io.talbevo.sdk.core.domain.base.UseCase;

import kotlin.coroutines.Continuation;

public final class GetInfoUseCase extends UseCase<String, GetInfoUseCase.Params> {

    public final InfoRepository repository;

    public GetInfoUseCase(InfoRepository infoRepository) {
        Intrinsics.checkNotNullParameter(infoRepository, "repository");
        this.repository = infoRepository;
    }

    public Object run(Params params, Continuation continuation) {
        return this.repository.getInfo(params.token, continuation);
    }

    public static final class Params {

        public final String token;

        public Params(String token) {
            Intrinsics.checkNotNullParameter(token, "token");
            this.token = token;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Params)) {
                return false;
            }
            Params params = (Params) other;
            if (!Intrinsics.areEqual(this.token, params.token)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // The constructor rejects a null token, so hashCode can call the token directly
            // without a null guard.
            return this.token.hashCode();
        }

        @Override
        public String toString() {
            // The output includes the raw token, for example Params(token=abc) for the token
            // "abc".
            return "Params(token=" + this.token + ')';
        }
    }
}
