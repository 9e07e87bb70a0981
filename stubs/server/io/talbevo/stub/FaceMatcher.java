/*
 * Part of the stub server (stubs/), standing in for the face matcher. It finds the face in each image with
 * the SDK's own frontal-face cascade: two live images show motion when the face moved by over a fifth of its
 * size, and a match is the correlation of two faces cut out, brought to one size and evened in grey level.
 */
package io.talbevo.stub;

import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

final class FaceMatcher {

    private static final int SIDE = 64;
    private static final CascadeClassifier CASCADE;

    static {
        System.loadLibrary("opencv_java4");
        CASCADE = new CascadeClassifier("src/main/assets/uq_face/uq_cascade_frontalface.xml");
    }

    /** Where an image shows its largest face, found as the SDK finds it, and that face cut out. */
    static final class Face {
        final Rect where;
        final Mat cutOut;

        private Face(Rect where, Mat cutOut) {
            this.where = where;
            this.cutOut = cutOut;
        }
    }

    /** The face in an image, or null when it shows none. */
    static Face find(byte[] image) throws IOException {
        Mat grey = Imgcodecs.imdecode(new MatOfByte(image), Imgcodecs.IMREAD_GRAYSCALE);
        if (grey.empty()) {
            throw new IOException("Not an image");
        }
        Rect where = largestFace(grey);
        return where == null ? null : new Face(where, cutOut(grey.submat(where)));
    }

    /** A nod moves the face by a real share of its size; a photo held still, or no face, shows no motion. */
    static boolean moved(Face live1, Face live2) {
        if (live1 == null || live2 == null) {
            return false;
        }
        Rect a = live1.where;
        Rect b = live2.where;
        double shift = Math.hypot(a.x + a.width / 2.0 - b.x - b.width / 2.0, a.y + a.height / 2.0 - b.y - b.height / 2.0);
        return shift > (a.width + b.width) / 2.0 / 5;
    }

    /** How alike two faces are, from 0 to 100; 0 when either image shows none. */
    static int score(Face live, Face reference) {
        if (live == null || reference == null) {
            return 0;
        }
        Mat correlation = new Mat();
        Imgproc.matchTemplate(live.cutOut, reference.cutOut, correlation, Imgproc.TM_CCOEFF_NORMED);
        return (int) Math.round(Math.max(0, correlation.get(0, 0)[0]) * 100);
    }

    /** A level of 1 to 10 asks for a score of 50 to 95; none given counts as 5. */
    static boolean matches(int score, int level) {
        return score >= 45 + 5 * (level <= 0 ? 5 : Math.min(level, 10));
    }

    private static synchronized Rect largestFace(Mat grey) {
        MatOfRect faces = new MatOfRect();
        CASCADE.detectMultiScale(grey, faces, 1.1, 4, 0, new Size(grey.cols() / 10.0, grey.cols() / 10.0), new Size());
        Rect largest = null;
        for (Rect face : faces.toArray()) {
            if (largest == null || face.area() > largest.area()) {
                largest = face;
            }
        }
        return largest;
    }

    /** The face SIDE x SIDE, its grey levels spread over the whole range and softened against noise. */
    private static Mat cutOut(Mat face) {
        Mat small = new Mat();
        Imgproc.resize(face, small, new Size(SIDE, SIDE), 0, 0, Imgproc.INTER_AREA);
        Imgproc.equalizeHist(small, small);
        Imgproc.GaussianBlur(small, small, new Size(5, 5), 0);
        return small;
    }
}
