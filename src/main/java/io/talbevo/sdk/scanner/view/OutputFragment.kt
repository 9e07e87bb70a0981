/*
 * Runs OCR on the scanned front and back images, then does one of three things: opens a
 * manual-review screen, returns the data as the activity result, or goes back to capture. onCreate
 * builds the scanner component once through ScannerComponentHolder and gets the view model from
 * that component's factory. onViewCreated subscribes to the two LiveData streams, posts LOADING
 * and launches getOcrOutput on the IO dispatcher. resultLiveData drives a single progress dialog
 * tagged "dialog" and chooses where errors go, while ocrOutputLiveData decides whether to navigate
 * or finish. Files cached under the SDK's cache folder are deleted when the fragment is destroyed.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.findNavController
import androidx.navigation.fragment.navArgs
import dagger.internal.Preconditions
import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.exceptions.ApiException
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.di.ScannerComponentImpl
import io.talbevo.sdk.scanner.domain.model.OcrOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.io.Serializable

internal class OutputFragment : Fragment() {
    lateinit var viewModelFactory: ViewModelProvider.Factory
    private val args: OutputFragmentArgs by navArgs()

    lateinit var viewModel: ScannerOutputViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as ScannerActivity).showSystemBars()
        val ctx = context
        if (ctx != null) {
            // Build the scanner component once and reuse it afterwards
            if (ScannerComponentHolder.component == null) {
                val checkedContext = Preconditions.checkNotNull(ctx)
                Preconditions.checkBuilderRequirement(checkedContext, Context::class.java)
                ScannerComponentHolder.component = ScannerComponentImpl(PreferencesModule(), checkedContext)
            }
            val component = ScannerComponentHolder.component
            if (component != null) {
                // The factory is assigned only when a context is attached and the holder has a
                // component; otherwise the lateinit read below throws.
                viewModelFactory = (component as ScannerComponentImpl).buildViewModelFactory()
            }
        }
        viewModel = ViewModelProvider(this, viewModelFactory).get(ScannerOutputViewModel::class.java)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.uq_scan_fragment_output, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        val dir = File(requireContext().cacheDir, "io.talbevo.sdk")
        dir.mkdirs()
        // Only direct entries are removed; a non-empty subdirectory stays, because File.delete
        // fails on it.
        dir.list()?.forEach {
            File(dir, it).delete()
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
        val token = (requireActivity() as BaseActivity).token
        val type = args.scan.document.documentType.toString()
        val imageFrontFile = args.scan.frontImage?.let { File(it) }
        val imageBackFile = args.scan.backImage?.let { File(it) }
        val isExpiredDocumentAllowed = args.scan.document.isExpiredDocumentAllowed
        // LOADING is posted before the work is launched, so the progress dialog appears through
        // handleState while OCR runs.
        viewModel.resultLiveData.postValue(Status(Step.LOADING, null))

        // The job runs in the view model's scope, so it belongs to the view model rather than to
        // this fragment's view.
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            getOcrOutput(viewModel, token, type, imageFrontFile, imageBackFile, isExpiredDocumentAllowed)
        }
    }

    private fun observeViewModel() {
        viewModel.ocrOutputLiveData.observe(viewLifecycleOwner) {
            handleOcrOutput(it)
        }

        viewModel.resultLiveData.observe(viewLifecycleOwner) {
            handleState(it)
        }
    }

    /**
     * A 400 ApiException goes straight back to capture with that error. Any other ApiException
     * first goes to ErrorHandler and falls back to showError(null) only when the handler returns
     * null. A non-API error is passed to ErrorHandler and then always ends in showError(null).
     */
    private fun handleState(status: Status) {
        when (status.step) {
            Step.ERROR -> {
                dismissProgressDialog(childFragmentManager)

                // An ERROR status is expected to carry a non-null error; a null one throws here.
                val error = status.error!!
                TalbevoLogger.logThrowable(OutputFragment::class.java.name, error)

                if (error is ApiException && error.errorCode == 400) {
                    showError(error)
                } else {
                    val errorStatus =
                        ErrorHandler(requireContext()).handleError(requireActivity() as BaseActivity, error, true)

                    if (error is ApiException) {
                        if (errorStatus == null) {
                            showError(null)
                        }
                    } else {
                        showError(null)
                    }
                }
            }
            Step.LOADING -> {
                showProgressDialog(childFragmentManager, getString(R.string.uq_validating_data))
            }
            Step.DONE -> {
                dismissProgressDialog(childFragmentManager)
            }
        }
    }

    private fun showProgressDialog(fragmentManager: FragmentManager, message: String) {
        val transaction = fragmentManager.beginTransaction()
        // Any earlier "dialog" fragment is removed in the same transaction, so at most one
        // progress dialog is attached under that tag.
        fragmentManager.findFragmentByTag("dialog")?.let { transaction.remove(it) }
        transaction.addToBackStack(null)
        val dialog = CustomProgressDialog()
        dialog.arguments = Bundle().apply { putString("title", message) }
        dialog.isCancelable = false
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light)
        transaction.add(dialog, "dialog")
        // The static instance lets dismissProgressDialog reach the dialog without a fragment
        // lookup.
        CustomProgressDialog.instance = dialog
        // Allowing state loss keeps this from throwing when the status arrives after the activity
        // state was saved.
        transaction.commitAllowingStateLoss()
    }

    private fun dismissProgressDialog(fragmentManager: FragmentManager) {
        CustomProgressDialog.instance?.dismiss()
        CustomProgressDialog.instance = null
        val transaction = fragmentManager.beginTransaction()
        // Removes any fragment still registered under the tag after the direct dismiss.
        fragmentManager.findFragmentByTag("dialog")?.let { transaction.remove(it).commit() }
    }

    private fun handleOcrOutput(output: OcrOutput) {
        // Review is shown only when the OCR asks for it and the document allows review; otherwise
        // the data goes back at once.
        if (output.requireManualReview &&
            args.scan.document.isReviewEnabled
        ) {
            requireActivity()
                .findNavController(R.id.container)
                .navigate(ActionOutputToEditDetails(output, args.scan.document))
        } else {
            // On equal keys, back entries replace front ones: front {name=A}, back {name=B} gives
            // name=B; an empty back leaves just front.
            val ocrData = if (output.back.isNotEmpty()) (output.front + output.back) else output.front
            // The face image entry is dropped before the data is put into the result intent.
            val map = ocrData - "faceImage"

            val intent = Intent()
            intent.putExtra("data", map as Serializable)
            requireActivity().setResult(Activity.RESULT_OK, intent)
            requireActivity().finish()
        }
    }

    private fun showError(error: Throwable?) {
        // The error (possibly null) is carried to the upload screen when uploads are enabled,
        // otherwise to the camera screen.
        val direction = if (args.scan.document.isUploadEnabled) {
            ActionOutputFragmentToUploadFragment(args.scan.document, error)
        } else ActionOutputFragmentToCameraFragment(args.scan.document, error)
        requireActivity().findNavController(R.id.container).navigate(direction)
    }

}
