/*
 * Rebuilds a single required Scan from a Bundle. fromBundle checks that the key exists, that Scan
 * can be stored in a bundle, and that the value is not null, and only then puts it in the map read
 * by getScan. Equality, hashing and toString all go through getScan.
 */
package io.talbevo.sdk.scanner.view;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.navigation.NavArgs;

import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class OutputFragmentArgs implements NavArgs {
  /**
   * Populated by fromBundle only; after the bare constructor it is empty and getScan returns null.
   */
  public final HashMap arguments = new HashMap();

  public OutputFragmentArgs() {
  }

  @NonNull
  @SuppressWarnings("unchecked")
  public static OutputFragmentArgs fromBundle(@NonNull Bundle bundle) {
    OutputFragmentArgs __result = new OutputFragmentArgs();
    // Sets the class loader so that a Scan read back from a parcelled bundle can be resolved.
    bundle.setClassLoader(OutputFragmentArgs.class.getClassLoader());
    if (bundle.containsKey("scan")) {
      if (Parcelable.class.isAssignableFrom(Scan.class) || Serializable.class.isAssignableFrom(Scan.class)) {
        Scan scan = (Scan) bundle.get("scan");
        if (scan == null) {
          // Both a null value and an absent key end in IllegalArgumentException, each with its own
          // message.
          throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
        }
        __result.arguments.put("scan", scan);
      } else {
        throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
      }
    } else {
      throw new IllegalArgumentException("Required argument \"scan\" is missing and does not have an android:defaultValue");
    }
    return __result;
  }

  @SuppressWarnings("unchecked")
  @NonNull
  public Scan getScan() {
    return (Scan) arguments.get("scan");
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public boolean equals(@Nullable Object object) {
    if (this == object) {
        return true;
    }
    if (object == null || OutputFragmentArgs.class != object.getClass()) {
        return false;
    }
    OutputFragmentArgs that = (OutputFragmentArgs) object;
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
    // With a single argument the hash is 31 + the scan's hash, or 31 when the scan is null.
    result = 31 * result + (getScan() != null ? getScan().hashCode() : 0);
    return result;
  }

  @Override
  @SuppressWarnings("unchecked")
  @SuppressLint("RestrictedApi")
  public String toString() {
    return "OutputFragmentArgs{"
        + "scan=" + getScan()
        + "}";
  }
}
