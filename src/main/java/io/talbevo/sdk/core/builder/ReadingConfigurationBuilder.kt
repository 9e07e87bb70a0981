/*
 * Creates one ReadingSpecification along with the builder and exposes it through specification for
 * changes before build hands it over.
 */
package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.specifications.ReadingSpecification

class ReadingConfigurationBuilder {

    val specification = ReadingSpecification()

    /**
     * Returns the same mutable instance, not a copy.
     */
    fun build(): ReadingSpecification {
        return specification
    }
}
