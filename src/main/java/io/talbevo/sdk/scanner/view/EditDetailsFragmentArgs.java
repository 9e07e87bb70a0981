/*
 * Reads an OcrOutput and a Document from a Bundle and exposes them through getOcrOutput and
 * getDocument. Both arguments are required and non-null, and fromBundle throws on the first one
 * missing or null, checking ocrOutput before document. The filled map then drives equality, which
 * compares ocrOutput before document, as well as hashing and toString.
 */
package io.talbevo.sdk.scanner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;

import java.io.Serializable;
import java.util.HashMap;

public class EditDetailsFragmentArgs implements NavArgs {
  /**
   * Filled only by fromBundle; an instance built with the no-arg constructor has neither entry, so
   * both getters return null.
   */
  public final HashMap arguments = new HashMap();

  public EditDetailsFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static EditDetailsFragmentArgs fromBundle(@NonNull Bundle bundle) {
    EditDetailsFragmentArgs __result = new EditDetailsFragmentArgs();
    // Needed before any typed read so the bundle can resolve OcrOutput and Document classes when
    // unparceling.
    bundle.setClassLoader(EditDetailsFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("ocrOutput")) {
      // Rejects an OcrOutput type that is neither Parcelable nor Serializable before touching the
      // value.
      if (Parcelable.class.isAssignableFrom(OcrOutput.class) || Serializable.class.isAssignableFrom(OcrOutput.class)) {
        OcrOutput ocrOutput = (OcrOutput) bundle.get("ocrOutput");
        // A present key that holds null fails just like a missing key, with a different message.
        if (ocrOutput == null) {
          throw new IllegalArgumentException("Argument \"ocrOutput\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("ocrOutput", ocrOutput);
      } else {
        throw new UnsupportedOperationException(OcrOutput.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      // Because ocrOutput is validated first, a bundle lacking both keys reports ocrOutput and
      // never reaches the document checks.
      throw new IllegalArgumentException("Required argument \"ocrOutput\" is missing and does not have an android:defaultValue");
    }
    if (bundle.containsKey("document")) {
      if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
        Document document = (Document) bundle.get("document");
        if (document == null) {
          // Same non-null rule as ocrOutput; the bundle is rejected and no partly filled instance
          // is returned.
          throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("document", document);
      } else {
        throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Document getDocument() {
    return (Document) arguments.get("document");
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public OcrOutput getOcrOutput() {
    return (OcrOutput) arguments.get("ocrOutput");
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || EditDetailsFragmentArgs.class != object.getClass()) {
        return false;
    }
    EditDetailsFragmentArgs that = (EditDetailsFragmentArgs) object;
    if (arguments.containsKey("ocrOutput") != that.arguments.containsKey("ocrOutput")) {
      return false;
    }
    // ocrOutput is compared first and the method returns at the first mismatch, so document
    // equality is not consulted when the OCR outputs differ.
    if (getOcrOutput() != null ? !getOcrOutput().equals(that.getOcrOutput()) : that.getOcrOutput() != null) {
      return false;
    }
    if (arguments.containsKey("document") != that.arguments.containsKey("document")) {
      return false;
    }
    if (getDocument() != null ? !getDocument().equals(that.getDocument()) : that.getDocument() != null) {
      return false;
    }
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public int hashCode() {
    int result = 1;
    result = 31 * result + (getOcrOutput() != null ? getOcrOutput().hashCode() : 0);
    result = 31 * result + (getDocument() != null ? getDocument().hashCode() : 0);
    // Order matters: ocrOutput hash 1 and document hash 2 give 31 * (31 + 1) + 2 = 994, while the
    // swapped hashes give 31 * (31 + 2) + 1 = 1024.
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "EditDetailsFragmentArgs{"
        + "ocrOutput=" + getOcrOutput()
        + ", document=" + getDocument()
        + "}";
  }
}
