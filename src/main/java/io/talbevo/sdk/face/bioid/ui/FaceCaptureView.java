/*
 * Display operations a capture presenter drives: frames, the reference image, face hints, the face
 * guide, and resetting or clearing overlays. AbstractFaceCapturePresenter calls most of them from
 * its state transitions and scheduled callbacks.
 */
package io.talbevo.sdk.face.bioid.ui;

import io.talbevo.sdk.face.bioid.base.CaptureState;
import io.talbevo.sdk.face.bioid.base.image.CapturedImage;

/**
 * showFaceHint is given the presenter's nonzero validationResult code.
 */
public interface FaceCaptureView {
    void showFaceTimeout();
    void showProgress();
    void showCaptureFrame(CapturedImage image);
    void showReferenceImage(CaptureState value);
    void setReferenceImage(CaptureState value);
    void showFinalImage(CapturedImage image);
    void resetView();
    void showFrame(CapturedImage original);
    void showFaceGuide();
    void setFaceGuideVisible(boolean visible);
    void showMotionPrompt();
    void showFaceHint(int validationResult);
    void clearOverlay();
}
