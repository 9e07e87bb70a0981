/*
 * Abstract subclass of ComponentBase that adds no members of its own.
 */
package io.talbevo.sdk.face.bioid.di;

import io.talbevo.sdk.core.di.ComponentBase;

public abstract class FaceBaseComponent extends ComponentBase {
}
