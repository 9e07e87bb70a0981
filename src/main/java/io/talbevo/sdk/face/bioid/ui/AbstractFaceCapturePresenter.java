/*
 * Runs a frame-driven face capture sequence. After a delay, the next frame is face-validated and
 * its central region is stored as a template; later frames are matched against that template, and
 * rejected faces enter a re-check loop with hints. The state field gates onFrame, and each
 * asynchronous check's callback picks the next state. Timeouts on the shared TaskScheduler restart
 * or reset the sequence, and cancelAllTasks tears down tasks, template, state and view overlays
 * together. Subclasses supply start, stop and the three abstract hooks.
 */
package io.talbevo.sdk.face.bioid.ui;

import android.content.Context;

import io.talbevo.sdk.core.utils.TalbevoLogger;
import io.talbevo.sdk.face.bioid.base.CaptureState;
import io.talbevo.sdk.face.bioid.base.functional.ResultCallback;
import io.talbevo.sdk.face.bioid.base.image.CapturedImage;
import io.talbevo.sdk.face.bioid.base.image.ImageBuffer;
import io.talbevo.sdk.face.bioid.base.threading.TaskScheduler;
import io.talbevo.sdk.face.bioid.util.FaceImageUtils;
import io.talbevo.sdk.scanning.n.ScanningProcessor;

import org.opencv.core.Mat;

public abstract class AbstractFaceCapturePresenter implements FaceCapturePresenter {

    public final Context context;
    public final FaceCaptureView view;
    public final TaskScheduler scheduler;
    public final TemplateMatcher regionOfInterest;

    public FaceCaptureState state = FaceCaptureState.OTHER;
    /**
     * Last code from validateFace: 0 means accepted and -1 means validation threw. It is set by
     * the check handed to the scheduler and read afterwards by the result callbacks.
     */
    public int validationResult = 0;

    public CaptureState referenceImage;
    public Integer motionTimeoutId;
    public Integer faceTimeoutId;

    public abstract void onMotionCaptured();

    public abstract void onStateReset();

    public abstract void onCaptureSuccess();


    public AbstractFaceCapturePresenter(Context context, FaceCaptureView view) {
        this.context = context;
        this.view = view;
        scheduler = new TaskScheduler();
        regionOfInterest = new TemplateMatcher();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
        cancelAllTasks();
    }

    /**
     * Runs when no template match arrives within 12 s. Afterwards state is OTHER, so onFrame
     * ignores frames until a waiting state is set again, for example through
     * setReferenceImageDelayed.
     */
    private void restartCapture() {
        cancelAllTasks();
        view.showMotionPrompt();
        startCaptureDelay();
    }

    private void startMotionCapture() {
        state = FaceCaptureState.WAITING_FOR_IMAGE_WITH_MOTION;
        startMotionTimeout();
    }

    @Override
    public void onFrame(CapturedImage image) {
        // Each case drops to OTHER before starting its check, so frames that arrive meanwhile fall
        // to default and are ignored; the check's callback then sets the next state.
        switch (state) {
            case WAITING_FOR_REFERENCE_IMAGE:
                state = FaceCaptureState.OTHER;
                checkReferenceImage(image);
                break;
            case WAITING_FOR_IMAGE_WITH_MOTION:
                state = FaceCaptureState.OTHER;
                checkMotion(image);
                break;
            case WAITING_FOR_IMAGE_WITH_FACE:
                state = FaceCaptureState.OTHER;
                checkFace(image);
                break;
            default:

        }
    }

    private void resetToIdle() {
        state = FaceCaptureState.OTHER;
        onStateReset();
    }


    private void onReferenceImageSet(CaptureState value, CaptureState referenceImage) {
        this.referenceImage = referenceImage;
        state = FaceCaptureState.WAITING_FOR_REFERENCE_IMAGE;
    }

    /**
     * Decides on validationResult, which evaluateRegion also turned into result, so the two agree.
     * A rejected face clears everything, including the template just built, and enters the face
     * re-check loop. An accepted face shows the frames and starts template matching 1 s later.
     */
    private void onRegionChecked(CapturedImage image, Boolean result) {
        if (validationResult != 0) {
            cancelAllTasks();
            view.showFaceHint(validationResult);
            waitForFace();
        } else {

            // A pending 5 s face timeout would otherwise call resetToIdle during the matching
            // step.
            if (faceTimeoutId != null) {
                scheduler.cancel(faceTimeoutId);
            }

            view.showCaptureFrame(image);
            view.setReferenceImage(referenceImage);
            view.showReferenceImage(referenceImage);
            scheduler.schedule(this::startMotionCapture, 1000L);

        }
    }

    /**
     * A miss re-arms the matching state for the next frame while the 12 s timeout keeps running; a
     * match cancels that timeout before calling onMotionCaptured.
     */
    private void onMotionChecked(CapturedImage original, Boolean match) {
        if (match) {
            scheduler.cancel(motionTimeoutId);
            view.resetView();
            view.showFrame(original);
            onMotionCaptured();
        } else {
            state = FaceCaptureState.WAITING_FOR_IMAGE_WITH_MOTION;
        }
    }

    /**
     * Three outcomes by validationResult. A 0 accepts the frame. A positive code cancels the
     * timeout and calls waitForFace, which shows that hint again and restarts the 5 s timer. A
     * negative code such as -1 just waits for the next frame while the current timer runs on.
     */
    private void onFaceValidated(CapturedImage original, Boolean validation) {
        if (validation) {
            view.resetView();
            scheduler.cancel(faceTimeoutId);
            faceTimeoutId = null;

            view.showFinalImage(original);
            onCaptureSuccess();
            view.showFaceGuide();

        } else if (validationResult > 0) {
            scheduler.cancel(faceTimeoutId);
            waitForFace();
        } else {
            state = FaceCaptureState.WAITING_FOR_IMAGE_WITH_FACE;
        }
    }

    public void startCaptureDelay() {
        scheduler.schedule(this::disableFaceGuide, 3000L);
    }

    private void disableFaceGuide() {
        view.setFaceGuideVisible(false);
    }

    public void startMotionTimeout() {
        motionTimeoutId = scheduler.schedule(this::restartCapture, 12000L);
    }

    /**
     * Each call schedules a new 5 s timeout and overwrites faceTimeoutId, so both callers cancel
     * the earlier timeout first.
     */
    public void waitForFace() {
        view.showFaceHint(validationResult);
        faceTimeoutId = scheduler.schedule(this::resetToIdle, 5000L);
        state = FaceCaptureState.WAITING_FOR_IMAGE_WITH_FACE;
    }

    /**
     * Cancels every entry in both scheduler maps before emptying them, zeroes the template
     * geometry, and drops the template, reference image, timeout ids and state; validationResult
     * keeps its last code.
     */
    public void cancelAllTasks() {
        for (Integer id : scheduler.futures.keySet()) {
            scheduler.futures.get(id).cancel(false);
        }
        scheduler.futures.clear();
        for (Integer id : scheduler.tasks.keySet()) {
            scheduler.tasks.get(id).cancel();
        }
        scheduler.tasks.clear();
        TemplateMatcher matcher = regionOfInterest;
        matcher.templateWidth = 0;
        matcher.templateHeight = 0;
        matcher.referenceX = 0;
        matcher.referenceY = 0;
        matcher.centerX = 0;
        matcher.centerY = 0;
        matcher.template = null;
        state = FaceCaptureState.OTHER;
        referenceImage = null;
        motionTimeoutId = null;
        faceTimeoutId = null;
        view.clearOverlay();
        view.resetView();
    }


    /**
     * checkMotion, checkFace and checkReferenceImage share one pattern: the check goes to
     * scheduler.execute and its Boolean goes to a result callback. An error is rethrown, and
     * because state is already OTHER, no later frame is checked until something re-arms it.
     */
    public final void checkMotion(CapturedImage image) {
        scheduler.execute(
                () -> isFaceInRegion(image),
                (ResultCallback<Boolean>) match -> onMotionChecked(image, match),
                (ResultCallback<RuntimeException>) error -> {
                    throw error;
                },
                null
        );
    }

    private Boolean isFaceInRegion(CapturedImage image) {
        return regionOfInterest.isTemplateMatch(image);
    }


    /**
     * Within this class, this is the only path that sets WAITING_FOR_REFERENCE_IMAGE. The
     * scheduled id is not kept, so only cancelAllTasks can cancel the task.
     */
    public void setReferenceImageDelayed(CaptureState value, CaptureState referenceImage) {
        scheduler.schedule(
                () -> onReferenceImageSet(value, referenceImage),
                2000L
        );
    }


    public final void checkFace(CapturedImage image) {
        scheduler.execute(
                () -> isValidFace(image),
                (ResultCallback<Boolean>) match -> onFaceValidated(image, match),
                (ResultCallback<RuntimeException>) error -> {
                    throw error;
                },
                null
        );
    }

    private Boolean isValidFace(CapturedImage image) {
        validationResult = validateFace(image);
        return validationResult == 0;
    }


    public final void checkReferenceImage(CapturedImage image) {
        scheduler.execute(
                () -> evaluateRegion(image),
                (ResultCallback<Boolean>) match -> onRegionChecked(image, match),
                (ResultCallback<RuntimeException>) error -> {
                    throw error;
                },
                null
        );
    }

    /**
     * Template size depends on orientation. Landscape 1280x720 gives center (640,360), a 128x240
     * template and top-left corner (576,240). Portrait 720x1280 gives center (360,640), a 96x320
     * template and top-left corner (312,480).
     */
    private Boolean evaluateRegion(CapturedImage image) {
        TemplateMatcher matcher = regionOfInterest;
        ImageBuffer buffer = image.getImageBuffer();
        int imageWidth = buffer.width;
        int centerX = matcher.centerX = imageWidth / 2;
        int imageHeight = buffer.height;
        int centerY = matcher.centerY = imageHeight / 2;
        if (imageWidth > imageHeight) {
            matcher.templateWidth = imageWidth / 10;
            matcher.templateHeight = imageHeight / 3;
        } else {
            // Integer division runs left to right: 720 / 10 = 72, * 4 = 288, / 3 = 96.
            matcher.templateWidth = imageWidth / 10 * 4 / 3;
            matcher.templateHeight = imageHeight / 4;
        }
        int regionWidth = matcher.templateWidth;
        matcher.referenceX = centerX - regionWidth / 2;
        int regionHeight = matcher.templateHeight;
        int y = centerY - regionHeight / 2;
        matcher.referenceY = y;
        // Copy the luminance of the central region of the frame as the reference template
        matcher.template = new int[regionWidth * regionHeight];
        int index = 0;
        for (; y < matcher.referenceY + matcher.templateHeight; y++) {
            int rowOffset = buffer.width * y;
            int x = matcher.referenceX;
            while (x < matcher.referenceX + matcher.templateWidth) {
                // & 0xff maps the signed byte to 0..255; data is read row-major at width * y + x,
                // one byte per pixel.
                matcher.template[index] = buffer.data[x + rowOffset] & 0xff;
                x++;
                index++;
            }
        }
        validationResult = validateFace(image);
        return validationResult == 0;
    }


    /**
     * Every caller treats 0 as accepted. Any exception in the try block is logged and becomes -1,
     * and the finally block releases the decoded Mat on both paths.
     */
    public final int validateFace(CapturedImage image) {
        Mat imageMat = FaceImageUtils.decodeImage(image.bytes);
        int result;
        try {
            result = ScanningProcessor.validateFaceForFacialRecognition(FaceImageUtils.getCascadePath(context), imageMat.nativeObj);
        } catch (Exception e) {
            TalbevoLogger.logThrowable("Face Recognition", e);
            result = -1;
        } finally {
            imageMat.release();
        }
        return result;
    }

    public enum FaceCaptureState {
        OTHER,
        WAITING_FOR_IMAGE_WITH_FACE,
        WAITING_FOR_REFERENCE_IMAGE,
        WAITING_FOR_IMAGE_WITH_MOTION
    }

}
