/*
 * Stand-in for pl.droidsonroids.gif.GifDrawable: holds the first frame of a GIF resource, decoded by
 * BitmapFactory; start() has no frames to play.
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

public class GifDrawable extends BitmapDrawable {

    public GifDrawable(Resources res, int id) {
        super(res, BitmapFactory.decodeResource(res, id));
    }

    public void start() {
    }
}
