/*
 * Abstract scanner view module base; adds nothing to ComponentBuilder.
 */
package io.talbevo.sdk.scanner.di;

import io.talbevo.sdk.core.di.ComponentBuilder;

public abstract class ScannerViewModule extends ComponentBuilder {
}
