/*
 * Holds the dialog's root, GIF view and message text as its creator passes them; nothing is looked
 * up or checked here, so a null passed in stays null.
 */
package io.talbevo.sdk.databinding;

import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Views of uq_core_fragment_custom_progress_dialog, looked up by CustomProgressDialog.
 */
public final class CustomProgressDialogBinding {

    public final RelativeLayout root;
    public final GifImageView ivImage;
    public final TextView tvMessage;

    public CustomProgressDialogBinding(RelativeLayout root, GifImageView ivImage, TextView tvMessage) {
        this.root = root;
        this.ivImage = ivImage;
        this.tvMessage = tvMessage;
    }
}
