/*
 * Rebuilds the upload screen's arguments from a Bundle, which needs a non-null Document and an
 * error key whose value may be null. fromBundle checks document first, then error, and stores both
 * in the name-keyed map that the getters, equals, hashCode and toString read.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavArgs;

import io.talbevo.sdk.core.domain.model.Document;

import java.io.Serializable;
import java.util.HashMap;

public class UploadFragmentArgs implements NavArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static UploadFragmentArgs fromBundle(Bundle bundle) {
        UploadFragmentArgs result = new UploadFragmentArgs();
        // The SDK's class loader must be in place before bundle.get so that Document and any
        // Throwable subclass can be unmarshalled.
        bundle.setClassLoader(UploadFragmentArgs.class.getClassLoader());
        if (!bundle.containsKey("document")) {
            throw new IllegalArgumentException("Required argument \"document\" is missing and does not have an android:defaultValue");
        } else if (Parcelable.class.isAssignableFrom(Document.class) || Serializable.class.isAssignableFrom(Document.class)) {
            Document document = (Document) bundle.get("document");
            if (document == null) {
                throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
            }
            result.arguments.put("document", document);
            // The error key must be present even when its value is null. If both keys are missing,
            // the document error is reported first.
            if (!bundle.containsKey("error")) {
                throw new IllegalArgumentException("Required argument \"error\" is missing and does not have an android:defaultValue");
            } else if (Parcelable.class.isAssignableFrom(Throwable.class) || Serializable.class.isAssignableFrom(Throwable.class)) {
                // Unlike document, a null error is accepted and stored, so getError may return
                // null.
                result.arguments.put("error", (Throwable) bundle.get("error"));
                return result;
            } else {
                throw new UnsupportedOperationException(Throwable.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        } else {
            throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
        }
    }

    public Document getDocument() {
        return (Document) this.arguments.get("document");
    }

    public Throwable getError() {
        return (Throwable) this.arguments.get("error");
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || UploadFragmentArgs.class != object.getClass()) {
            return false;
        }
        UploadFragmentArgs that = (UploadFragmentArgs) object;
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
        int i = 0;
        // Example: a Document hash of 1 and a null error give (31 + 1) * 31 + 0 = 992. No action
        // id is added.
        int result = 31 + (getDocument() != null ? getDocument().hashCode() : 0);
        if (getError() != null) {
            i = getError().hashCode();
        }
        return (result * 31) + i;
    }

    public String toString() {
        return "UploadFragmentArgs{document=" + getDocument() + ", error=" + getError() + "}";
    }
}
