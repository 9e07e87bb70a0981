/*
 * Inflates the scanner help screen and wraps its help text area and toolbar in their own bindings,
 * built from the children with ids layout and toolbar.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;

import io.talbevo.sdk.R;

/**
 * Views of uq_scan_fragment_scanner_help.
 */
public final class UqScanFragmentScannerHelpBinding {

    public final View root;
    public final HelpInfoTextBinding layout;
    public final ToolbarBinding toolbar;
    public final View btnScan;

    private UqScanFragmentScannerHelpBinding(View root) {
        this.root = root;
        // Without R.id.layout or R.id.toolbar, the nested bind calls findViewById on null and
        // throws a NullPointerException.
        this.layout = HelpInfoTextBinding.bind(root.findViewById(R.id.layout));
        this.toolbar = ToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.btnScan = root.findViewById(R.id.btnScan);
    }

    /**
     * Inflated with no parent, so the caller attaches root itself.
     */
    public static UqScanFragmentScannerHelpBinding inflate(LayoutInflater inflater) {
        return new UqScanFragmentScannerHelpBinding(inflater.inflate(R.layout.uq_scan_fragment_scanner_help, null, false));
    }
}
