package io.talbevo.sdk.core.domain.model

import android.os.Parcel
import android.os.Parcelable
import io.talbevo.sdk.core.specifications.ReadingSpecification
import java.io.Serializable

/**
 * Defines the document configuration.
 *
 * @property documentType The type of the document.
 * @property isHelpPageVisible Toggle for showing/hiding the help page.
 * @property readingConfiguration Reading configuration for the document.
 * @property faceScanMinimumMatchLevel The minimum match level for face-scan comparisons.
 * @property faceReadMinimumMatchLevel The minimum match level for face-read comparisons.
 * @property isExpiredDocumentAllowed Toggle for allowing expired documents.
 * @property isReviewEnabled Toggle for review screen.
 * @property isFrontSideReviewEnabled Toggle for front-side review screen.
 * @property isBackSideReviewEnabled Toggle for back-side review screen.
 * @property isUploadEnabled Toggle for enabling/disabling upload.
 * @property isQualityPhotoDetectionEnabled Toggle for enabling/disabling quality photo detection.
 */
class Document(
    var documentType: DocumentType? = null,
    var isHelpPageVisible: Boolean = true,
    var readingConfiguration: ReadingSpecification? = null,
    var faceScanMinimumMatchLevel: Int = 0,
    var faceReadMinimumMatchLevel: Int = 0,
    var isExpiredDocumentAllowed: Boolean = false,
    var isReviewEnabled: Boolean = true,
    var isFrontSideReviewEnabled: Boolean = false,
    var isBackSideReviewEnabled: Boolean = false,
    var isUploadEnabled: Boolean = false,
    var isQualityPhotoDetectionEnabled: Boolean = false
) : Parcelable, Serializable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Field order and encoding here must match the argument order in createFromParcel exactly; any
     * insertion or reordering must be done in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A 1/0 presence flag comes before each nullable field so the reader knows whether a value
        // follows; the type is stored by enum name.
        if (documentType != null) {
            parcel.writeInt(1)
            parcel.writeString(documentType?.name)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (isHelpPageVisible) 1 else 0)
        // The nested specification writes its own fields inline, so its length varies and
        // everything after depends on its reader consuming exactly what it wrote.
        if (readingConfiguration != null) {
            parcel.writeInt(1)
            readingConfiguration?.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(faceScanMinimumMatchLevel)
        parcel.writeInt(faceReadMinimumMatchLevel)
        // Booleans are written as ints, 1 for true and 0 for false; the reader treats any non-zero
        // as true.
        parcel.writeInt(if (isExpiredDocumentAllowed) 1 else 0)
        parcel.writeInt(if (isReviewEnabled) 1 else 0)
        parcel.writeInt(if (isFrontSideReviewEnabled) 1 else 0)
        parcel.writeInt(if (isBackSideReviewEnabled) 1 else 0)
        parcel.writeInt(if (isUploadEnabled) 1 else 0)
        parcel.writeInt(if (isQualityPhotoDetectionEnabled) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = object : Parcelable.Creator<Document> {
            override fun createFromParcel(parcel: Parcel): Document {
                // Reads occur in the same order as writeToParcel. An unknown type name makes
                // valueOf throw IllegalArgumentException.
                return Document(
                    if (parcel.readInt() == 0) null else DocumentType.valueOf(parcel.readString()!!),
                    parcel.readInt() != 0,
                    if (parcel.readInt() != 0) ReadingSpecification.CREATOR.createFromParcel(parcel) else null,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                )
            }

            override fun newArray(size: Int): Array<Document?> {
                return arrayOfNulls(size)
            }
        }
    }
}
