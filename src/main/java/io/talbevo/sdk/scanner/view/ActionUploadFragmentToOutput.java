/*
 * Carries a single required Scan for the action_upload_fragment_to_output action. The constructor
 * stores the Scan in a name-keyed map, and getArguments writes it into a Bundle as a Parcelable or
 * Serializable. equals, hashCode and toString all read the Scan through getScan.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.scanner.domain.model.Scan;

import java.io.Serializable;
import java.util.HashMap;

public class ActionUploadFragmentToOutput implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionUploadFragmentToOutput(Scan scan) {
        // A null Scan throws IllegalArgumentException before anything is stored, so the scan key
        // always holds a non-null value unless the public map is changed later.
        if (scan == null) {
            throw new IllegalArgumentException("Argument \"scan\" is marked as non-null but was passed a null value.");
        }
        this.arguments.put("scan", scan);
    }

    public Scan getScan() {
        return (Scan) this.arguments.get("scan");
    }

    @Override // androidx.navigation.NavDirections
    public int getActionId() {
        return R.id.action_upload_fragment_to_output;
    }

    @Override // androidx.navigation.NavDirections
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
        Bundle result = new Bundle();
        if (this.arguments.containsKey("scan")) {
            Scan scan = (Scan) this.arguments.get("scan");
            // Parcelable is preferred over Serializable for storing the Scan. If Scan is neither,
            // UnsupportedOperationException is thrown when the Bundle is built, not when the
            // direction is created.
            if (Parcelable.class.isAssignableFrom(Scan.class) || scan == null) {
                result.putParcelable("scan", (Parcelable) Parcelable.class.cast(scan));
            } else if (Serializable.class.isAssignableFrom(Scan.class)) {
                result.putSerializable("scan", (Serializable) Serializable.class.cast(scan));
            } else {
                throw new UnsupportedOperationException(Scan.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return result;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ActionUploadFragmentToOutput.class != object.getClass()) {
            return false;
        }
        ActionUploadFragmentToOutput that = (ActionUploadFragmentToOutput) object;
        // Key presence is compared before the Scan values are compared with equals.
        if (this.arguments.containsKey("scan") != that.arguments.containsKey("scan")) {
            return false;
        }
        if (getScan() != null) {
            if (!getScan().equals(that.getScan())) {
                return false;
            }
        } else if (that.getScan() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Example: a Scan hash of 1 gives 31 + 1 = 32, then 32 * 31 = 992, and the action id is
        // added to that. A null Scan contributes 0.
        int result = 31 + (getScan() != null ? getScan().hashCode() : 0);
        return (result * 31) + R.id.action_upload_fragment_to_output;
    }

    public String toString() {
        return "ActionUploadFragmentToOutput(actionId=" + R.id.action_upload_fragment_to_output + "){scan=" + getScan() + "}";
    }
}
