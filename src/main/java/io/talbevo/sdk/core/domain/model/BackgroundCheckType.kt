/*
 * Holds a single constant, so it is the only non-null value this type can take.
 */
package io.talbevo.sdk.core.domain.model

/**
 * Parcelled by name; RDC is the default.
 */
enum class BackgroundCheckType {
    RDC
}
