/* CameraX stand-in (stubs/): see ImageProxy. */
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();

    CameraInfo getCameraInfo();
}
