/*
 * Abstract class that declares no members.
 */
package io.talbevo.sdk.core.di;

public abstract class ComponentBase {
}
