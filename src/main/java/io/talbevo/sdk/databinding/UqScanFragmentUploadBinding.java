/*
 * Inflates the upload screen and finds its title, file chooser, selected-file row with its close
 * control and label, scan button and toolbar.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.talbevo.sdk.R;

/**
 * Views of uq_scan_fragment_upload.
 */
public final class UqScanFragmentUploadBinding {

    public final View root;
    public final TextView title;
    public final View selectFile;
    public final View selectFileSelected;
    public final View selectFileSelectedClose;
    public final TextView selectFileSelectedText;
    public final View btnScan;
    public final ToolbarBinding toolbar;

    private UqScanFragmentUploadBinding(View root) {
        this.root = root;
        this.title = root.findViewById(R.id.title);
        this.selectFile = root.findViewById(R.id.selectFile);
        this.selectFileSelected = root.findViewById(R.id.selectFileSelected);
        this.selectFileSelectedClose = root.findViewById(R.id.selectFileSelectedClose);
        this.selectFileSelectedText = root.findViewById(R.id.selectFileSelectedText);
        this.btnScan = root.findViewById(R.id.btnScan);
        // Without R.id.toolbar, the nested constructor calls findViewById on null and throws a
        // NullPointerException.
        this.toolbar = ToolbarBinding.bind(root.findViewById(R.id.toolbar));
    }

    /**
     * With attachToParent true, the inflater returns parent, so root is the parent and every
     * lookup searches all of it; with false, root is the upload layout itself.
     */
    public static UqScanFragmentUploadBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new UqScanFragmentUploadBinding(inflater.inflate(R.layout.uq_scan_fragment_upload, parent, attachToParent));
    }
}
