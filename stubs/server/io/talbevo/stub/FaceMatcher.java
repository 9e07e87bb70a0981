/*
 * Part of the stub server (stubs/), standing in for the face matcher: it works on the pixels only.
 * Two live images whose faces differ little show no motion (no liveness); a match compares small colour
 * thumbnails of the middle of two pictures, where the face is, measured against the match level.
 */
package io.talbevo.stub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class FaceMatcher {

    private static final int SIDE = 16;

    /** The live images are frames with the face in their middle, as the SDK captures them. */
    static boolean moved(byte[] live1, byte[] live2) throws IOException {
        double[] a = thumbnail(read(live1), true);
        double[] b = thumbnail(read(live2), true);
        double difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        // a head that moved a few pixels, or a photo held still, stays under this
        return difference / a.length > 60;
    }

    /** How alike a live frame's face and a reference face are, from 0 to 100. */
    static int score(byte[] live, byte[] reference, boolean referenceIsFrame) throws IOException {
        double[] a = thumbnail(read(live), true);
        double[] b = thumbnail(read(reference), referenceIsFrame);
        double difference = 0;
        for (int i = 0; i < a.length; i++) {
            difference += Math.abs(a[i] - b[i]);
        }
        return (int) Math.round(Math.max(0, 100 - difference / a.length * 100 / 64));
    }

    /** A level of 1 to 10 asks for a score of 50 to 95; none given counts as 5. */
    static boolean matches(int score, int level) {
        return score >= 45 + 5 * (level <= 0 ? 5 : Math.min(level, 10));
    }

    private static BufferedImage read(byte[] image) throws IOException {
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(image));
        if (read == null) {
            throw new IOException("Not an image");
        }
        return read;
    }

    /**
     * RGB values of the middle of the image scaled to SIDE x SIDE: two fifths of a camera frame's
     * width, where the capture keeps the face, or a bit over half of a portrait photo.
     */
    private static double[] thumbnail(BufferedImage image, boolean frame) {
        int side = (int) (image.getWidth() * (frame ? 0.4 : 0.55));
        BufferedImage source = image.getSubimage((image.getWidth() - side) / 2, (image.getHeight() - side) / 2, side, side);
        BufferedImage small = new BufferedImage(SIDE, SIDE, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = small.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, SIDE, SIDE, null);
        graphics.dispose();
        double[] values = new double[SIDE * SIDE * 3];
        for (int i = 0; i < SIDE * SIDE; i++) {
            int rgb = small.getRGB(i % SIDE, i / SIDE);
            values[3 * i] = rgb >> 16 & 0xFF;
            values[3 * i + 1] = rgb >> 8 & 0xFF;
            values[3 * i + 2] = rgb & 0xFF;
        }
        return values;
    }
}
