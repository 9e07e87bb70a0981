/*
 * Lists the one Android camera permission, as an array for permission requests.
 */
package io.talbevo.sdk.face.bioid.ui;

public final class CameraPermissions {
    public static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};
}
