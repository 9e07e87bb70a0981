/*
 * Holds an animated help page's views as its creator passes them, with no lookups.
 */
package io.talbevo.sdk.databinding;

import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Views of uq_core_fragment_help_info_animation, looked up by HelpInfoAnimationFragment.
 */
public final class HelpInfoAnimationBinding {

    public final RelativeLayout root;
    public final RelativeLayout rootLayout;
    public final GifImageView animationView;
    public final TextView pageNumberView;
    public final TextView titleView;

    /**
     * root and rootLayout are stored separately as given, so a caller may pass one RelativeLayout
     * for both or two nested ones.
     */
    public HelpInfoAnimationBinding(RelativeLayout root, RelativeLayout rootLayout, GifImageView animationView,
                                    TextView pageNumberView, TextView titleView) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.animationView = animationView;
        this.pageNumberView = pageNumberView;
        this.titleView = titleView;
    }
}
