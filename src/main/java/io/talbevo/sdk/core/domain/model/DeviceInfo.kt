/*
 * Holds mutable device and SDK descriptors as strings; platform defaults to Android and SDK type
 * to KYC_MOBILE.
 */
package io.talbevo.sdk.core.domain.model

internal data class DeviceInfo(
    var deviceModel: String = "",
    var devicePlatform: String = "Android",
    var deviceVersion: String = "",
    var deviceManufacturer: String = "",
    var deviceNfcAvailable: String = "",
    var sdkVersion: String = "",
    var sdkType: String = "KYC_MOBILE",
)
