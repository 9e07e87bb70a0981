/*
 * Holds the face capture screen's views exactly as its creator passes them, with no lookups or
 * null checks.
 */
package io.talbevo.sdk.databinding;

import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

/**
 * Views of uq_face_fragment_facial_recognition, looked up by FacialRecognitionFragment.
 */
public final class FacialRecognitionBinding {

    public final RelativeLayout root;
    public final ImageButton btnBack;
    public final ImageButton btnStart;
    public final TextView errorMessage;
    public final TextView message;
    public final PreviewView previewView;
    public final TextView unobtrusiveMessage;
    /**
     * A ViewStub is replaced in the hierarchy once it is inflated, so after that this field no
     * longer refers to a view in the tree.
     */
    public final ViewStub viewStub;

    /**
     * Arguments map one to one onto fields in the same order.
     */
    public FacialRecognitionBinding(RelativeLayout root, ImageButton btnBack, ImageButton btnStart, TextView errorMessage,
                                    TextView message, PreviewView previewView, TextView unobtrusiveMessage,
                                    ViewStub viewStub) {
        this.root = root;
        this.btnBack = btnBack;
        this.btnStart = btnStart;
        this.errorMessage = errorMessage;
        this.message = message;
        this.previewView = previewView;
        this.unobtrusiveMessage = unobtrusiveMessage;
        this.viewStub = viewStub;
    }
}
