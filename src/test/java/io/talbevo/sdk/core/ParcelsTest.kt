/*
 * Checks that the Parcelable types passed between the SDK's activities come back unchanged after a
 * write to and a read from an android.os.Parcel. roundTrip writes one value, rewinds and reads it
 * back. Each check then compares fields, or whole values where the type has value equality, as
 * OcrOutput and SessionStatus do.
 */
package io.talbevo.sdk.core

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import io.talbevo.sdk.core.specifications.ReadingSpecification
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelsTest {

    /**
     * reified T lets the read name the concrete class and its class loader, which readParcelable
     * needs in order to find the CREATOR. The rewind to position 0 is required: writing leaves the
     * position at the end, and a read from there finds no data.
     */
    private inline fun <reified T : Parcelable> roundTrip(value: T): T {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(value, 0)
        parcel.setDataPosition(0)
        return parcel.readParcelable(T::class.java.classLoader, T::class.java)!!
    }

    @Test
    fun whatTheStepsHandOnSurvivesAParcel() {
        // Non-default values in every field, so a field that the parcel drops or mixes up with
        // another shows as a mismatch.
        val document = Document(DocumentType.UAE_ID, false, ReadingSpecification(true, false), 3, 2,
            isExpiredDocumentAllowed = true, isUploadEnabled = true)
        val face = FacialRecognitionSpecification(true, 5, 4, 7, "levels", ObfuscationType.FILLED)
        val enrollment = roundTrip(EnrollmentData(arrayListOf(document), "Bearer t", "n", false, true, face,
            BackgroundCheckSpecification(true, io.talbevo.sdk.core.domain.model.BackgroundCheckType.RDC, true), "s", "u"))

        val read = enrollment.documents.single()
        // The fields are compared as one list so that a failure shows them all at once. The last,
        // isReviewEnabled, is not passed above and must survive as true.
        assertEquals(listOf<Any?>(DocumentType.UAE_ID, false, true, 3, 2, true, true, true),
            listOf(read.documentType, read.isHelpPageVisible, read.readingConfiguration!!.forceReading, read.faceScanMinimumMatchLevel,
                read.faceReadMinimumMatchLevel, read.isExpiredDocumentAllowed, read.isUploadEnabled, read.isReviewEnabled))
        with(enrollment.facialRecognitionSpecification!!) {
            // Distinct numbers 5, 4 and 7 catch the three levels being swapped in the parcel.
            assertEquals(listOf<Any?>(true, 5, 4, 7, "levels", ObfuscationType.FILLED), listOf(enrollFace, scanMinimumMatchLevel, readMinimumMatchLevel, minimumMatchLevel, matchLevels, obfuscationType))
        }
        assertEquals(true, enrollment.backgroundCheckSpecification!!.monitoringEnabled)
        assertEquals(listOf("Bearer t", "n", "s", "u"), listOf(enrollment.token, enrollment.nonce, enrollment.sessionId, enrollment.userIdentifier))
        // A document with no reading specification must read back null, not an empty
        // configuration.
        assertNull(roundTrip(Document(DocumentType.PASSPORT)).readingConfiguration)

        // Maps with several entries must keep every key and value.
        val ocr = roundTrip(OcrOutput(true, mapOf("faceImage" to "x", "sex" to "F"), mapOf("documentNumber" to "1")))
        assertEquals(OcrOutput(true, mapOf("faceImage" to "x", "sex" to "F"), mapOf("documentNumber" to "1")), ocr)
        assertEquals(SessionStatus(SessionStatusCode.SESSION_EXPIRED, SessionTask.READING),
            roundTrip(SessionStatus(SessionStatusCode.SESSION_EXPIRED, SessionTask.READING)))
    }
}
