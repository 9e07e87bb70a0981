/*
 * Lifecycle and per-frame callbacks a capture presenter exposes; onFrame receives each captured
 * image.
 */
package io.talbevo.sdk.face.bioid.ui;

import io.talbevo.sdk.face.bioid.base.image.CapturedImage;

public interface FaceCapturePresenter {
    void start();
    void onResume();
    void onPause();
    void stop();
    void onFrame(CapturedImage image);
}
