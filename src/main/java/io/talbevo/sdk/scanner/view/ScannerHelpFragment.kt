/*
 * Shows the pre-scan help page for the document passed in the navigation args: a title and
 * description built from the document type, plus an image chosen by whether the type is
 * single-sided. The back button passes control to ScannerActivity's back handling. The scan button
 * registers the activity as executor listener, and the replayed state then moves the graph off
 * this page.
 */
package io.talbevo.sdk.scanner.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import io.talbevo.sdk.R
import io.talbevo.sdk.databinding.UqScanFragmentScannerHelpBinding

class ScannerHelpFragment : Fragment() {

    /**
     * Exists only between onCreateView and onDestroyView; it is null outside that window.
     */
    var binding: UqScanFragmentScannerHelpBinding? = null
    private val args by navArgs<ScannerHelpFragmentArgs>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = UqScanFragmentScannerHelpBinding.inflate(layoutInflater)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding!!.run {
            // The document type's description resource fills the placeholder in both the title and
            // description templates.
            layout.titleView.text = String.format(
                getString(R.string.uq_scan_help_page_title),
                getString(args.document.documentType?.description ?: 0)
            )
            layout.descriptionView.text = String.format(
                getString(R.string.uq_scan_help_page_description),
                getString(args.document.documentType?.description ?: 0)
            )
            layout.descriptionView.gravity = Gravity.CENTER_HORIZONTAL
            // Only a type flagged single-sided gets the passport image; a double-sided or null
            // type gets the ID image.
            if (args.document.documentType?.singleSideDocument == true)
                layout.image.setImageResource(R.raw.uq_scan_passport_scan)
            else
                layout.image.setImageResource(R.raw.uq_scan_id_scan)
            layout.image.viewTreeObserver.addOnGlobalLayoutListener(
                ScannerHelpGlobalLayoutListener(
                    layout.image,
                    layout.image
                )
            )
            toolbar.btnBack.setOnClickListener { onBackClicked(it) }
            btnScan.setOnClickListener { onScanClicked(it) }
        }
    }

    private fun onBackClicked(view: View) {
        // Routing through the activity applies its back rules; on this page that means the quit
        // confirmation dialog.
        requireActivity().onBackPressed()
    }

    /**
     * Registering replays the executor state, which navigates away from this page: LOADING uses
     * action_help_to_progress_dialog and DONE uses action_help_to_permission.
     */
    private fun onScanClicked(view: View) {
        (requireActivity() as ScannerActivity).registerMlListener()
    }
}
