/* CameraX stand-in (stubs/): see ImageProxy. The preview has nowhere to draw here. */
package androidx.camera.core;

import android.util.Size;

public final class Preview extends UseCase {

    /**
     * Empty here; CameraX streams the preview to this provider.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Builder setTargetResolution(Size size) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Preview build() {
            return new Preview();
        }
    }
}
