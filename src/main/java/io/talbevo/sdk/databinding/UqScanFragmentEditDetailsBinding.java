/*
 * Finds the details screen's image, row container, name and country texts, and its confirm and
 * back controls, beneath an already inflated view.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.talbevo.sdk.R;

/**
 * Views of uq_scan_fragment_edit_details.
 */
public final class UqScanFragmentEditDetailsBinding {

    public final View root;
    public final ImageView image;
    public final LinearLayout container;
    public final TextView username;
    public final TextView userCountry;
    /**
     * btnConfirm and btnBack are typed View, so the layout may use any view class for them without
     * a cast failing.
     */
    public final View btnConfirm;
    public final View btnBack;

    private UqScanFragmentEditDetailsBinding(View root) {
        this.root = root;
        this.image = root.findViewById(R.id.image);
        this.container = root.findViewById(R.id.container);
        this.username = root.findViewById(R.id.username);
        this.userCountry = root.findViewById(R.id.userCountry);
        this.btnConfirm = root.findViewById(R.id.btnConfirm);
        this.btnBack = root.findViewById(R.id.btnBack);
    }

    /**
     * Ids not found beneath view leave their fields null.
     */
    public static UqScanFragmentEditDetailsBinding bind(View view) {
        return new UqScanFragmentEditDetailsBinding(view);
    }
}
