/*
 * Abstract UAE ID module base; adds nothing to ComponentBase.
 */
package io.talbevo.sdk.reader.uae.id.di;

import io.talbevo.sdk.core.di.ComponentBase;

public abstract class UaeIdModule extends ComponentBase {
}
