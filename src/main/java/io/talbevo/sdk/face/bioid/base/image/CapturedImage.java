/*
 * Turns a CameraX frame into two plain copies held by one immutable object. The first is the
 * encoded bytes from ApiConfig.imageProxyToBytes, exposed both as the public field and through
 * asByteArray. The second is a tightly packed ImageBuffer of plane 0.
 */
package io.talbevo.sdk.face.bioid.base.image;

import androidx.camera.core.ImageProxy;

import io.talbevo.sdk.core.ApiConfig;

import java.nio.ByteBuffer;

/**
 * A camera frame copied out at once, since the proxy is closed as soon as the analyzer returns:
 * its encoded image, which is uploaded, and its luminance for the motion check.
 */
public final class CapturedImage {

    public final byte[] bytes;
    private final ImageBuffer imageBuffer;

    private CapturedImage(byte[] bytes, ImageBuffer imageBuffer) {
        this.bytes = bytes;
        this.imageBuffer = imageBuffer;
    }

    public static CapturedImage from(ImageProxy image) {
        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] luminance = new byte[width * height];
        // Walks plane 0 by its row and pixel strides and drops any padding; e.g. width 640, row
        // stride 704 and pixel stride 1 read bytes 0 to 639 of each 704-byte row.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                luminance[row * width + col] = buffer.get(row * plane.getRowStride() + col * plane.getPixelStride());
            }
        }
        return new CapturedImage(ApiConfig.INSTANCE.imageProxyToBytes(image), new ImageBuffer(width, height, luminance));
    }

    public byte[] asByteArray() {
        return bytes;
    }

    public ImageBuffer getImageBuffer() {
        return imageBuffer;
    }
}
