/* CameraX stand-in (stubs/): see ImageProxy. */
package androidx.camera.core;

public abstract class UseCase {
}
