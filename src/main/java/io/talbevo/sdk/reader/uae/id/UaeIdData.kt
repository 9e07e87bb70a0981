/*
 * Carries eight raw byte arrays. It replaces the data-class equality, which would compare array
 * references, with content-based equals and hashCode that agree with each other.
 */
package io.talbevo.sdk.reader.uae.id

data class UaeIdData(
        val dg1File: ByteArray,
        val dg2File: ByteArray,
        val dg3File: ByteArray,
        val dg5File: ByteArray,
        val dg6File: ByteArray,
        val dg7File: ByteArray,
        val app2DG2File: ByteArray,
        val app2DG3File: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Null, or any object of another class, is unequal.
        if (javaClass != other?.javaClass) return false

        other as UaeIdData

        // Each array is compared element by element, and the first mismatch ends the check.
        if (!dg1File.contentEquals(other.dg1File)) return false
        if (!dg2File.contentEquals(other.dg2File)) return false
        if (!dg3File.contentEquals(other.dg3File)) return false
        if (!dg5File.contentEquals(other.dg5File)) return false
        if (!dg6File.contentEquals(other.dg6File)) return false
        if (!dg7File.contentEquals(other.dg7File)) return false
        if (!app2DG2File.contentEquals(other.app2DG2File)) return false
        if (!app2DG3File.contentEquals(other.app2DG3File)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = dg1File.contentHashCode()
        // Each step multiplies by 31 and adds the next hash, so order counts: field hashes 2 and 3
        // give 65 here, and overflow wraps silently.
        result = 31 * result + dg2File.contentHashCode()
        result = 31 * result + dg3File.contentHashCode()
        result = 31 * result + dg5File.contentHashCode()
        result = 31 * result + dg6File.contentHashCode()
        result = 31 * result + dg7File.contentHashCode()
        result = 31 * result + app2DG2File.contentHashCode()
        result = 31 * result + app2DG3File.contentHashCode()
        return result
    }
}
