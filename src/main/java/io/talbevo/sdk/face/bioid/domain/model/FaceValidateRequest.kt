/*
 * Holds the two live images and the optional audit-trail image sent for face validation. Equality
 * and hashing are overridden so that the ByteArray fields compare by content rather than by
 * reference.
 */
package io.talbevo.sdk.face.bioid.domain.model

internal data class FaceValidateRequest(
    val liveImage1: ByteArray,
    val liveImage2: ByteArray,
    var auditTrailImage: ByteArray? = null
) {
    // Arrays are compared and hashed by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FaceValidateRequest

        if (!liveImage1.contentEquals(other.liveImage1)) return false
        if (!liveImage2.contentEquals(other.liveImage2)) return false
        val ownAuditImage = auditTrailImage
        // A null audit image equals only null, and a non-null one must match byte for byte.
        if (ownAuditImage != null) {
            val otherAuditImage = other.auditTrailImage ?: return false
            if (!ownAuditImage.contentEquals(otherAuditImage)) return false
        } else if (other.auditTrailImage != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = liveImage1.contentHashCode()
        result = 31 * result + liveImage2.contentHashCode()
        val ownAuditImage = auditTrailImage
        // Null adds 0, consistent with equals. Since auditTrailImage is a var, reassigning it
        // changes the hash.
        result = 31 * result + (ownAuditImage?.contentHashCode() ?: 0)
        return result
    }
}
