/*
 * Holds one file part for a multipart upload: form field name, file name, raw bytes and content
 * type.
 */
package io.talbevo.sdk.core.domain.model

data class MultipartFile(
    val fieldName: String,
    val fileName: String,
    val file: ByteArray,
    val contentType: String
)
