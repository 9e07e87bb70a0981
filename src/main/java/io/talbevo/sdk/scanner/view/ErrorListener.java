package io.talbevo.sdk.scanner.view;

import io.talbevo.sdk.scanner.utils.ScannerExecutorHelper;

public interface ErrorListener {
    /**
     * Called with a failure and the ScannerExecutorHelper.State reported with it.
     */
    void onError(ScannerExecutorHelper.State state, Throwable error);
}
