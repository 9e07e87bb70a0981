/*
 * Holds a required Document and a nullable Throwable for the action_permissions_to_camera action,
 * stored in a map keyed by argument name. The constructor validates and fills the map.
 * getArguments turns the map into a Bundle for the navigation call, and equals and hashCode
 * compare and mix both values together with the action id.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ActionPermissionsToCamera implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionPermissionsToCamera(Document document, Throwable error) {
        // Null is rejected only for document. The error value is stored even when it is null, so
        // both keys exist in every instance from construction onward.
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        this.arguments.put("document", document);
        this.arguments.put("error", error);
    }

    public Document getDocument() {
        return (Document) this.arguments.get("document");
    }

    public Throwable getError() {
        return (Throwable) this.arguments.get("error");
    }

    @Override // androidx.navigation.NavDirections
    public int getActionId() {
        return R.id.action_permissions_to_camera;
    }

    @Override // androidx.navigation.NavDirections
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
        Bundle result = new Bundle();
        if (this.arguments.containsKey("document")) {
            Document document = (Document) this.arguments.get("document");
            // Storage is chosen by the declared type rather than the runtime class. A null goes in
            // as a null Parcelable, a Parcelable type is preferred, and a type that is neither
            // throws UnsupportedOperationException.
            if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
                result.putParcelable("document", (Parcelable) Parcelable.class.cast(document));
            } else if (Serializable.class.isAssignableFrom(Document.class)) {
                result.putSerializable("document", (Serializable) Serializable.class.cast(document));
            } else {
                throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        if (this.arguments.containsKey("error")) {
            Throwable error = (Throwable) this.arguments.get("error");
            // Throwable is Serializable and not Parcelable, so a non-null error is stored with
            // putSerializable. A null error still writes the key with a null Parcelable.
            if (Parcelable.class.isAssignableFrom(Throwable.class) || error == null) {
                result.putParcelable("error", (Parcelable) Parcelable.class.cast(error));
            } else if (Serializable.class.isAssignableFrom(Throwable.class)) {
                result.putSerializable("error", (Serializable) Serializable.class.cast(error));
            } else {
                throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return result;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ActionPermissionsToCamera.class != object.getClass()) {
            return false;
        }
        ActionPermissionsToCamera that = (ActionPermissionsToCamera) object;
        if (this.arguments.containsKey("document") != that.arguments.containsKey("document")) {
            return false;
        }
        if (getDocument() != null) {
            if (!getDocument().equals(that.getDocument())) {
                return false;
            }
        } else if (that.getDocument() != null) {
            return false;
        }
        // Presence is compared first, so an instance whose map lacks error differs from one that
        // holds error mapped to null.
        if (this.arguments.containsKey("error") != that.arguments.containsKey("error")) {
            return false;
        }
        if (getError() != null) {
            if (!getError().equals(that.getError())) {
                return false;
            }
        } else if (that.getError() != null) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        int result;
        int result2 = 0;
        if (getDocument() != null) {
            result = getDocument().hashCode();
        } else {
            result = 0;
        }
        // Example: a document hash of 5 gives (31 + 5) * 31 = 1116. The error hash is added to
        // that, the sum is multiplied by 31, and the action id is added last.
        int result3 = ((1 * 31) + result) * 31;
        if (getError() != null) {
            result2 = getError().hashCode();
        }
        return ((result3 + result2) * 31) + R.id.action_permissions_to_camera;
    }

    public String toString() {
        return "ActionPermissionsToCamera(actionId=" + R.id.action_permissions_to_camera + "){document=" + getDocument() + ", error=" + getError() + "}";
    }
}
