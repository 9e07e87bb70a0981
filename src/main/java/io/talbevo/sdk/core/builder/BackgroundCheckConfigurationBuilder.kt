/*
 * Fluent builder whose setters each change one field of a single BackgroundCheckSpecification and
 * return the builder for chaining.
 */
package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification

class BackgroundCheckConfigurationBuilder {

    val specification = BackgroundCheckSpecification()

    fun disableConsent(): BackgroundCheckConfigurationBuilder {
        specification.consentDisabled = true
        return this
    }

    fun enableMonitoring(): BackgroundCheckConfigurationBuilder {
        specification.monitoringEnabled = true
        return this
    }

    fun setBackgroundCheckType(type: BackgroundCheckType): BackgroundCheckConfigurationBuilder {
        specification.type = type
        return this
    }

    /**
     * Returns the same instance the builder keeps mutating, so later setter calls still change it.
     */
    fun build(): BackgroundCheckSpecification {
        return specification
    }
}
