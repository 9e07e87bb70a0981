/*
 * Shows one help page with a title and an animated GIF, using arguments read in onCreate.
 * onCreateView builds the binding by hand, looking up each required child view, and fails fast if
 * one is missing. onViewCreated then fills in the title and animation and shows the page-number
 * text. The binding is cleared in onDestroyView, so it may only be used while the view exists.
 */
package io.talbevo.sdk.core.view.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import io.talbevo.sdk.R
import androidx.fragment.app.Fragment
import io.talbevo.sdk.databinding.HelpInfoAnimationBinding
import pl.droidsonroids.gif.GifImageView

internal class HelpInfoAnimationFragment : Fragment() {

    var binding: HelpInfoAnimationBinding? = null

    private var titleRes: Int? = null
    private var titleText: String? = null
    private var animRes: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 for an absent key, so whenever arguments exist titleRes is 0
            // or a real resource, never null.
            titleRes = it.getInt("title")
            titleText = it.getString("title_string")
            // An absent "anim" key also gives 0, and that 0 is still passed to setImageResource.
            animRes = it.getInt("anim")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.uq_core_fragment_help_info_animation, null, false)
        // The cast throws ClassCastException if the layout's root is not a RelativeLayout. That
        // root is passed twice, as both the binding root and its layout field.
        val rootLayout = view as RelativeLayout

        // Look up each required view; the last ID tried names the missing one
        var missingId = R.id.ivAnimation
        val animationView = view.findViewById<GifImageView>(missingId)
        if (animationView != null) {
            missingId = R.id.page_number
            val pageNumberView = view.findViewById<TextView>(missingId)
            if (pageNumberView != null) {
                missingId = R.id.title
                val titleView = view.findViewById<TextView>(missingId)
                if (titleView != null) {
                    binding = HelpInfoAnimationBinding(
                        rootLayout,
                        rootLayout,
                        animationView,
                        pageNumberView,
                        titleView
                    )
                    return binding!!.root
                }
            }
        }
        // This is reached only when one of the three lookups failed. The resource name makes the
        // exception say which view is missing.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A non-zero string resource takes precedence. A title of 0 falls back to the plain
        // "title_string" text, and without arguments the title is null.
        binding!!.titleView.text = titleRes?.let { if (it != 0) getString(it) else titleText }
        animRes?.let { binding!!.animationView.setImageResource(it) }
        // Both arguments of the page-number format string are filled with 0.
        binding!!.pageNumberView.text = String.format(getString(R.string.uq_page_number), 0, 0)
        binding!!.pageNumberView.visibility = View.VISIBLE
    }
}
