package io.talbevo.sdk.scanner.view;

import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper;

public interface ErrorListener {
    /**
     * Called with each ScannerExecutorHelper.State the model loading reaches, and the failure
     * that comes with ERROR.
     */
    void onStateChanged(ScannerExecutorHelper.State state, Throwable error);
}
