package io.talbevo.sdk.scanner.view;

import androidx.lifecycle.c0_2;
import androidx.lifecycle.v_2;

import io.talbevo.sdk.core.utils.Status;
import io.talbevo.sdk.core.view.custom.picker.Country;
import io.talbevo.sdk.scanner.domain.interactor.SubmitOcrInteractor;

import java.util.Map;

/**
 * Keeps the given interactor and creates its three holders empty.
 */
public final class ScannerViewModel extends c0_2 {

    public final SubmitOcrInteractor putOcrOutput;

    public final v_2<Map<String, Country>> countries;
    /**
     * Unlike the other holders, extras is not final and can be replaced after construction.
     */
    public v_2<Map<String, Object>> extras;
    public final v_2<Status> result;

    public ScannerViewModel(SubmitOcrInteractor putOcrOutput) {
        this.putOcrOutput = putOcrOutput;

        this.countries = new v_2<>();
        this.extras = new v_2<>();
        this.result = new v_2<>();
    }
}
