/*
 * Maps each DocumentType ordinal to case number 1 to 4, for PASSPORT, UAE_ID, OMN_ID and NLD_DL in
 * that order. Every other ordinal keeps the default 0.
 */
package io.talbevo.sdk.core.factory.read;

import io.talbevo.sdk.core.domain.model.DocumentType;

// Ordinal lookup table used when switching over document types.
public final class WhenMappings {

    public static final int[] $SwitchMap$io$talbevo$sdk$core$domain$model$DocumentType;

    static {
        DocumentType.values();
        // Each store below needs an ordinal less than 17. A larger one throws
        // ArrayIndexOutOfBoundsException while the class is initialized.
        int[] mapping = new int[17];
        mapping[DocumentType.PASSPORT.ordinal()] = 1;
        mapping[DocumentType.UAE_ID.ordinal()] = 2;
        mapping[DocumentType.OMN_ID.ordinal()] = 3;
        mapping[DocumentType.NLD_DL.ordinal()] = 4;
        $SwitchMap$io$talbevo$sdk$core$domain$model$DocumentType = mapping;
    }
}
