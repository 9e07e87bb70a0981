/*
 * CameraX stand-in (stubs/): see ImageProxy. Once an ImageAnalysis is bound, a thread hands its
 * analyzer the frames named by the system property "talbevo.camera.frames" (image files, separated
 * by the path separator), in turn and over again, one at a time, until unbound; the property is
 * read for every frame, so a run can change what the camera sees.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {

    public static final String FRAMES = "talbevo.camera.frames";

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private volatile Thread feeder;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(INSTANCE);
        return future;
    }

    /**
     * The selector is ignored here; CameraX binds the chosen lens and runs the use cases only
     * while the owner is started.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            // Only an analyzer set before binding is fed here; CameraX also delivers frames to one
            // set after binding.
            if (useCase instanceof ImageAnalysis && ((ImageAnalysis) useCase).analyzer != null) {
                feed((ImageAnalysis) useCase);
            }
        }
        owner.getLifecycle().addObserver((androidx.lifecycle.LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbindAll();
            }
        });
        // Torch state here just echoes enableTorch, starting at OFF; CameraX reports the real
        // state of the flash unit.
        MutableLiveData<Integer> torch = new MutableLiveData<>(TorchState.OFF);
        CameraInfo info = () -> torch;
        return new Camera() {
            @Override
            public CameraControl getCameraControl() {
                return on -> torch.postValue(on ? TorchState.ON : TorchState.OFF);
            }

            @Override
            public CameraInfo getCameraInfo() {
                return info;
            }
        };
    }

    public void unbindAll() {
        Thread running = feeder;
        feeder = null;
        if (running != null) {
            running.interrupt();
        }
    }

    private void feed(ImageAnalysis analysis) {
        unbindAll();
        Thread thread = new Thread(() -> {
            try {
                for (int index = 0; feeder == Thread.currentThread(); index++) {
                    String[] frames = System.getProperty(FRAMES, "").split(File.pathSeparator);
                    Mat image = Imgcodecs.imread(frames[index % frames.length]);
                    if (!image.empty()) {
                        CountDownLatch closed = new CountDownLatch(1);
                        ImageProxy frame = yuvFrame(image, closed);
                        analysis.executor.execute(() -> analysis.analyzer.analyze(frame));
                        closed.await(30, TimeUnit.SECONDS);
                    }
                    image.release();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // unbound
            }
        }, "stand-in camera");
        feeder = thread;
        thread.start();
    }

    /** The image as a YUV_420_888 frame: a full luminance plane and two quarter chroma planes. */
    private static ImageProxy yuvFrame(Mat bgr, CountDownLatch closed) {
        int width = bgr.cols() / 2 * 2;
        int height = bgr.rows() / 2 * 2;
        Mat i420 = new Mat();
        Imgproc.cvtColor(bgr.submat(0, height, 0, width), i420, Imgproc.COLOR_BGR2YUV_I420);
        byte[] data = new byte[width * height * 3 / 2];
        i420.get(0, 0, data);
        i420.release();
        int quarter = width * height / 4;
        ImageProxy.PlaneProxy[] planes = {
                plane(ByteBuffer.wrap(data, 0, width * height).slice(), width),
                plane(ByteBuffer.wrap(data, width * height, quarter).slice(), width / 2),
                plane(ByteBuffer.wrap(data, width * height + quarter, quarter).slice(), width / 2)
        };
        // Rotation is always 0 here; CameraX reports the rotation that the frame needs relative to
        // the target rotation.
        ImageInfo info = () -> 0;
        return new ImageProxy() {
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }

            public PlaneProxy[] getPlanes() {
                return planes;
            }

            public ImageInfo getImageInfo() {
                return info;
            }

            public void close() {
                closed.countDown();
            }
        };
    }

    private static ImageProxy.PlaneProxy plane(ByteBuffer buffer, int rowStride) {
        return new ImageProxy.PlaneProxy() {
            public ByteBuffer getBuffer() {
                return buffer.duplicate();
            }

            public int getRowStride() {
                return rowStride;
            }

            public int getPixelStride() {
                // Pixel stride is always 1 here; CameraX frames may give 2 for the chroma planes
                // when they are interleaved.
                return 1;
            }
        };
    }
}
