/*
 * Four traceable pages, named like SessionTask's steps except READ.
 */
package io.talbevo.sdk.core.analytics

enum class TracePage {
    SCAN,
    READ,
    FACE,
    BACKGROUND_CHECK
}
