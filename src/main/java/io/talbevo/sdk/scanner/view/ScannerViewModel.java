/*
 * Holds the OCR submit interactor and three LiveData holders, all created empty, so observers get
 * no value until other code sets one.
 */
package io.talbevo.sdk.scanner.view;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.talbevo.sdk.core.utils.Status;
import io.talbevo.sdk.core.view.custom.picker.Country;
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor;

import java.util.Map;

public final class ScannerViewModel extends ViewModel {

    public final SubmitOcrInteractor putOcrOutput;

    public final MutableLiveData<Map<String, Country>> countries;
    /**
     * Not final, unlike the others; assigning a new holder leaves observers of the old one without
     * later values.
     */
    public MutableLiveData<Map<String, Object>> extras;
    public final MutableLiveData<Status> result;

    public ScannerViewModel(SubmitOcrInteractor putOcrOutput) {
        this.putOcrOutput = putOcrOutput;

        this.countries = new MutableLiveData<>();
        this.extras = new MutableLiveData<>();
        this.result = new MutableLiveData<>();
    }
}
