/*
 * Wraps an already inflated help text page: bind finds the title, description, image and page
 * number beneath the given view by id.
 */
package io.talbevo.sdk.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.talbevo.sdk.R;
import pl.droidsonroids.gif.GifImageView;

/**
 * Views of uq_core_fragment_help_info_text.
 */
public final class HelpInfoTextBinding {

    public final RelativeLayout root;
    public final TextView titleView;
    public final TextView descriptionView;
    public final GifImageView image;
    public final TextView pageNumberView;

    private HelpInfoTextBinding(RelativeLayout root, TextView titleView, TextView descriptionView, GifImageView image,
                                TextView pageNumberView) {
        this.root = root;
        this.titleView = titleView;
        this.descriptionView = descriptionView;
        this.image = image;
        this.pageNumberView = pageNumberView;
    }

    /**
     * The cast throws ClassCastException unless view is a RelativeLayout, and a missing child id
     * leaves that field null; the scanner help binding calls this on its R.id.layout child.
     */
    public static HelpInfoTextBinding bind(View view) {
        return new HelpInfoTextBinding((RelativeLayout) view, view.findViewById(R.id.title), view.findViewById(R.id.description),
                view.findViewById(R.id.image), view.findViewById(R.id.page_number));
    }
}
