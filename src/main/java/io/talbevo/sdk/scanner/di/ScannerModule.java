/*
 * Abstract scanner module base; adds nothing to ComponentBase.
 */
package io.talbevo.sdk.scanner.di;

import io.talbevo.sdk.core.di.ComponentBase;

public abstract class ScannerModule extends ComponentBase {
}
