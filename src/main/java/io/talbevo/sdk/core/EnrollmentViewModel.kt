/*
 * Built by EnrollmentViewModelFactory with its use case. Each MutableLiveData is created empty, so
 * observers get nothing until a value is posted; countries is a map keyed by string.
 */
package io.talbevo.sdk.core

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.talbevo.sdk.core.domain.base.UseCase
import io.talbevo.sdk.core.domain.interactors.GetInfoUseCase
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.view.custom.picker.Country

/**
 * Holds the session result that GetResultInfoCoroutine fetches, with its progress, and the country
 * list.
 */
class EnrollmentViewModel(val getInfoUseCase: UseCase<String, GetInfoUseCase.Params>) : ViewModel() {

    val countries = MutableLiveData<Map<String, Country>>()
    val resultLiveData = MutableLiveData<String>()
    val resultStatus = MutableLiveData<Status>()
}
