/*
 * Holds the reader screen's views exactly as its creator passes them, with the help page as a
 * nested HelpInfoTextBinding; nothing is looked up here.
 */
package io.talbevo.sdk.databinding;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * Views of uq_read_uae_id_activity_reader_uae_id, looked up by BaseEmiratesIdNfcActivity: the help
 * page, the reading progress, the tap prompt after an error, and the success animation.
 */
public final class ReadUaeIdBinding {

    public final FrameLayout root;
    /**
     * The five bar images are separate fields, so code that walks through them has to name each
     * one.
     */
    public final ImageView bar1;
    public final ImageView bar2;
    public final ImageView bar3;
    public final ImageView bar4;
    public final ImageView bar5;
    public final GifImageView successImage;
    public final FrameLayout tapView;
    public final HelpInfoTextBinding helpPage;
    public final FrameLayout readingView;
    public final FrameLayout successView;

    /**
     * Four fields take a different name from their argument: doneImageView becomes successImage,
     * errorView becomes tapView, helpInfoText becomes helpPage and progressView becomes
     * readingView. Callers therefore pass views in parameter order, not field order.
     */
    public ReadUaeIdBinding(FrameLayout root, ImageView bar1, ImageView bar2, ImageView bar3, ImageView bar4, ImageView bar5,
                            LinearLayout barLayout, GifImageView doneImageView, FrameLayout errorView,
                            HelpInfoTextBinding helpInfoText, ImageView nfcIcon, FrameLayout progressView,
                            LinearLayout rootHelp, FrameLayout successView, ToolbarBinding toolbar,
                            TextView tvReadingData) {
        this.root = root;
        this.bar1 = bar1;
        this.bar2 = bar2;
        this.bar3 = bar3;
        this.bar4 = bar4;
        this.bar5 = bar5;
        this.successImage = doneImageView;
        this.tapView = errorView;
        this.helpPage = helpInfoText;
        this.readingView = progressView;
        this.successView = successView;
    }
}
