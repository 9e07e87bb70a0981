/*
 * Holds the two views its caller passes, with no lookup and no null check.
 */
package io.talbevo.sdk.databinding;

import android.widget.TextView;

/**
 * uq_core_item_picker: the root is the label itself.
 */
public final class CountryItemBinding {

    public final TextView root;
    public final TextView label;

    public CountryItemBinding(TextView root, TextView label) {
        this.root = root;
        this.label = label;
    }
}
