/*
 * Rebuilds a destination's two arguments from a Bundle. fromBundle requires both keys, rejects a
 * null document but accepts a null error, and fills the map that getDocument and getError read.
 * equals and hashCode use only these two values, with no action id. toString prints both.
 */
package io.talbevo.sdk.scanner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class CameraFragmentArgs implements NavArgs {
  public final HashMap arguments = new HashMap();

  public CameraFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static CameraFragmentArgs fromBundle(@NonNull Bundle bundle) {
    CameraFragmentArgs __result = new CameraFragmentArgs();
    // Points the bundle at this class's loader so that app classes such as Document can be
    // unparceled; otherwise reading them from a bundle that crossed a parcel can fail to find the
    // class.
    bundle.setClassLoader(CameraFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("document")) {
      // Type-level test on Document, evaluated the same way for every bundle; the value is cast
      // only after it passes.
      if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
        Document document = (Document) bundle.get("document");
        if (document == null) {
          throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("document", document);
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // Document is checked first, so a bundle missing both keys reports "document".
      throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("error")) {
      if (Parcelable.class.isAssignableFrom(Throwable.class) || Serializable.class.isAssignableFrom(Throwable.class)) {
        Throwable error = (Throwable) bundle.get("error");
        // No null check: a present "error" key holding null is accepted and stored as null.
        __result.arguments.put("error", error);
      } else {
        throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // Only an absent key fails here, and the action classes in this package always put the key,
      // even with a null error.
      throw new IllegalArgumentException("Required argument \"error\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Document getDocument() {
    return (Document) arguments.get("document");
  }

  @SuppressWarnings("unchecked")
  @Nullable
  public Throwable getError() {
    return (Throwable) arguments.get("error");
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || CameraFragmentArgs.class != object.getClass()) {
        return false;
    }
    CameraFragmentArgs that = (CameraFragmentArgs) object;
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    if (arguments.containsKey("error") != that.arguments.containsKey("error")) {
      return false;
    }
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
    // For a document hash of 10 and a null error: 31 * (31 + 10) + 0 = 1271.
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "CameraFragmentArgs{"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }
}
