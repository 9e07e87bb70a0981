/*
 * CameraX stand-in (stubs/): the camera is a device that Robolectric lacks, so these classes carry
 * the CameraX calls the SDK makes and feed its analyzers with frames read from image files.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** One frame; closing it lets the next one come. */
public interface ImageProxy extends AutoCloseable {

    int getFormat();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    @Override
    void close();

    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();

        int getPixelStride();
    }
}
