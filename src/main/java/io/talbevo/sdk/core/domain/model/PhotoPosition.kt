/*
 * NONE stands for no photo position; the other three are horizontal placements.
 */
package io.talbevo.sdk.core.domain.model

/**
 * Where the holder's photo sits on the document side that carries it.
 */
enum class PhotoPosition {
    LEFT,
    CENTER,
    RIGHT,
    NONE
}
