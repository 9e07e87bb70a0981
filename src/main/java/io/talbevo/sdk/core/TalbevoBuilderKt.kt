/*
 * Declares the extra keys shared by the code that writes and reads Intents, as internal constants
 * in a JVM class named TalbevoBuilderKt. Within this document, the builders put only KEY_TOKEN and
 * KEY_SECURE_WINDOW_ENABLED into an Intent.
 */
@file:JvmName("TalbevoBuilderKt")

package io.talbevo.sdk.core

internal const val KEY_TOKEN = "key_token"
internal const val KEY_NONCE = "key_nonce"
internal const val KEY_DEVICE_NFC_AVAILABLE = "key_device_nfc_available"
internal const val KEY_SECURE_WINDOW_ENABLED = "key_secure_window_enabled"
internal const val KEY_SKIP_HELP = "key_skip_help"
internal const val KEY_DOCUMENT = "key_document"
internal const val KEY_SESSION_ID = "key_session_id"
internal const val KEY_FACIAL_RECOGNITION = "key_facial_recognition"
internal const val KEY_BACKGROUND_CHECK = "key_background_check"
internal const val KEY_USER_IDENTIFIER = "KEY_USER_ID"
internal const val KEY_ERROR = "key_error"
internal const val KEY_SESSION_STATUS = "key_session_status"
