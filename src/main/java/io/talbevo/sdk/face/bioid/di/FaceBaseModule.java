/*
 * Abstract subclass of ComponentBuilder that adds no members of its own.
 */
package io.talbevo.sdk.face.bioid.di;

import io.talbevo.sdk.core.di.ComponentBuilder;

public abstract class FaceBaseModule extends ComponentBuilder {

}
