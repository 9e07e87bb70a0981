/*
 * Inflates the country picker layout and finds its search field and country list once, keeping
 * them in final fields.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import io.talbevo.sdk.R;

/**
 * Views of uq_core_dialog_country_picker.
 */
public final class CountryPickerDialogBinding {

    public final View root;
    public final EditText etSearch;
    public final RecyclerView rvCountries;

    private CountryPickerDialogBinding(View root) {
        this.root = root;
        this.etSearch = root.findViewById(R.id.etSearch);
        this.rvCountries = root.findViewById(R.id.rvCountries);
    }

    /**
     * With a null parent, the root's layout_ attributes are ignored and root is not attached, so
     * the dialog that uses it places root itself.
     */
    public static CountryPickerDialogBinding inflate(LayoutInflater inflater) {
        return new CountryPickerDialogBinding(inflater.inflate(R.layout.uq_core_dialog_country_picker, null, false));
    }
}
