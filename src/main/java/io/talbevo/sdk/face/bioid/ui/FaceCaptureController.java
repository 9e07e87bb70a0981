package io.talbevo.sdk.face.bioid.ui;

import android.content.Context;
import android.os.Handler;

import io.talbevo.sdk.face.bioid.base.CaptureState;

public class FaceCaptureController extends AbstractFaceCapturePresenter {

    public FaceCaptureController(Context context, FaceCaptureView view) {
        super(context, view);
    }

    /**
     * Starting shows the progress and begins capture one second later; stopping cancels every
     * pending task.
     */
    @Override
    public void start() {
        scheduleRetry();
    }

    @Override
    public void stop() {
        cancelAllTasks();
    }

    @Override
    public void onCaptureSuccess() {
        setReferenceImageDelayed(CaptureState.any, CaptureState.any);
    }

    @Override
    public void onMotionCaptured() {
        view.clearOverlay();
    }

    @Override
    public void onStateReset() {
        // Pending tasks are cancelled first, so none of them run after the timeout view and the
        // new capture delay.
        cancelAllTasks();
        view.showFaceTimeout();
        startCaptureDelay();
    }

    public void scheduleRetry() {
        view.showProgress();
        // A Handler built with no arguments uses the calling thread's Looper. The caller must have
        // one, and the retry runs on that thread after one second.
        new Handler().postDelayed(this::retryCapture, 1000L);
    }

    private void retryCapture() {
        waitForFace();
        view.resetView();
    }
}
