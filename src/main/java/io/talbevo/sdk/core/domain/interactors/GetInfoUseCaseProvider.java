package io.talbevo.sdk.core.domain.interactors;

import k2.c_2;

import io.talbevo.sdk.core.domain.InfoRepository;

public final class GetInfoUseCaseProvider implements c_2 {

    public final s2.a_2<InfoRepository> repositoryProvider;

    public GetInfoUseCaseProvider(s2.a_2<InfoRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    /**
     * Each call builds a new use case over a newly provided repository.
     */
    @Override
    public GetInfoUseCase get() {
        return new GetInfoUseCase(this.repositoryProvider.get());
    }
}
