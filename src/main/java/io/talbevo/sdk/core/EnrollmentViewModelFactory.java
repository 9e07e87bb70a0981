/*
 * Dagger factory for EnrollmentViewModel: it stores the provider of GetInfoUseCase at construction
 * and asks it for a use case only inside get(), so nothing is built before the first request.
 */
package io.talbevo.sdk.core;

import javax.inject.Provider;

import dagger.internal.Factory;

import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase;

public final class EnrollmentViewModelFactory implements Factory<EnrollmentViewModel> {

    public final Provider<GetInfoUseCase> getInfoUseCaseProvider;

    public EnrollmentViewModelFactory(Provider<GetInfoUseCase> getInfoUseCaseProvider) {
        this.getInfoUseCaseProvider = getInfoUseCaseProvider;
    }

    /**
     * Each call builds a new view model over a newly provided use case.
     */
    @Override
    public EnrollmentViewModel get() {
        return new EnrollmentViewModel(this.getInfoUseCaseProvider.get());
    }
}
