/*
 * Checks for the camera permission before scanning. If it is already granted, navigates straight
 * to the camera with the Document taken from the activity intent. Otherwise it requests the
 * permission: a grant leads to the same navigation, a denial shows a toast and finishes the
 * activity with RESULT_CANCELED.
 */
package io.talbevo.sdk.scanner.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import io.talbevo.sdk.R
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.utils.ToastHelper

internal class PermissionsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        when {
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                // The cast throws if the intent has no Document under KEY_DOCUMENT.
                requireActivity().findNavController(R.id.container)
                    .navigate(ActionPermissionsToCamera(requireActivity().intent?.extras?.getParcelable<Document>(KEY_DOCUMENT) as Document, null))
            }
            else -> {
                // Registration happens in onCreate, which the Activity Result API requires before
                // the fragment is started.
                registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
                    onPermissionResult(isGranted)
                }.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun onPermissionResult(isGranted: Boolean) {
        when (isGranted) {
            true -> {
                requireActivity().findNavController(R.id.container)
                    .navigate(ActionPermissionsToCamera(requireActivity().intent?.extras?.getParcelable<Document>(KEY_DOCUMENT) as Document, null))
            }
            false -> {
                ToastHelper.show(requireContext(), R.string.uq_error_permission_denied)
                requireActivity().setResult(Activity.RESULT_CANCELED)
                requireActivity().finish()
            }
        }
    }

    companion object {
        /**
         * Intent extra key under which the Document is read from the hosting activity.
         */
        private const val KEY_DOCUMENT = "key_document"
    }
}
