package io.talbevo.sdk.face.bioid.ui;

import io.talbevo.sdk.face.bioid.base.CaptureState;
import io.talbevo.sdk.face.bioid.base.image.CapturedImage;

/**
 * showCountdown is given the presenter's nonzero validationResult code, which need not be a count
 * of seconds.
 */
public interface FaceCaptureView {
    void showSuccess();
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
    void showCountdown(int countdown);
    void clearOverlay();
}
