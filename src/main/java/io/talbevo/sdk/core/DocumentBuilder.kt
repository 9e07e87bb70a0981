package io.talbevo.sdk.core

import android.content.Context
import android.nfc.NfcAdapter
import io.talbevo.sdk.R
import io.talbevo.sdk.core.builder.ReadingConfigurationBuilder
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.ReadingSpecification

/**
 * Builder for a {@link Document}
 *
 * @param context is Context
 *
 *  */
class DocumentBuilder(val context: Context) {

    /**
     * All setters change this one instance, and build returns it. Calling a setter after build
     * therefore changes the document already returned.
     */
    private val document = Document()

    /**
     * Builder document
     * If isUploadEnabled the reading configuration is removed
     *
     * @exception IllegalStateException if the document type is not defined or reading is enabled for a document type that does not support it
     * @exception UnsupportedDeviceException if reading is enabled and the device has no NFC
     *
     * @return a {@link Document}
     */
    fun build(): Document {
        check(document.documentType != null) {
            "DocumentType not defined"
        }

        // Any reading configuration, even a disabled one, is rejected for document types without
        // readingSupported.
        check(document.readingConfiguration == null || document.documentType!!.readingSupported) {
            "Reading not supported for document type ${document.documentType}"
        }

        // NFC is required only when reading is enabled. A null default adapter means the device
        // has no NFC.
        if (document.readingConfiguration != null && document.readingConfiguration!!.forceReading) {
            if (NfcAdapter.getDefaultAdapter(context) == null) {
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_nfc_not_found))
            }
        }
        // Upload wins over reading. The configuration is dropped only after the checks above, so
        // those checks still apply when upload is enabled.
        if (document.isUploadEnabled) {
            document.readingConfiguration = null
        }
        return document
    }

    /**
     * Disables document expiry check
     *
     * @return current Builder object
     */
    fun disableExpiryValidation(): DocumentBuilder {
        document.isExpiredDocumentAllowed = true
        return this
    }

    /**
     * Disables help page
     *
     * @return current Builder object
     */
    fun disableHelpPage(): DocumentBuilder {
        document.isHelpPageVisible = false
        return this
    }

    /**
     * Disables review(verification) of the scanned documents (front side/back side/readed) by user
     *
     * @return current Builder object
     */
    fun disableUserDataReview(): DocumentBuilder {
        document.isReviewEnabled = false
        return this
    }

    /**
     * Enables photo quality detection
     *
     * @return current Builder object
     */
    fun enablePhotoQualityDetection(): DocumentBuilder {
        document.isQualityPhotoDetectionEnabled = true
        return this
    }

    /**
     * Enables reading of document chip (If MRTD(Machine Readable Travel Document) is selected document type in {@setDocumentType})
     *
     * @return current Builder object
     */
    fun enableReading(): DocumentBuilder {
        // This uses the default reading configuration. The last enableReading call of any overload
        // replaces earlier ones.
        document.readingConfiguration = ReadingConfigurationBuilder().build()
        return this
    }

    /**
     * Enables review(verification) of the scanned document (only on front side/back side)
     *
     * @param frontSide enables review(verification) of the scanned document (front side)
     * @param backSide enables review(verification) of the scanned document (back side)
     * @return current Builder object
     */
    fun enableScanReview(frontSide: Boolean = true, backSide: Boolean = true): DocumentBuilder {
        // Both sides are reviewed unless a side is passed as false.
        document.isFrontSideReviewEnabled = frontSide
        document.isBackSideReviewEnabled = backSide
        return this
    }

    /**
     * Enables scanned/readed document upload
     *
     * @return current Builder object
     */
    fun enableUpload(): DocumentBuilder {
        document.isUploadEnabled = true
        return this
    }

    /**
     * Sets document type
     *
     * @param type is {@link DocumentType}
     *
     * @return current Builder object
     */
    fun setDocumentType(type: DocumentType): DocumentBuilder {
        document.documentType = type
        return this
    }

    /**
     * Defines the minimum face matching level for the document read in order to treat as success.
     *
     * @param value is int
     * @exception IllegalStateException if value is not greater than 0, since face match level should be greater than 0
     *
     * @return current Builder object
     */
    fun setFaceReadMinimumMatchLevel(value: Int): DocumentBuilder {
        // Zero and negative values are rejected. No upper bound is checked here.
        if (value <= 0) {
            throw IllegalStateException("Face Match level Value must be greater than 0")
        } else {
            document.faceReadMinimumMatchLevel = value
        }
        return this
    }

    /**
     * Defines the minimum face matching level for the document scan in order to treat as success.
     *
     * @param value is int
     * @exception IllegalStateException if value is not greater than 0, since face match level should be greater than 0
     *
     * @return current Builder object
     */
    fun setFaceScanMinimumMatchLevel(value: Int): DocumentBuilder {
        if (value <= 0) {
            throw IllegalStateException("Face Match level Value must be greater than 0")
        } else {
            document.faceScanMinimumMatchLevel = value
        }
        return this
    }

    /**
     * Enables reading of document chip (If MRTD(Machine Readable Travel Document) is selected document type in {@setDocumentType})
     *
     * @param configuration is {@link ReadingSpecification}
     *
     * @return current Builder object
     */
    fun enableReading(configuration: ReadingSpecification): DocumentBuilder {
        document.readingConfiguration = configuration
        return this
    }

    /**
     * Enables reading of document chip (If MRTD(Machine Readable Travel Document) is selected document type in {@setDocumentType})
     *
     * @param configuration is {@link ReadingConfiguration}
     *
     * @return current Builder object
     */
    @Deprecated("")
    fun enableReading(configuration: ReadingConfiguration): DocumentBuilder {
        // The deprecated configuration is converted into a ReadingSpecification carrying the same
        // two flags.
        document.readingConfiguration =
            ReadingSpecification(configuration.forceReading, configuration.forceReadingIfSupported)
        return this
    }
}
