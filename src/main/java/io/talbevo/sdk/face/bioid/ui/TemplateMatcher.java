/*
 * Tracks whether a template has moved away from a reference spot in a one-byte-per-pixel image.
 * Callers fill the public fields with the template, its size, the search center and the reference
 * position, then call isTemplateMatch. That method scores every template position in a window
 * around the center by correlation and compares the best position with the reference.
 */
package io.talbevo.sdk.face.bioid.ui;

import io.talbevo.sdk.face.bioid.base.image.CapturedImage;
import io.talbevo.sdk.face.bioid.base.image.ImageBuffer;

public class TemplateMatcher {

    /**
     * The reference is a top-left corner, and bestX and bestY below are top-left corners too, so
     * the two compare directly.
     */
    public int referenceX;
    public int referenceY;

    public int centerX;
    public int centerY;
    /**
     * Row-major weights, templateWidth times templateHeight of them, read in step with the image
     * patch.
     */
    public int[] template;
    public int templateWidth;
    public int templateHeight;

    // Searches a quarter of the image around the center for the best template position and
    // reports whether it lies more than 15% of the search range away from the reference position.
    public boolean isTemplateMatch(CapturedImage image) {
        if (this.template == null) {
            throw new IllegalStateException("missing template");
        }

        ImageBuffer buffer = image.getImageBuffer();

        int spanX = buffer.width / 4;
        int spanY = buffer.height / 4;

        int minY = this.centerY - spanY;

        double bestScore = 0.0D;
        int bestX = 0;
        int bestY = 0;

        // Candidate top-left corners stop early enough to keep the whole template inside centerY
        // plus or minus spanY; with an image height of 480, spanY is 120.
        for (int y = minY; y <= this.centerY + spanY - this.templateHeight; ++y) {
            for (int posX = this.centerX - spanX; posX <= this.centerX + spanX - this.templateWidth; ++posX) {
                int sum = 0;
                int correlation = 0;
                int templateIndex = 0;

                for (int row = 0; row < this.templateHeight; ++row) {
                    int offset = (y + row) * buffer.width + posX;

                    for (int col = 0; col < this.templateWidth; ++col) {
                        int val = buffer.data[offset] & 255;
                        correlation += this.template[templateIndex] * val;
                        sum += val * val;
                        ++offset;
                        ++templateIndex;
                    }
                }

                double score;
                if (sum > 0) {
                    // Squared correlation divided by patch energy leaves the score unchanged when
                    // the patch brightness is scaled; an all-black patch scores zero.
                    score = (double) correlation * (double) correlation / (double) sum;
                } else {
                    score = 0.0D;
                }

                // Strict greater-than keeps the first best corner in scan order, and if no score
                // is positive the corner stays at 0,0.
                if (score > bestScore) {
                    bestScore = score;
                    bestX = posX;
                    bestY = y;
                }
            }
        }

        int displacementX = bestX - this.referenceX;
        int displacementY = bestY - this.referenceY;
        double deltaLength = Math.sqrt((double) (displacementX * displacementX + displacementY * displacementY));

        int halfX = spanX - this.templateWidth / 2;
        int halfY = spanY - this.templateHeight / 2;
        // Example: a 640 by 480 image with a 40 by 40 template gives halfX 140, halfY 100 and
        // maxDistance about 172, so the method returns true for a shift of more than about 25.8
        // pixels.
        double maxDistance = Math.sqrt((double) halfX * (double) halfX + (double) halfY * (double) halfY);
        double percentage = deltaLength / maxDistance * 100.0D;

        if (percentage > 100.0D) {
            percentage = 100.0D;
        }

        return percentage > 15.0D;
    }
}
