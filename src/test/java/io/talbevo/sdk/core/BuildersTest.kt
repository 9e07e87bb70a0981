/*
 * Exercises the builders that turn a host app's choices into a Document or a launch Intent, under
 * Robolectric, so that real string resources and a shadowed package manager stand in for a device.
 * Before each test the SDK is marked initialized and NFC is declared present, because the builders
 * check both. Some tests then flip one of these to reach a refusal. Refusals are compared by
 * exception message, so the order of the Enrollment builder's checks is pinned down:
 * initialization, documents, token, root tags, then facial recognition support.
 */
package io.talbevo.sdk.core

import android.nfc.NfcAdapter
import io.talbevo.sdk.R
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.domain.model.DocumentType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.ReadingSpecification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class BuildersTest {

    /**
     * The Robolectric application that every builder and resource lookup in these tests uses.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets both preconditions before each test, since one test turns NFC off and another clears
     * the initialized flag partway through.
     */
    @Before
    fun initialized() {
        TalbevoSDK.setSDKInitialized(true)
        shadowOf(app.packageManager).setSystemFeature("android.hardware.nfc", true)
    }

    /**
     * The smallest valid document for a type: only the type is set, and everything else keeps the
     * builder's defaults.
     */
    private fun document(type: DocumentType) = DocumentBuilder(app).setDocumentType(type).build()

    /**
     * Requires the block to throw some Exception and returns that exception's message, so refusals
     * can be compared as plain strings. If nothing is thrown, assertThrows fails the test.
     */
    private fun messageOf(block: () -> Unit): String? = assertThrows(Exception::class.java) { block() }.message

    @Test
    fun documentBuilderGivesTheDocumentAndRefusesWhatCannotBeRead() {
        val document = DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).enableReading()
            .disableHelpPage().disableUserDataReview().enableScanReview(backSide = false).build()
        assertEquals(DocumentType.UAE_ID, document.documentType)
        assertFalse(document.isHelpPageVisible)
        assertFalse(document.isReviewEnabled)
        // enableScanReview(backSide = false) keeps the front-side review on and turns only the
        // back side off.
        assertTrue(document.isFrontSideReviewEnabled && !document.isBackSideReviewEnabled)
        // enableReading() with no specification leaves forceReading false.
        assertFalse(document.readingConfiguration!!.forceReading)
        // upload drops the reading configuration
        assertNull(DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).enableReading().enableUpload().build().readingConfiguration)

        // With no document type, the build is refused by a literal message rather than a string
        // resource.
        assertEquals("DocumentType not defined", messageOf { DocumentBuilder(app).build() })
        assertEquals("Reading not supported for document type UAE_DL",
            messageOf { DocumentBuilder(app).setDocumentType(DocumentType.UAE_DL).enableReading().build() })
        // The setter itself refuses level 0 with IllegalStateException, before any build.
        assertThrows(IllegalStateException::class.java) { DocumentBuilder(app).setFaceScanMinimumMatchLevel(0) }

        // With the NFC feature gone, the platform gives no NfcAdapter, so a document that asks for
        // forced reading is refused with the localized "NFC not found" text.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.nfc", false)
        assertNull(NfcAdapter.getDefaultAdapter(app))
        val noNfc = assertThrows(UnsupportedDeviceException::class.java) {
            DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID).enableReading(ReadingSpecification(true, false)).build()
        }
        assertEquals(app.getString(R.string.uq_error_nfc_not_found), noNfc.message)
    }

    @Test
    fun enrollmentChecksRunInOrderAndTheIntentCarriesTheSession() {
        // The builder is empty here, so the failure on the initialized flag shows that this check
        // comes before every other one.
        TalbevoSDK.setSDKInitialized(false)
        assertEquals(app.getString(R.string.uq_error_sdk_init), messageOf { TalbevoBuilder.Enrollment().build(app) })
        TalbevoSDK.setSDKInitialized(true)
        // Each next call supplies what the previous message named and so reaches the next check.
        assertEquals(app.getString(R.string.uq_error_document_missing), messageOf { TalbevoBuilder.Enrollment().build(app) })
        assertEquals(app.getString(R.string.uq_error_auth_token_missing),
            messageOf { TalbevoBuilder.Enrollment().add(document(DocumentType.PASSPORT)).build(app) })
        // A "test-keys" entry in the build tags makes the device count as rooted; the tags are set
        // back to release-keys alone right after.
        ShadowBuild.setTags("release-keys,test-keys")
        assertEquals(app.getString(R.string.uq_error_rooted_device_found),
            messageOf { TalbevoBuilder.Enrollment().add(document(DocumentType.PASSPORT)).setToken("t").build(app) })
        ShadowBuild.setTags("release-keys")
        // An enrollment may not combine a UAE_VL document with facial recognition.
        assertEquals(app.getString(R.string.uq_error_enrollment_facial_recognition_not_supported),
            messageOf { TalbevoBuilder.Enrollment().add(document(DocumentType.UAE_VL)).setToken("t").enableFacialRecognition().build(app) })

        // Per-document levels on UAE_ID and default levels on the facial configuration, so both
        // kinds show up in the encoded string below.
        val withLevels = DocumentBuilder(app).setDocumentType(DocumentType.UAE_ID)
            .setFaceScanMinimumMatchLevel(3).setFaceReadMinimumMatchLevel(2).build()
        val face = FacialRecognitionConfigurationBuilder().setScanMinimumMatchLevel(5).setReadMinimumMatchLevel(4).enrollFace().build()
        // The UAE_VL document has no levels of its own, so only UAE_ID appears in matchLevels.
        val intent = TalbevoBuilder.Enrollment().add(withLevels).add(document(DocumentType.UAE_VL)).setToken("t")
            .setSessionId("session-1").setNonce("n").enableFacialRecognition(face).disableSecureWindow().build(app)

        assertEquals(EnrollmentActivity::class.java.name, intent.component!!.className)
        val data = intent.getParcelableExtra<EnrollmentData>("data")!!
        // The builder stores the raw token with a "Bearer " prefix.
        assertEquals("Bearer t", data.token)
        assertEquals("session-1", data.sessionId)
        // disableSecureWindow() arrives as secureWindowDisabled = true.
        assertTrue(data.secureWindowDisabled)
        assertEquals(2, data.documents.size)
        // Per-document entries are written as name=TYPE;level, and the configuration's defaults
        // follow; all are joined by "&". For example, a scan level of 3 on UAE_ID gives
        // scanMinimumMatchLevel=UAE_ID;3.
        assertEquals(
            "scanMinimumMatchLevel=UAE_ID;3&readMinimumMatchLevel=UAE_ID;2&scanDefaultMinimumMatchLevel=5&readDefaultMinimumMatchLevel=4",
            data.facialRecognitionSpecification!!.matchLevels
        )
    }

    @Test
    fun accountRecoveryNeedsAnEnrollmentIdentifier() {
        // Account recovery checks the token first, then the enrollment identifier.
        assertEquals(app.getString(R.string.uq_error_auth_token_missing), messageOf { TalbevoBuilder.AccountRecovery().build(app) })
        assertEquals(app.getString(R.string.uq_error_enrollment_identifier_missing),
            messageOf { TalbevoBuilder.AccountRecovery().setToken("t").build(app) })
        assertThrows(IllegalStateException::class.java) { TalbevoBuilder.AccountRecovery().setMinimumMatchLevel(0) }

        val intent = TalbevoBuilder.AccountRecovery().setToken("t").setEnrollmentIdentifier("enrolled-1").setMinimumMatchLevel(4).build(app)
        assertEquals(AccountRecoveryActivity::class.java.name, intent.component!!.className)
        // Unlike enrollment, the token also travels as its own "key_token" extra, and the secure
        // window defaults to enabled.
        assertEquals("Bearer t", intent.getStringExtra("key_token"))
        assertTrue(intent.getBooleanExtra("key_secure_window_enabled", false))
        val data = intent.getParcelableExtra<AccountRecoveryData>("data")!!
        assertEquals("enrolled-1", data.enrollmentIdentifier)
        // The chosen level lands in the facial recognition specification's minimumMatchLevel.
        assertEquals(4, data.facialRecognitionSpecification.minimumMatchLevel)
    }
}
