/*
 * Looks up the camera screen's views once after inflation and groups them into three nested
 * holders, each searching only its own container, so a repeated id such as btnBack resolves to the
 * button inside that container. The outer constructor fills the top-level fields first, then
 * builds CameraUi, CameraReview and Overlay from the cameraUiContainer, cameraReviewContainer and
 * overlay views. Every field is final and set once; a missing top-level id leaves its field null.
 */
package io.talbevo.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import io.talbevo.sdk.R;
import pl.droidsonroids.gif.GifImageView;

/**
 * Views of uq_scan_fragment_camera, with its three groups: the capture controls, the review pane
 * and the scan overlay.
 */
public final class CameraFragmentBinding {

    public final View root;
    public final PreviewView previewView;
    public final ImageView backgroundImage;
    public final View flipBackground;
    public final CameraUi cameraUiContainer;
    public final CameraReview cameraReviewContainer;
    public final Overlay overlay;

    /**
     * If a container id is absent, findViewById returns null and the nested constructor then
     * throws a NullPointerException on its first lookup.
     */
    private CameraFragmentBinding(View root) {
        this.root = root;
        this.previewView = root.findViewById(R.id.previewView);
        this.backgroundImage = root.findViewById(R.id.backgroundImage);
        this.flipBackground = root.findViewById(R.id.flipBackground);
        this.cameraUiContainer = new CameraUi(root.findViewById(R.id.cameraUiContainer));
        this.cameraReviewContainer = new CameraReview(root.findViewById(R.id.cameraReviewContainer));
        this.overlay = new Overlay(root.findViewById(R.id.overlay));
    }

    /**
     * When attachToParent is true, LayoutInflater returns parent rather than the inflated layout,
     * so root is the parent and every lookup searches all of it; with false, root is the layout's
     * own top view.
     */
    public static CameraFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new CameraFragmentBinding(inflater.inflate(R.layout.uq_scan_fragment_camera, parent, attachToParent));
    }

    /**
     * Capture-mode controls; this btnBack is looked up under cameraUiContainer, so it is a
     * different view from CameraReview's btnBack.
     */
    public static final class CameraUi {
        public final View root;
        public final ImageView btnToggleFlash;
        public final View btnBack;
        public final TextView description;
        public final View scanView;
        public final View successView;
        public final GifImageView imageView;
        public final TextView textView;

        CameraUi(View root) {
            this.root = root;
            this.btnToggleFlash = root.findViewById(R.id.btnToggleFlash);
            this.btnBack = root.findViewById(R.id.btnBack);
            this.description = root.findViewById(R.id.description);
            this.scanView = root.findViewById(R.id.scanView);
            this.successView = root.findViewById(R.id.successView);
            this.imageView = root.findViewById(R.id.imageView);
            this.textView = root.findViewById(R.id.textView);
        }
    }

    /**
     * Review pane controls, searched only within cameraReviewContainer.
     */
    public static final class CameraReview {
        public final View root;
        public final Button btnRescan;
        public final View btnBack;
        public final View btnContinue;
        public final ImageView scanImage;
        public final ImageView arrowDown;
        public final ImageView arrowUp;
        public final LinearLayout faceLayout;

        CameraReview(View root) {
            this.root = root;
            this.btnRescan = root.findViewById(R.id.btnRescan);
            this.btnBack = root.findViewById(R.id.btnBack);
            this.btnContinue = root.findViewById(R.id.btnContinue);
            this.scanImage = root.findViewById(R.id.scanImage);
            this.arrowDown = root.findViewById(R.id.arrowDown);
            this.arrowUp = root.findViewById(R.id.arrowUp);
            this.faceLayout = root.findViewById(R.id.faceLayout);
        }
    }

    /**
     * Keeps no reference to its container; it holds the scan, success and flip layouts plus the
     * animated flip image.
     */
    public static final class Overlay {
        public final View scanLayout;
        public final View successLayout;
        public final View flipLayout;
        public final GifImageView flipImage;

        Overlay(View root) {
            this.scanLayout = root.findViewById(R.id.scanLayout);
            this.successLayout = root.findViewById(R.id.successLayout);
            this.flipLayout = root.findViewById(R.id.flipLayout);
            this.flipImage = root.findViewById(R.id.flipImage);
        }
    }
}
