/*
 * Shows one help page with a title, a description and an optional image. Each text can come either
 * from a string resource or from a plain string in the arguments. onCreate stores both forms,
 * onViewCreated chooses between them, and the binding exists only between onCreateView and
 * onDestroyView. Unlike HelpFragment, it adds no listener to make the image square, and it always
 * shows the page-number text.
 */
package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.talbevo.sdk.R
import androidx.fragment.app.Fragment
import io.talbevo.sdk.databinding.HelpInfoTextBinding

internal class HelpInfoTextFragment : Fragment() {

    var binding: HelpInfoTextBinding? = null

    private var titleRes: Int? = null
    private var titleText: String? = null
    private var descriptionRes: Int? = null
    private var descriptionText: String? = null
    private var imageRes: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            titleText = it.getString("title_string")
            // An absent "title" or "description" key reads as 0. That 0 is what lets the plain
            // string win in onViewCreated.
            titleRes = it.getInt("title")
            descriptionRes = it.getInt("description")
            descriptionText = it.getString("description_string")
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

        // For example, with "title" = 0 and "title_string" = "Tips", the text is "Tips". With a
        // non-zero resource, the resource's text is used and the plain string is ignored.
        binding!!.titleView.text = titleRes?.let { if (it != 0) getString(it) else titleText }
        binding!!.descriptionView.text = descriptionRes?.let { if (it != 0) getString(it) else descriptionText }
        // A 0 image resource leaves whatever image the layout already defines.
        imageRes?.let { if (it != 0) binding!!.image.setImageResource(it) }
        // The page-number format string is filled with 0 for both arguments.
        binding!!.pageNumberView.text = String.format(getString(R.string.uq_page_number), 0, 0)
        binding!!.pageNumberView.visibility = View.VISIBLE
    }
}
