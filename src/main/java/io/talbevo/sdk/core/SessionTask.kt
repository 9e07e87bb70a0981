/*
 * Declared order gives ordinals from SCAN at 0 to BACKGROUND_CHECK at 3.
 */
package io.talbevo.sdk.core

/**
 * The enrollment step a SessionStatus reports; parcelled by name.
 */
enum class SessionTask {
    SCAN,
    READING,
    FACE,
    BACKGROUND_CHECK
}
