/*
 * Rebuilds the help screen's arguments from a Bundle, and the Document inside it must be present
 * and non-null. fromBundle checks the key, the value's type and null, in that order, before
 * storing the Document in the name-keyed map that getDocument, equals and hashCode read.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class ScannerHelpFragmentArgs implements NavArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static ScannerHelpFragmentArgs fromBundle(Bundle bundle) {
        ScannerHelpFragmentArgs result = new ScannerHelpFragmentArgs();
        // Setting the class loader lets the Bundle unmarshal the SDK's own Parcelable or
        // Serializable classes when bundle.get is called.
        bundle.setClassLoader(ScannerHelpFragmentArgs.class.getClassLoader());
        // A missing key and a key mapped to null both throw IllegalArgumentException, but with
        // different messages.
        if (!bundle.containsKey("document")) {
            throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
        } else if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
            // bundle.get returns Object, so a value of another type stored under this key fails
            // here with ClassCastException.
            Document document = (Document) bundle.get("document");
            if (document == null) {
                throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
            }
            result.arguments.put("document", document);
            return result;
        } else {
            throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
    }

    public Document getDocument() {
        return (Document) this.arguments.get("document");
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ScannerHelpFragmentArgs.class != object.getClass()) {
            return false;
        }
        ScannerHelpFragmentArgs that = (ScannerHelpFragmentArgs) object;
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
        return true;
    }

    public int hashCode() {
        // No action id is mixed into this hash. A Document hash of 5 gives 36, and a null Document
        // gives 31.
        return 31 + (getDocument() != null ? getDocument().hashCode() : 0);
    }

    public String toString() {
        return "ScannerHelpFragmentArgs{document=" + getDocument() + "}";
    }
}
