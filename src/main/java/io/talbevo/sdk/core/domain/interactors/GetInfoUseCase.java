package io.talbevo.sdk.core.domain.interactors;

import support.k_2;

import io.talbevo.sdk.core.domain.InfoRepository;
import io.talbevo.sdk.core.domain.base.UseCase2;

import x2.d_2;

public final class GetInfoUseCase extends UseCase2<String, GetInfoUseCase.Params> {

    public final InfoRepository repository;

    public GetInfoUseCase(InfoRepository infoRepository) {
        k_2.e((Object) infoRepository, "repository");
        this.repository = infoRepository;
    }

    /**
     * params must be a Params; any other object throws ClassCastException, and null throws
     * NullPointerException at the field read.
     */
    public Object run2(Object params, d_2 continuation) {
        Params request = (Params) params;
        return this.repository.getInfo(request.token, continuation);
    }

    /**
     * Equality and hash depend on the token alone, so two requests with the same token are equal.
     */
    public static final class Params {

        public final String token;

        public Params(String str) {
            k_2.e((Object) str, "token");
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
            if (!k_2.a(this.token, params.token)) {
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
