/*
 * Declares no members; AppComponentImpl implements it to hold the dependency graph.
 */
package io.talbevo.sdk.core.di;

public interface AppComponent {

}
