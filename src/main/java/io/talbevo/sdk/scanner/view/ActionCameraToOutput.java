/*
 * Describes a navigation action that carries one non-null Scan. The constructor stores the scan in
 * the arguments map. getActionId supplies the action's resource id, and getArguments turns the map
 * into a Bundle for the navigation library. equals, hashCode and toString all read the same map
 * through getScan.
 */
package io.talbevo.sdk.scanner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class ActionCameraToOutput implements NavDirections {
  /**
   * Raw map keyed by argument name. It is public and mutable, so a caller can remove "scan";
   * getScan then returns null and getArguments leaves the key out.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ActionCameraToOutput(@NonNull Scan scan) {
    // Checked at run time because @NonNull is only an annotation and does not stop a Java caller
    // from passing null.
    if (scan == null) {
      throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("scan", scan);
  }

  @SuppressWarnings("unchecked")
  @Override
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || ActionCameraToOutput.class != object.getClass()) {
        return false;
    }
    ActionCameraToOutput that = (ActionCameraToOutput) object;
    if (arguments.containsKey("scan") != that.arguments.containsKey("scan")) {
      return false;
    }
    if (getScan() != null ? !getScan().equals(that.getScan()) : that.getScan() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public int hashCode() {
    int result = 1;
    // Folds the scan's hash and then the action id with the usual 31 multiplier. A scan hash of 7
    // and an id of 100 give 31 * (31 + 7) + 100 = 1278, and int overflow wraps silently.
    result = 31 * result + (getScan() != null ? getScan().hashCode() : 0);
    result = 31 * result + getActionId();
    return result;
  }

  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "ActionCameraToOutput(actionId=" + getActionId() + "){"
        + "scan=" + getScan()
        + "}";
  }

  @Override
  public int getActionId() {
    return R.id.action_camera_to_output;
  }

  @Override
  @SuppressWarnings("unchecked")
  @NonNull
  @SuppressLint("RestrictedApi")
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("scan")) {
      Scan scan = (Scan) arguments.get("scan");
      // The branch depends on the Scan type, not the value, and a null scan also takes the
      // Parcelable path, which stores null under the key.
      if (Parcelable.class.isAssignableFrom(Scan.class) || scan == null) {
        __result.putParcelable("scan", Parcelable.class.cast(scan));
      } else if (Serializable.class.isAssignableFrom(Scan.class)) {
        __result.putSerializable("scan", Serializable.class.cast(scan));
      } else {
        throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Scan getScan() {
    return (Scan) arguments.get("scan");
  }
}
