/*
 * Only FILLED is declared, so no other hiding style can be chosen.
 */
package io.talbevo.sdk.core.domain.model

/**
 * How the background of the audit trail image is hidden; parcelled by name.
 */
enum class ObfuscationType {
    FILLED
}
