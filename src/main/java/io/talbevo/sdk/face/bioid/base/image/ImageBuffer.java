/*
 * Filled by CapturedImage.from; pixel (x, y) sits at data[y * width + x], so data holds width
 * times height bytes.
 */
package io.talbevo.sdk.face.bioid.base.image;

/**
 * A frame's luminance, one byte per pixel, row after row with no padding.
 */
public final class ImageBuffer {

    public final int width;
    public final int height;
    public final byte[] data;

    public ImageBuffer(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
