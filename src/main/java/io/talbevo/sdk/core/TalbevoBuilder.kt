/*
 * Builds the Intents that start the enrollment and account recovery activities. Each nested
 * builder gathers settings through chained setters that return the builder itself. build(context)
 * then runs checks that throw on the first failure and packs the settings into a data object under
 * the "data" extra. Both build methods overwrite the stored token with a "Bearer " prefixed value.
 */
package io.talbevo.sdk.core

import android.content.Context
import android.content.Intent
import io.talbevo.sdk.R
import io.talbevo.sdk.core.builder.BackgroundCheckConfigurationBuilder
import io.talbevo.sdk.core.builder.FacialRecognitionConfigurationBuilder
import io.talbevo.sdk.core.domain.model.BackgroundCheckType
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.domain.model.ObfuscationType
import io.talbevo.sdk.core.exceptions.UnsupportedDeviceException
import io.talbevo.sdk.core.specifications.BackgroundCheckSpecification
import io.talbevo.sdk.core.specifications.FacialRecognitionSpecification
import rootcheck.RootChecker
import java.util.UUID

class TalbevoBuilder {

    class Enrollment {

        @JvmField
        var rootedDeviceUsageEnabled: Boolean = false
        @JvmField
        var secureWindowDisabled: Boolean = false
        @JvmField
        var facialRecognitionSpecification: FacialRecognitionSpecification? = null
        @JvmField
        var backgroundCheckSpecification: BackgroundCheckSpecification? = null
        @JvmField
        var documents: ArrayList<Document> = ArrayList()
        @JvmField
        var token: String = ""
        @JvmField
        var nonce: String = ""
        @JvmField
        var sessionId: String = ""
        @JvmField
        var userIdentifier: String = ""

        /**
         * build fills and returns this same Intent, so an Intent handed to setIntent beforehand is
         * the one that receives the extra and target class.
         */
        @JvmField
        internal var intent = Intent()

        fun disableSecureWindow(): Enrollment {
            this.secureWindowDisabled = true
            return this
        }

        fun enableRootedDeviceUsage(): Enrollment {
            this.rootedDeviceUsageEnabled = true
            return this
        }

        /**
         * Stores the UUID in its standard string form.
         */
        fun setUserIdentifier(userIdentifier: UUID): Enrollment {
            this.userIdentifier = userIdentifier.toString()
            return this
        }

        fun setToken(token: String): Enrollment {
            this.token = token
            return this
        }

        fun setNonce(nonce: String): Enrollment {
            this.nonce = nonce
            return this
        }

        internal fun setIntent(intentMock: Intent) {
            this.intent = intentMock
        }

        fun setSessionId(sessionId: String): Enrollment {
            this.sessionId = sessionId
            return this
        }

        /**
         * Stores whatever FacialRecognitionConfigurationBuilder builds when no setter is called on
         * it. A later enableFacialRecognition call replaces it.
         */
        fun enableFacialRecognition(): Enrollment {
            this.facialRecognitionSpecification = FacialRecognitionConfigurationBuilder().build()
            return this
        }

        @Deprecated(level = DeprecationLevel.ERROR, message = "Use enableBackgroundCheck(BackgroundCheckSpecification backgroundCheckSpecification)")
        fun enableBackgroundCheck(): Enrollment {
            this.backgroundCheckSpecification = BackgroundCheckConfigurationBuilder().build()
            return this
        }

        @Deprecated(level = DeprecationLevel.ERROR, message = "Use enableFacialRecognition(FacialRecognitionSpecification facialRecognitionSpecification)")
        fun enableFacialRecognition(configuration: FacialRecognitionConfiguration): Enrollment {
            // Only enrollFace is carried over from the old configuration. The other arguments are
            // fixed at 0, 0, 0, an empty string and null.
            this.facialRecognitionSpecification = FacialRecognitionSpecification(configuration.enrollFace, 0, 0, 0, "", null)
            return this
        }

        @Deprecated(level = DeprecationLevel.ERROR, message = "Use enableBackgroundCheck(BackgroundCheckSpecification backgroundCheckSpecification)")
        fun enableBackgroundCheck(backgroundCheckConfiguration: BackgroundCheckConfiguration): Enrollment {
            // Only disableConsent is carried over. The check type is fixed to RDC and the last
            // flag to false.
            this.backgroundCheckSpecification = BackgroundCheckSpecification(backgroundCheckConfiguration.disableConsent, BackgroundCheckType.RDC, false)
            return this
        }

        fun enableFacialRecognition(specification: FacialRecognitionSpecification): Enrollment {
            this.facialRecognitionSpecification = specification
            return this
        }

        fun enableBackgroundCheck(backgroundCheckSpecification: BackgroundCheckSpecification): Enrollment {
            this.backgroundCheckSpecification = backgroundCheckSpecification
            return this
        }

        /**
         * Documents accumulate in insertion order. Adding the same document twice keeps both
         * entries.
         */
        fun add(document: Document): Enrollment {
            this.documents.add(document)
            return this
        }

        /**
         * Checks run in this order and throw on the first failure: SDK initialized, at least one
         * document, a nonempty token, and then root status unless rooted usage was enabled.
         */
        fun build(context: Context): Intent {
            if (!TalbevoSDK.isSDKInitialized()) {
                throw IllegalStateException(context.getString(R.string.uq_error_sdk_init))
            }

            if (documents.size == 0) {
                throw IllegalStateException(context.getString(R.string.uq_error_document_missing))
            }

            if (token.isEmpty()) {
                throw IllegalStateException(context.getString(R.string.uq_error_auth_token_missing))
            }

            if (!rootedDeviceUsageEnabled && RootChecker(context).isRooted()) {
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_rooted_device_found))
            }

            // Collects the documents whose type marks facial recognition as unsupported. A
            // document with no type counts as supported. toList runs the sequence at once.
            val documentsToRemove = sequence {
                documents.forEach {
                    val documentType = it.documentType
                    val supported = documentType?.facialRecognitionSupported
                        ?: true
                    if (supported.not()) {
                        yield(it)
                    }
                }
            }.toList()

            // False only when there is at least one unsupported document and every document is
            // unsupported. Example: with 3 documents and 1 unsupported, 1 != 3 gives true. With 2
            // documents and both unsupported, 2 == 2 and the list is not empty, so the result is
            // false.
            val facialRecognitionSupported =
                documentsToRemove.size != documents.size || // some supported
                        documentsToRemove.isEmpty() // or all are supported

            // Rejects facial recognition only when it was requested and no document supports it.
            if (facialRecognitionSpecification != null && !facialRecognitionSupported) {
                throw IllegalStateException(context.getString(R.string.uq_error_enrollment_facial_recognition_not_supported))
            }

            facialRecognitionSpecification?.let {
                // Zero passes this check. Only negative levels throw.
                if (it.scanMinimumMatchLevel < 0 || it.readMinimumMatchLevel < 0) {
                    throw IllegalStateException("Face Match level Value must be greater than 0")
                }
                // Builds a string of '&'-prefixed entries, and only levels above zero are written.
                // Example: one document of type T with scan level 80, plus a default read level of
                // 70, gives "&scanMinimumMatchLevel=T;80&readDefaultMinimumMatchLevel=70" before
                // the first '&' is dropped. A document with a null type appends "null".
                val matchLevels = StringBuffer()
                for (i in documents) {
                    if (i.faceScanMinimumMatchLevel > 0) {
                        matchLevels.append("&")
                        matchLevels.append("scanMinimumMatchLevel")
                                .append("=").append(i.documentType)
                                .append(";").append(i.faceScanMinimumMatchLevel)
                    }
                }
                // All read entries come after all scan entries, so entries are grouped by kind
                // rather than by document.
                for (i in documents) {
                    if (i.faceReadMinimumMatchLevel > 0) {
                        matchLevels.append("&")
                        matchLevels.append("readMinimumMatchLevel")
                                .append("=").append(i.documentType)
                                .append(";").append(i.faceReadMinimumMatchLevel)
                    }
                }
                // This refers to the same specification as it. The default levels are always
                // appended after the per-document entries.
                this.facialRecognitionSpecification?.let { facialRecognitionSpecification ->
                    if (facialRecognitionSpecification.scanMinimumMatchLevel > 0) {
                        matchLevels.append("&").append("scanDefaultMinimumMatchLevel=" + facialRecognitionSpecification.scanMinimumMatchLevel)
                    }
                    if (facialRecognitionSpecification.readMinimumMatchLevel > 0) {
                        matchLevels.append("&").append("readDefaultMinimumMatchLevel=" + facialRecognitionSpecification.readMinimumMatchLevel)
                    }
                }
                // Drops the leading '&'. When no level was positive, an empty string is stored
                // instead.
                it.matchLevels = if (matchLevels.isEmpty()) "" else matchLevels.substring(1)
            }

            // A blank or empty session id is replaced by a random UUID and written back to the
            // field.
            if (sessionId.isBlank()) {
                sessionId = UUID.randomUUID().toString()
            }

            // Overwrites the field itself, so after build the builder holds the prefixed token.
            token = "Bearer $token"

            val data = EnrollmentData(
                    documents = documents,
                    token = token,
                    nonce = nonce,
                    rootedDeviceUsageEnabled = rootedDeviceUsageEnabled,
                    secureWindowDisabled = secureWindowDisabled,
                    facialRecognitionSpecification = facialRecognitionSpecification,
                    backgroundCheckSpecification = backgroundCheckSpecification,
                    sessionId = sessionId,
                    userIdentifier = userIdentifier)

            // Fills the builder's Intent in place. All enrollment settings, including the token,
            // travel together under the single "data" extra.
            intent.apply {
                putExtra("data", data)
                setClass(context, EnrollmentActivity::class.java)
            }
            return intent
        }
    }

    /**
     * Gathers account recovery settings. It starts with a default FacialRecognitionSpecification,
     * and its setters change that specification in place.
     */
    class AccountRecovery {

        @JvmField
        var rootedDeviceUsageEnabled: Boolean = false
        @JvmField
        var secureWindowDisabled: Boolean = false
        @JvmField
        var facialRecognitionSpecification = FacialRecognitionSpecification()
        @JvmField
        var token: String = ""
        @JvmField
        var enrollmentIdentifier: String = ""
        @JvmField
        var nonce: String = ""

        fun disableSecureWindow(): AccountRecovery {
            this.secureWindowDisabled = true
            return this
        }

        fun enableAuditTrailImageObfuscation(obfuscationType: ObfuscationType): AccountRecovery {
            this.facialRecognitionSpecification.obfuscationType = obfuscationType
            return this
        }

        /**
         * Zero and negative values throw here, at the moment they are set, not at build.
         */
        fun setMinimumMatchLevel(value: Int): AccountRecovery {
            if (value <= 0) {
                throw IllegalStateException("Match value must be greater than 0")
            }
            this.facialRecognitionSpecification.minimumMatchLevel = value
            return this
        }

        fun enableRootedDeviceUsage(): AccountRecovery {
            this.rootedDeviceUsageEnabled = true
            return this
        }

        fun setToken(token: String): AccountRecovery {
            this.token = token
            return this
        }

        fun setEnrollmentIdentifier(identifier: String): AccountRecovery {
            this.enrollmentIdentifier = identifier
            return this
        }

        fun setNonce(nonce: String): AccountRecovery {
            this.nonce = nonce
            return this
        }

        /**
         * Changes no state and only returns the builder.
         */
        @Deprecated("No longer used")
        fun disableHelpPage(): AccountRecovery {
            return this
        }

        /**
         * Checks run in this order: SDK initialized, a nonempty token, root status unless rooted
         * usage was enabled, and then the enrollment identifier.
         */
        @Throws(UnsupportedDeviceException::class)
        fun build(context: Context): Intent {
            if (!TalbevoSDK.isSDKInitialized()) {
                throw IllegalStateException(context.getString(R.string.uq_error_sdk_init))
            }

            if (token.isEmpty()) {
                throw IllegalStateException(context.getString(R.string.uq_error_auth_token_missing))
            }

            if (!rootedDeviceUsageEnabled && RootChecker(context).isRooted()) {
                throw UnsupportedDeviceException(context.getString(R.string.uq_error_rooted_device_found))
            }

            if (enrollmentIdentifier.isEmpty()){
                throw IllegalStateException(context.getString(R.string.uq_error_enrollment_identifier_missing))
            }

            token = "Bearer $token"

            // Every build passes a fresh random UUID as the second argument. The token is left out
            // of this object and goes in its own extra.
            val data = AccountRecoveryData(nonce, UUID.randomUUID().toString(), rootedDeviceUsageEnabled, secureWindowDisabled, facialRecognitionSpecification, enrollmentIdentifier)

            return Intent().apply {
                setClass(context, AccountRecoveryActivity::class.java)
                putExtra("data", data)
                putExtra(KEY_TOKEN, token)
                // The secure window flag is stored inverted, so after disableSecureWindow this
                // extra is false.
                putExtra(KEY_SECURE_WINDOW_ENABLED, !secureWindowDisabled)
            }
        }

    }
}
