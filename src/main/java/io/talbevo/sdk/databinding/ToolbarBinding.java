/*
 * Finds the back button and the right-hand text action beneath a toolbar view, which the screen
 * bindings pass in from R.id.toolbar.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import io.talbevo.sdk.R;

/**
 * Views of uq_core_toolbar: a back button and an optional right-hand action.
 */
public final class ToolbarBinding {

    public final View root;
    public final ImageButton btnBack;
    public final TextView btnRight;

    private ToolbarBinding(View root) {
        this.root = root;
        this.btnBack = root.findViewById(R.id.btnBack);
        this.btnRight = root.findViewById(R.id.btnRight);
    }

    /**
     * Nothing is inflated; a missing id leaves its field null.
     */
    public static ToolbarBinding bind(View view) {
        return new ToolbarBinding(view);
    }
}
