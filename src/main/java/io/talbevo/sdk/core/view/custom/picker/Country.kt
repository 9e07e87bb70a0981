/*
 * Holds a mutable country entry that the picker lists, filters by name and returns.
 */
package io.talbevo.sdk.core.view.custom.picker

data class Country(var code: String, var name: String, var readEnabled: Boolean, var passportType: Set<String>?)
