/* CameraX stand-in (stubs/): see ImageProxy. */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
