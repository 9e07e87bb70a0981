/*
 * Builds a new GetInfoUseCase on each get(). In AppComponentImpl, the repository it receives is a
 * fresh InfoRepositoryImpl each time.
 */
package io.talbevo.sdk.core.domain.interactors;

import javax.inject.Provider;
import dagger.internal.Factory;

import io.talbevo.sdk.core.domain.InfoRepository;

public final class GetInfoUseCaseProvider implements Factory<GetInfoUseCase> {

    public final Provider<InfoRepository> repositoryProvider;

    public GetInfoUseCaseProvider(Provider<InfoRepository> repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    @Override
    public GetInfoUseCase get() {
        return new GetInfoUseCase(this.repositoryProvider.get());
    }
}
