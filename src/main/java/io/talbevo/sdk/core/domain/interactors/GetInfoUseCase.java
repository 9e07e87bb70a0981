package io.talbevo.sdk.core.domain.interactors;

import kotlin.jvm.internal.Intrinsics;

import io.talbevo.sdk.core.domain.InfoRepository;
import io.talbevo.sdk.core.domain.base.UseCase2;

import kotlin.coroutines.Continuation;

public final class GetInfoUseCase extends UseCase2<String, GetInfoUseCase.Params> {

    public final InfoRepository repository;

    public GetInfoUseCase(InfoRepository infoRepository) {
        Intrinsics.checkNotNullParameter((Object) infoRepository, "repository");
        this.repository = infoRepository;
    }

    /**
     * params must be a Params; any other object throws ClassCastException, and null throws
     * NullPointerException at the field read.
     */
    public Object run(Params params, Continuation continuation) {
        Params request = (Params) params;
        return this.repository.getInfo(request.token, continuation);
    }

    /**
     * Equality and hash depend on the token alone, so two requests with the same token are equal.
     */
    public static final class Params {

        public final String token;

        public Params(String str) {
            Intrinsics.checkNotNullParameter((Object) str, "token");
            this.token = str;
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
            return this.token.hashCode();
        }

        @Override
        public String toString() {
            return "Params(token=" + this.token + ')';
        }
    }
}
