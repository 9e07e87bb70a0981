/*
 * Same shape as the action to the camera screen but with its own resource id: the constructor
 * stores a required Document and a nullable Throwable, and getArguments serializes both into a
 * Bundle. equals checks key presence, then value equality, for document and then error. hashCode
 * adds getActionId on top of the two value hashes, so equal instances always share it because they
 * are of the same class.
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

public class ActionEditDetailsFragmentToUploadFragment implements NavDirections {
  /**
   * Every accessor reads this map instead of fields, so edits made through this public reference
   * change equality, hashing and the built Bundle.
   */
  public final HashMap arguments = new HashMap();

  @SuppressWarnings("unchecked")
  public ActionEditDetailsFragmentToUploadFragment(@NonNull Document document, @Nullable Throwable error) {
    // Rejects null eagerly, so a bad call fails here and not later inside the navigation library.
    if (document == null) {
      throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
    }
    this.arguments.put("document", document);
    // Put unconditionally; a null error still occupies the "error" key and is emitted by
    // getArguments.
    this.arguments.put("error", error);
  }

  @SuppressWarnings("unchecked")
  @Override
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || ActionEditDetailsFragmentToUploadFragment.class != object.getClass()) {
        return false;
    }
    ActionEditDetailsFragmentToUploadFragment that = (ActionEditDetailsFragmentToUploadFragment) object;
    // Key presence is compared before values, so a map missing "document" differs from one holding
    // a null document.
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
    // Example: document hash 2, error hash 3, id 4 give 31 * (31 * (31 + 2) + 3) + 4 = 31810.
    result = 31 * result + getActionId();
    return result;
  }

  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "ActionEditDetailsFragmentToUploadFragment(actionId=" + getActionId() + "){"
        + "document=" + getDocument()
        + ", error=" + getError()
        + "}";
  }

  @Override
  public int getActionId() {
    return R.id.action_edit_details_fragment_to_upload_fragment;
  }

  @Override
  @SuppressWarnings("unchecked")
  @NonNull
  @SuppressLint("RestrictedApi")
  public Bundle getArguments() {
    Bundle __result = new Bundle();
    if (arguments.containsKey("document")) {
      Document document = (Document) arguments.get("document");
      // Document's declared type, fixed at compile time, selects putParcelable or putSerializable;
      // only a type that is neither would reach the exception.
      if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
        __result.putParcelable("document", Parcelable.class.cast(document));
      } else if (Serializable.class.isAssignableFrom(Document.class)) {
        __result.putSerializable("document", Serializable.class.cast(document));
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    }
    if (arguments.containsKey("error")) {
      Throwable error = (Throwable) arguments.get("error");
      // A non-null Throwable always lands in the Serializable branch, because Throwable implements
      // Serializable and not Parcelable.
      if (Parcelable.class.isAssignableFrom(Throwable.class) || error == null) {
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
