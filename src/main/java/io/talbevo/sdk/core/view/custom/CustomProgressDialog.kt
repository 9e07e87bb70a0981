/*
 * Shows a progress dialog fragment, without a title bar, that holds an animated image and a
 * message. onCreateView inflates the layout and builds the view binding by hand, onViewCreated
 * fills it, and onDestroyView clears it. The companion instance slot is cleared in onDetach, but
 * nothing in this class sets it.
 */
package io.talbevo.sdk.core.view.custom

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import io.talbevo.sdk.R
import io.talbevo.sdk.databinding.CustomProgressDialogBinding
import pl.droidsonroids.gif.GifImageView

class CustomProgressDialog : DialogFragment() {

    private var binding: CustomProgressDialogBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setStyle only takes effect before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NO_TITLE, R.style.uq_sdk_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.uq_core_fragment_custom_progress_dialog, null, false)

        // Bind the required child views; report the first one that is missing
        var missingId = R.id.ivImage
        val ivImage = view.findViewById<GifImageView>(missingId)
        if (ivImage != null) {
            missingId = R.id.tvMessage
            val tvMessage = view.findViewById<TextView>(missingId)
            if (tvMessage != null) {
                // The cast requires the layout root to be a RelativeLayout; any other root type
                // throws ClassCastException.
                val root = view as RelativeLayout
                binding = CustomProgressDialogBinding(root, ivImage, tvMessage)
                return root
            }
        }
        // Reached only when a lookup returned null; missingId then holds the ID that failed, e.g.
        // R.id.tvMessage when the image was found but the text view was not.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: ".plus(resourceName))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // binding is non-null only between onCreateView and onDestroyView, so the fragment does
        // not keep the destroyed view tree.
        binding = null
    }

    override fun onDetach() {
        super.onDetach()
        instance = null
    }

    @SuppressLint("ResourceType")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The message comes from the "title" argument; with no arguments or no such key, the
        // default initiating-data string is shown.
        val title = arguments?.getString("title") ?: getString(R.string.uq_initiating_data)

        // A raw resource is passed as the image, which is what the ResourceType lint suppression
        // covers.
        binding!!.ivImage.setImageResource(R.raw.uq_core_progress)

        view.findViewById<TextView>(R.id.tvMessage).text = title
    }

    companion object {
        var instance: CustomProgressDialog? = null
    }

}
