/*
 * Wraps a required Document and a nullable Throwable for one navigation action, returned under the
 * action_output_fragment_to_upload_fragment id. The constructor fills a map keyed by argument
 * name, and every other method reads that map through the getters. getArguments copies each value
 * into a Bundle, using Parcelable or Serializable storage. The two keys it writes, document and
 * error, are the same two keys that UploadFragmentArgs.fromBundle requires.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ActionOutputFragmentToUploadFragment implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionOutputFragmentToUploadFragment(Document document, Throwable error) {
        // Only document is checked for null. A null error is still stored, so the error key is
        // present in every instance after construction.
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
        return R.id.action_output_fragment_to_upload_fragment;
    }

    @Override // androidx.navigation.NavDirections
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
        Bundle result = new Bundle();
        if (this.arguments.containsKey("document")) {
            Document document = (Document) this.arguments.get("document");
            // A null value takes this branch whatever its type, so the key is still written.
            // Otherwise Parcelable is chosen over Serializable. A type that is neither fails only
            // when the Bundle is built, not at construction.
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
            // Throwable implements Serializable but not Parcelable. A non-null error therefore
            // goes through putSerializable, while a null error is written as a null Parcelable,
            // which keeps the error key in the Bundle.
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
        if (object == null || ActionOutputFragmentToUploadFragment.class != object.getClass()) {
            return false;
        }
        ActionOutputFragmentToUploadFragment that = (ActionOutputFragmentToUploadFragment) object;
        // Key presence is compared before the values, so a map without a key differs from one that
        // maps the key to null, even though both getters return null.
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
        // Example: a document hash of 2 gives (31 + 2) * 31 = 1023. Adding an error hash of 0 and
        // multiplying by 31 gives 31713, and then the action id is added; int overflow wraps
        // silently.
        int result3 = ((1 * 31) + result) * 31;
        if (getError() != null) {
            result2 = getError().hashCode();
        }
        return ((result3 + result2) * 31) + R.id.action_output_fragment_to_upload_fragment;
    }

    public String toString() {
        return "ActionOutputFragmentToUploadFragment(actionId=" + R.id.action_output_fragment_to_upload_fragment + "){document=" + getDocument() + ", error=" + getError() + "}";
    }
}
