/*
 * Fluent builder for a FacialRecognitionSpecification: each setter changes one shared
 * specification instance and returns the builder, and build hands back that same instance.
 */
package io.talbevo.sdk.core.builder

import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification

class FacialRecognitionConfigurationBuilder {

    val specification = FacialRecognitionSpecification()

    /**
     * Only positive levels are accepted: 0 or -5 throw IllegalStateException before the
     * specification is touched, so the earlier value stays.
     */
    fun setScanMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder {
        if (value <= 0) {
            throw IllegalStateException("Match level value must be grater than 0")
        }
        specification.scanMinimumMatchLevel = value
        return this
    }

    /**
     * Same positive-only check as the scan level, applied to the read match level.
     */
    fun setReadMinimumMatchLevel(value: Int): FacialRecognitionConfigurationBuilder {
        if (value <= 0) {
            throw IllegalStateException("Match level value must be grater than 0")
        }
        specification.readMinimumMatchLevel = value
        return this
    }

    fun enrollFace(): FacialRecognitionConfigurationBuilder {
        specification.enrollFace = true
        return this
    }

    fun enableAuditTrailImageObfuscation(
        obfuscationType: ObfuscationType
    ): FacialRecognitionConfigurationBuilder {
        specification.obfuscationType = obfuscationType
        return this
    }

    fun build(): FacialRecognitionSpecification {
        return specification
    }

    /**
     * Level ERROR turns any Kotlin call to this into a compile error; the body only returns the
     * builder.
     */
    @Deprecated(message = "DEPRECATED", level = DeprecationLevel.ERROR)
    fun disableHelpPage(): FacialRecognitionConfigurationBuilder {
        return this
    }
}
