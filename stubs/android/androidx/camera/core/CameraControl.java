/* CameraX stand-in (stubs/): see ImageProxy. */
package androidx.camera.core;

public interface CameraControl {
    /**
     * Returns nothing here; CameraX returns a ListenableFuture that completes once the torch has
     * changed.
     */
    void enableTorch(boolean torch);
}
