/*
 * Stand-in for the 3D head overlay, which draws an animated head with an OpenGL renderer that no
 * host without a GPU can run: this view only says in a word which head pose is asked. Its renderer
 * and scene have the members the face fragment calls and draw nothing.
 */
package io.talbevo.sdk.face.bioid.base.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class RajawaliHeadOverlayView extends TextView {

    public final Renderer renderer = new Renderer();

    public RajawaliHeadOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPose(HeadPose pose) {
        setText(pose == HeadPose.DOWN ? "Nod down" : "Look ahead");
    }

    public void clear() {
        setText("");
    }

    public void reset() {
        setPose(HeadPose.AHEAD);
    }

    public static final class Renderer {
        public boolean sceneInitialized = true;
        public final Scene scene = new Scene();

        public void release() {
            sceneInitialized = false;
        }
    }

    public static final class Scene {
        public void m0(boolean animate) {
        }
    }
}
