/*
 * Navigation action that pairs a required Document with an optional Throwable and exposes them as
 * a Bundle through getArguments. The bundle always contains both the "document" and "error" keys,
 * which is what CameraFragmentArgs.fromBundle requires before it accepts a bundle. Equality covers
 * the two values, with the action id only in hashCode, since both sides of equals share the class
 * and so the id.
 */
package io.talbevo.sdk.scanner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ActionOutputFragmentToCameraFragment implements NavDirections {
  /**
   * Shared state for the getters and getArguments; no copy is made, so the stored Document and
   * Throwable are the caller's own objects.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ActionOutputFragmentToCameraFragment(@NonNull Document document, @Nullable Throwable error) {
    // Explicit guard, because Java callers can ignore the @NonNull mark.
    if (document == null) {
      throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("document", document);
    // Kept even when null; removing this put would drop the "error" key and make
    // CameraFragmentArgs.fromBundle throw for a missing argument.
    this.arguments.put("error", error);
  }

  @SuppressWarnings("unchecked")
  @Override
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || ActionOutputFragmentToCameraFragment.class != object.getClass()) {
        return false;
    }
    ActionOutputFragmentToCameraFragment that = (ActionOutputFragmentToCameraFragment) object;
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    if (arguments.containsKey("error") != that.arguments.containsKey("error")) {
      return false;
    }
    // For errors this usually means same instance or both null, as standard exceptions do not
    // define value equality.
    if (getError() != null ? !getError().equals(that.getError()) : that.getError() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    result = 31 * result + (getError() != null ? getError().hashCode() : 0);
    // The resource id is a compile-time constant, so it shifts every hash of this class by the
    // same amount.
    result = 31 * result + getActionId();
    return result;
  }

  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "ActionOutputFragmentToCameraFragment(actionId=" + getActionId() + "){"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }

  @Override
  public int getActionId() {
    return R.id.action_output_fragment_to_camera_fragment;
  }

  @Override
  @SuppressWarnings("unchecked")
  @NonNull
  @SuppressLint("RestrictedApi")
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("document")) {
      Document document = (Document) arguments.get("document");
      if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
        // A Document that is neither Parcelable nor Serializable throws
        // UnsupportedOperationException on every call, whatever the value.
        __result.putParcelable("document", Parcelable.class.cast(document));
      } else if (Serializable.class.isAssignableFrom(Document.class)) {
        __result.putSerializable("document", Serializable.class.cast(document));
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("error")) {
      Throwable error = (Throwable) arguments.get("error");
      if (Parcelable.class.isAssignableFrom(Throwable.class) || error == null) {
        // A null error takes this branch and is stored as a null Parcelable; a non-null one goes
        // to putSerializable below.
        __result.putParcelable("error", Parcelable.class.cast(error));
      } else if (Serializable.class.isAssignableFrom(Throwable.class)) {
        __result.putSerializable("error", Serializable.class.cast(error));
      } else {
        throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Document getDocument() {
    return (Document) arguments.get("document");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Throwable getError() {
    return (Throwable) arguments.get("error");
  }
}
