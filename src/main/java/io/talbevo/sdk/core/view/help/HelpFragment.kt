/*
 * Shows one help page with a title, a centred description and an optional image, all taken from
 * the fragment arguments. onCreate copies the arguments into fields, onCreateView inflates the
 * layout and keeps its binding, and onViewCreated copies the fields into the views. The binding is
 * valid only between onCreateView and onDestroyView. ImageSizeListener reads the image through
 * this fragment's binding, so it must fire while the view exists.
 */
package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import io.talbevo.sdk.R
import io.talbevo.sdk.databinding.HelpInfoTextBinding

internal class HelpFragment : Fragment() {

    /**
     * Public so that ImageSizeListener can reach the image view; it is null outside the view
     * lifecycle.
     */
    var binding: HelpInfoTextBinding? = null

    var title: String? = null
    var description: String? = null
    var imageRes: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            title = it.getString("title_string")
            description = it.getString("description_string")
            // With a missing "image" key this is 0, which the check in onViewCreated treats as "no
            // image".
            imageRes = it.getInt("image", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = HelpInfoTextBinding.bind(layoutInflater.inflate(R.layout.uq_core_fragment_help_info_text, null, false))
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.titleView.isAllCaps = true
        binding!!.titleView.text = title
        binding!!.descriptionView.text = description
        binding!!.descriptionView.gravity = Gravity.CENTER
        // If there were no arguments, imageRes is still null: no image is set, but the listener is
        // still added. Otherwise only a non-zero resource is shown and resized.
        if (imageRes == null || imageRes != 0) {
            imageRes?.let { binding!!.image.setImageResource(it) }
            val image: View = binding!!.image
            // On the first layout pass the listener sets the image's height to its laid-out width,
            // so the image is square.
            image.viewTreeObserver.addOnGlobalLayoutListener(ImageSizeListener(image, this))
        }
    }
}
