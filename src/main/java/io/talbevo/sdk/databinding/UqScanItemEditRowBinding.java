/*
 * Finds a row's label and editable value beneath a view that is already inflated.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.talbevo.sdk.R;

/**
 * Views of uq_scan_item_edit_row: a label and its editable value.
 */
public final class UqScanItemEditRowBinding {

    public final View root;
    public final TextView label;
    public final EditText value;

    private UqScanItemEditRowBinding(View root) {
        this.root = root;
        this.label = root.findViewById(R.id.label);
        this.value = root.findViewById(R.id.value);
    }

    /**
     * Lookups are scoped to view, so many rows sharing these ids can each get their own binding.
     */
    public static UqScanItemEditRowBinding bind(View view) {
        return new UqScanItemEditRowBinding(view);
    }
}
