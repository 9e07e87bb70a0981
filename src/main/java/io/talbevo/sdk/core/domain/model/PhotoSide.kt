/*
 * NONE marks documents without a holder photo on any side.
 */
package io.talbevo.sdk.core.domain.model

/**
 * The document side that carries the holder's photo; compared by name with the scanned side.
 */
enum class PhotoSide {
    FRONT,
    NONE
}
