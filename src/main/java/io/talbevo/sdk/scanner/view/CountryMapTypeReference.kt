/*
 * Gives Jackson the full generic type Map<String, Country>, which type erasure would otherwise
 * lose at runtime.
 */
package io.talbevo.sdk.scanner.view

import com.fasterxml.jackson.core.type.TypeReference
import io.talbevo.sdk.core.view.custom.picker.Country

class CountryMapTypeReference : TypeReference<Map<String, Country>>() {}
