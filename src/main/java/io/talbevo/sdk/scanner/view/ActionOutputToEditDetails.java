/*
 * Carries a required OcrOutput and a required Document for the action_output_to_edit_details
 * action. Both values are kept in a map keyed by argument name, and all other methods read that
 * map. getArguments converts the map into a Bundle, and equals, hashCode and toString handle the
 * two values in the same order: ocrOutput first, then document.
 */
package io.talbevo.sdk.scanner.view;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.navigation.NavDirections;

import io.talbevo.sdk.R;
import io.talbevo.sdk.core.domain.model.Document;
import io.talbevo.sdk.scanner.domain.model.OcrOutput;

import java.io.Serializable;
import java.util.HashMap;

public class ActionOutputToEditDetails implements NavDirections {
    public final HashMap arguments = new HashMap();

    public ActionOutputToEditDetails(OcrOutput ocrOutput, Document document) {
        // Each argument is checked just before it is stored. A null for either one makes the
        // constructor throw IllegalArgumentException, so a constructed instance always holds two
        // non-null values.
        if (ocrOutput == null) {
            throw new IllegalArgumentException("Argument \"ocrOutput\" is marked as non-null but was passed a null value.");
        }
        this.arguments.put("ocrOutput", ocrOutput);
        if (document == null) {
            throw new IllegalArgumentException("Argument \"document\" is marked as non-null but was passed a null value.");
        }
        this.arguments.put("document", document);
    }

    public OcrOutput getOcrOutput() {
        return (OcrOutput) this.arguments.get("ocrOutput");
    }

    public Document getDocument() {
        return (Document) this.arguments.get("document");
    }

    @Override // androidx.navigation.NavDirections
    public int getActionId() {
        return R.id.action_output_to_edit_details;
    }

    @Override // androidx.navigation.NavDirections
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
        Bundle result = new Bundle();
        if (this.arguments.containsKey("ocrOutput")) {
            OcrOutput ocrOutput = (OcrOutput) this.arguments.get("ocrOutput");
            // Because the constructor rejects null, the null test only matters if the public map
            // is changed later. Parcelable is tried first, then Serializable. A type that is
            // neither throws UnsupportedOperationException, and only when the Bundle is requested.
            if (Parcelable.class.isAssignableFrom(OcrOutput.class) || ocrOutput == null) {
                result.putParcelable("ocrOutput", (Parcelable) Parcelable.class.cast(ocrOutput));
            } else if (Serializable.class.isAssignableFrom(OcrOutput.class)) {
                result.putSerializable("ocrOutput", (Serializable) Serializable.class.cast(ocrOutput));
            } else {
                throw new UnsupportedOperationException(OcrOutput.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        if (this.arguments.containsKey("document")) {
            Document document = (Document) this.arguments.get("document");
            if (Parcelable.class.isAssignableFrom(Document.class) || document == null) {
                result.putParcelable("document", (Parcelable) Parcelable.class.cast(document));
            } else if (Serializable.class.isAssignableFrom(Document.class)) {
                result.putSerializable("document", (Serializable) Serializable.class.cast(document));
            } else {
                throw new UnsupportedOperationException(Document.class.getName() + " must implement Parcelable or Serializable or must be an Enum.");
            }
        }
        return result;
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ActionOutputToEditDetails.class != object.getClass()) {
            return false;
        }
        ActionOutputToEditDetails that = (ActionOutputToEditDetails) object;
        // Presence of each key is compared before its value. This matches getArguments, which
        // leaves a missing key out of the Bundle entirely.
        if (this.arguments.containsKey("ocrOutput") != that.arguments.containsKey("ocrOutput")) {
            return false;
        }
        if (getOcrOutput() != null) {
            if (!getOcrOutput().equals(that.getOcrOutput())) {
                return false;
            }
        } else if (that.getOcrOutput() != null) {
            return false;
        }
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
        int result;
        int result2 = 0;
        if (getOcrOutput() != null) {
            result = getOcrOutput().hashCode();
        } else {
            result = 0;
        }
        // Example: an OcrOutput hash of 4 and a Document hash of 7 give ((31 + 4) * 31 + 7) * 31 =
        // (1085 + 7) * 31 = 33852. The action id is then added.
        int result3 = ((1 * 31) + result) * 31;
        if (getDocument() != null) {
            result2 = getDocument().hashCode();
        }
        return ((result3 + result2) * 31) + R.id.action_output_to_edit_details;
    }

    public String toString() {
        return "ActionOutputToEditDetails(actionId=" + R.id.action_output_to_edit_details + "){ocrOutput=" + getOcrOutput() + ", document=" + getDocument() + "}";
    }
}
