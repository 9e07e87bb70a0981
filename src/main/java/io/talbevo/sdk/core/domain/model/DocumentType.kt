/*
 * Lists the supported identity documents, tying each to a description string resource, fixed flags
 * for reading, facial recognition and single-sided layout, and the photo's position and side.
 */
package io.talbevo.sdk.core.domain.model

import androidx.annotation.StringRes
import io.talbevo.sdk.R

/**
 * dft defaults to 10 unless an entry passes a value; UAE_ID and UAE_VISA use 15, UAE_DL 14 and
 * UAE_VL 20.
 */
enum class DocumentType (
    @StringRes val description: Int, val readingSupported: Boolean, val facialRecognitionSupported: Boolean,
    val singleSideDocument: Boolean, val photoPosition: PhotoPosition, val photoSide: PhotoSide, val dft: Int = 10
) {
    BHR_ID(R.string.uq_bahrain_id_description, false, true, false, PhotoPosition.RIGHT, PhotoSide.FRONT),
    GENERIC_ID(R.string.uq_generic_id_description, false, true, false, PhotoPosition.CENTER, PhotoSide.FRONT),
    KWT_ID(R.string.uq_kuwait_id_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    /**
     * Reading is supported only by OMN_ID, PASSPORT, UAE_ID and NLD_DL; every other entry passes
     * false.
     */
    OMN_ID(R.string.uq_omn_id_description, true, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    PAK_ID(R.string.uq_pakistan_id_description, false, true, false, PhotoPosition.RIGHT, PhotoSide.FRONT),
    /**
     * PASSPORT and UAE_VISA are the only entries marked single-sided.
     */
    PASSPORT(R.string.uq_passport_description, true, true, true, PhotoPosition.LEFT, PhotoSide.FRONT),
    SAU_ID(R.string.uq_saudi_id_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    UAE_ID(R.string.uq_uae_id_description, true, true, false, PhotoPosition.CENTER, PhotoSide.FRONT, 15),
    UAE_DL(R.string.uq_uae_dl_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT, 14),
    NLD_DL(R.string.uq_nld_dl_description, true, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    UAE_VISA(R.string.uq_visa_description, false, true, true, PhotoPosition.LEFT, PhotoSide.FRONT, 15),
    /**
     * UAE_VL and SDN_VL are the only entries without facial recognition, and both use NONE for
     * photo position and side.
     */
    UAE_VL(R.string.uq_uae_vl_description, false, false, false, PhotoPosition.NONE, PhotoSide.NONE, 20),
    QAT_ID(R.string.uq_qatar_id_description, false, true, false, PhotoPosition.RIGHT, PhotoSide.FRONT),
    DEU_ID(R.string.uq_german_id_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    SDN_ID(R.string.uq_sdn_id_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    SDN_DL(R.string.uq_sdn_dl_description, false, true, false, PhotoPosition.LEFT, PhotoSide.FRONT),
    SDN_VL(R.string.uq_sdn_vl_description, false, false, false, PhotoPosition.NONE, PhotoSide.NONE)
}
