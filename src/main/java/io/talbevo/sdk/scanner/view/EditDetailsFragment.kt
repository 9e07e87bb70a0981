/*
 * Shows the fields read by OCR from a scanned document so the user can correct them, then sends
 * the edited values on. OCR front and back maps arrive as navigation arguments and are merged.
 * Each known key becomes an editable row whose EditText tag holds the key. Dates, sex, nationality
 * and issuer are filled through pickers rather than typing. On confirm, each row is checked and
 * sorted back into front or back maps, and the result is posted through ScannerViewModel. Three
 * LiveData observers then drive the progress dialog, error handling, the country header and the
 * final activity result.
 */
package io.talbevo.sdk.scanner.view

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.navigation.Navigation
import androidx.navigation.fragment.navArgs

import io.talbevo.sdk.R
import io.talbevo.sdk.core.BaseActivity
import io.talbevo.sdk.core.di.PreferencesModule
import io.talbevo.sdk.core.network.ErrorHandler
import io.talbevo.sdk.core.utils.Status
import io.talbevo.sdk.core.utils.Step
import io.talbevo.sdk.core.utils.ToastHelper
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.CustomProgressDialog
import io.talbevo.sdk.core.view.custom.picker.Country
import io.talbevo.sdk.core.view.custom.picker.CountryPickerDialog
import io.talbevo.sdk.databinding.UqScanFragmentEditDetailsBinding
import io.talbevo.sdk.databinding.UqScanItemEditRowBinding
import io.talbevo.sdk.scanner.di.ScannerComponentHolder
import io.talbevo.sdk.scanner.di.ScannerComponentImpl
import io.talbevo.sdk.scanner.domain.model.OcrOutput

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

/**
 * Navigation arguments supply the scanned document (type, upload flag) and the OcrOutput, and
 * every route away from this screen goes through returnToCapture or returnResult.
 */
class EditDetailsFragment : Fragment() {

    val navArgs: EditDetailsFragmentArgs by navArgs()

    /**
     * Set in onCreateView and cleared in onDestroyView, so the many binding!! uses are only valid
     * while the view exists.
     */
    var binding: UqScanFragmentEditDetailsBinding? = null
    lateinit var viewModel: ScannerViewModel
    /**
     * Maps an OCR key to its display label; it also acts as the whitelist of keys that get a row.
     */
    lateinit var keys: Map<String, String>
    /**
     * Starts as front plus back and is then cut down to the whitelisted keys; updateUserCountry
     * reads the nationality from it, not from the edited field.
     */
    lateinit var dataMap: Map<String, Any?>
    lateinit var viewModelFactory: ViewModelProvider.Factory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        // The scanner component is kept in a static holder, created on first use here, so later
        // fragments reuse the same instance and factory.
        if (ScannerComponentHolder.component == null) {
            ScannerComponentHolder.component = ScannerComponentImpl(PreferencesModule(), context)
        }
        ScannerComponentHolder.component?.let { viewModelFactory = (it as ScannerComponentImpl).buildViewModelFactory() }
        // Scoped to this fragment, so the ViewModel and its coroutines live only as long as this
        // screen.
        viewModel = ViewModelProvider(this, viewModelFactory)[ScannerViewModel::class.java]

        // Labels are taken by position, so the string array must list its eight entries in this
        // exact order: secondaryId, primaryId, dateOfBirth, dateOfExpiry, documentNumber,
        // nationality, issuer, sex.
        val keyNames = resources.getStringArray(R.array.uq_scan_document_parameters_array)
        keys = mapOf(
            Pair("secondaryId", keyNames[0]),
            Pair("primaryId", keyNames[1]),
            Pair("dateOfBirth", keyNames[2]),
            Pair("dateOfExpiry", keyNames[3]),
            Pair("documentNumber", keyNames[4]),
            Pair("nationality", keyNames[5]),
            Pair("issuer", keyNames[6]),
            Pair("sex", keyNames[7]))

        // Bound to this fragment's lifecycle, so system back goes to the capture screen only while
        // this fragment is at least started.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                returnToCapture()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with no parent, so the container's layout params are not applied to the root.
        val view = layoutInflater.inflate(R.layout.uq_scan_fragment_edit_details, null, false)
        binding = UqScanFragmentEditDetailsBinding.bind(view)
        return binding!!.root
    }


    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered on viewLifecycleOwner before dataMap is set; LiveData delivers
        // only once the view lifecycle is started, which is after this method finishes, so
        // updateUserCountry sees the final dataMap.
        observeViewModel()

        val context = requireContext()
        // The country list loads off the main thread; until it arrives, country fields open no
        // picker and country codes are not checked in validateFields.
        viewModel.viewModelScope.launch(Dispatchers.IO) { fetchCountryList(this, context, viewModel) }

        // Kotlin map plus keeps insertion order with front entries first, and a back value
        // replaces a front value for the same key.
        dataMap = navArgs.ocrOutput.front + navArgs.ocrOutput.back

        // The face image must be a Base64 string under "faceImage"; it is shown but never becomes
        // a row, because the filter below drops it.
        val faceImage = dataMap["faceImage"] as String
        val imageByteArray = Base64.decode(faceImage, Base64.DEFAULT)
        val imageBitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
        binding!!.image.setImageBitmap(imageBitmap)

        dataMap = dataMap.filter { keys.containsKey(it.key) }
        // Rows follow OCR map order, not the order of keys; the tag on each value field is how
        // later loops know which field a row holds.
        for (kv in dataMap) {
            val editDetailsField = layoutInflater.inflate(R.layout.uq_scan_item_edit_row, null, false)
            val rowBinding = UqScanItemEditRowBinding.bind(editDetailsField)
            rowBinding.label.text = keys[kv.key]
            rowBinding.value.setText(kv.value.toString())
            rowBinding.value.tag = kv.key
            binding!!.container.addView(editDetailsField)

            when (kv.key) {
                "dateOfBirth", "dateOfExpiry" -> {
                    // Picker-only fields take no keyboard input; their value is written only by
                    // the date, gender or country dialogs.
                    rowBinding.value.disableTextInput()
                    rowBinding.value.setOnClickListener { onDateFieldClick(rowBinding, it) }
                }
                "sex" -> {
                    rowBinding.value.disableTextInput()
                    rowBinding.value.setOnClickListener { onGenderFieldClick(rowBinding, it) }
                }
                "nationality", "issuer" -> {
                    rowBinding.value.disableTextInput()
                    rowBinding.value.setOnClickListener { onCountryFieldClick(rowBinding, it) }
                }
            }
        }

        // Uses the values as first parsed, so edits to primaryId or secondaryId do not refresh
        // this header; a missing key prints as "null".
        val fullName = String.format(
            getString(R.string.uq_concat_with_space),
            dataMap["primaryId"].toString(),
            dataMap["secondaryId"].toString(),
        )
        binding!!.username.text = fullName

        binding!!.btnConfirm.setOnClickListener { onConfirmClick(it) }
        binding!!.btnBack.setOnClickListener { onBackClick(it) }
    }

    /**
     * Marks every invalid row with an inline error and never stops early, unlike onConfirmClick
     * which halts at the first bad row. Each branch ends in continue, so only date rows reach the
     * pattern check at the bottom. Rows with other tags, such as sex, are only checked for
     * emptiness.
     */
    fun validateFields() {
        for (item in binding!!.container.children) {
            val value = item.findViewById<EditText>(R.id.value)
            if (value.text.isEmpty()) {
                value.error = getString(R.string.uq_scan_error_empty_value)
                continue
            } else if (value.tag == "nationality" || value.tag == "issuer") {
                // A code is valid only if it is a key in the loaded country map; if the map is not
                // loaded yet, every code is flagged.
                val country = viewModel.countries.value?.get(value.text.toString())
                if (country == null) {
                    val errorText = String.format(
                        getString(R.string.uq_scan_error_wrong_country_code),
                        keys[value.tag.toString()].toString()
                    )
                    value.error = errorText
                }
                continue
            } else if (value.tag == "documentNumber") {
                // Regex.matches needs the whole text to match, so "AB<123" passes and "ab123" or
                // "AB-123" fails.
                val ex = Regex("[<A-Z0-9]+")
                if (!ex.matches(value.text.toString())) {
                    value.error = getString(R.string.uq_scan_error_invalid_document_number)
                }
                continue
            } else if (value.tag != "dateOfBirth" && value.tag != "dateOfExpiry") {
                continue
            }
            // Six digits in yyMMdd shape where the third and fifth digits are 0 to 3; for example
            // "850612" matches, while "8506" or "85X612" does not.
            val ex = Pattern.compile("^[0-9][0-9][0-3][0-9][0-3][0-9]$")
            if (!ex.matcher(value.text.toString()).matches()) {
                value.error = getString(R.string.uq_scan_error_invalid_date)
                continue
            }
        }
    }

    // Click handlers

    private fun onCountryFieldClick(itemBinding: UqScanItemEditRowBinding, view: View) {

        // When the country list has not loaded yet, the tap does nothing.
        viewModel.countries.value?.let { countries ->
            val filteredCountries = ArrayList(countries.values
                .filter { c -> c.code != "D" && c.code != "D<<" })

            val countryPickerDialog = CountryPickerDialog(requireContext(), filteredCountries)

            countryPickerDialog.listener =
                object : CountryPickerDialog.OnCountrySelectedListener {

                    override fun onCountrySelected(country: Country) {
                        // Only the code is written into the field, which is what validateFields
                        // and onConfirmClick look up in the country map.
                        itemBinding.value.setText(country.code)

                        // view is the clicked EditText, so its tag is the row's key; only
                        // nationality updates the header line, issuer does not.
                        if (view.tag == "nationality") {
                            binding!!.userCountry.text = String.format(
                                getString(R.string.uq_concat_with_comma),
                                country.name,
                                getString(navArgs.document.documentType!!.description)
                            )
                        }
                    }
                }

            countryPickerDialog.show()
        }
    }

    private fun onDateFieldClick(itemBinding: UqScanItemEditRowBinding, view: View) {
        showDatePicker(itemBinding.value)
    }

    private fun onGenderFieldClick(itemBinding: UqScanItemEditRowBinding, view: View) {
        val alertBuilder = AlertDialog.Builder(context)
        alertBuilder.setTitle(itemBinding.label.text)

        // The two arrays are paired by index: the label tapped at position n writes the value at
        // position n, so both must have the same length and order.
        val genderItems = resources.getStringArray(R.array.uq_gender_array)
        val genderValues = resources.getStringArray(R.array.uq_gender_value_array)

        alertBuilder.setItems(genderItems) { dialog, position ->
                onGenderSelected(itemBinding, genderValues, dialog, position)
            }

        val gender = alertBuilder.create()
        gender.show()
    }

    /**
     * Runs validateFields first so every bad row shows an inline error, then walks the rows again
     * and stops at the first failing one with a toast, sending nothing. Only rows are collected,
     * so keys outside the whitelist, such as faceImage, are not in the output maps.
     */
    private fun onConfirmClick(view: View) {
        validateFields()
        val front: MutableMap<String, String> = HashMap()
        val back: MutableMap<String, String> = HashMap()

        for (item in binding!!.container.children) {
            val value = item.findViewById<EditText>(R.id.value)

            if (value.text.isEmpty()) {
                ToastHelper.show(requireContext(), R.string.uq_scan_error_empty_value)
                return
            } else if (value.tag == "nationality" || value.tag == "issuer") {
                val country = viewModel.countries.value?.get(value.text.toString())
                if (country == null) {
                    val toastText = String.format(
                        getString(R.string.uq_scan_error_wrong_country_code),
                        keys[value.tag.toString()].toString()
                    )
                    val toast = Toast.makeText(
                        requireContext(),
                        toastText,
                        Toast.LENGTH_LONG
                    )
                    // Toast gravity is applied only below Android R, where text toasts still
                    // honour it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0)
                    }
                    toast.show()
                    return
                }
            } else if (value.tag == "documentNumber") {
                val ex = Regex("[<A-Z0-9]+")
                if (!ex.matches(value.text.toString())) {
                    ToastHelper.show(requireContext(), R.string.uq_scan_error_invalid_document_number)
                    return
                }
            } else if (value.tag == "dateOfBirth" || value.tag == "dateOfExpiry") {
                val ex = Pattern.compile("^[0-9][0-9][0-3][0-9][0-3][0-9]$")
                if (!ex.matcher(value.text.toString()).matches()) {
                    ToastHelper.show(requireContext(), R.string.uq_scan_error_invalid_date)
                    return
                }
            }

            // A key present on both sides goes to back only, matching how the merged map let back
            // override front.
            if (navArgs.ocrOutput.back.containsKey(value.tag.toString())) {
                back[value.tag.toString()] = value.text.toString()
            } else if (navArgs.ocrOutput.front.containsKey(value.tag.toString())) {
                front[value.tag.toString()] = value.text.toString()
            }
        }

        val ocrOutput = OcrOutput(true, front, back)
        val token = (requireActivity() as BaseActivity).token
        // LOADING is posted before the upload starts, so the observer opens the progress dialog.
        viewModel.result.postValue(Status(Step.LOADING, null))
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            postData(viewModel, token, navArgs.document.documentType.toString(), ocrOutput)
        }
    }

    private fun onBackClick(view: View) {
        returnToCapture()
    }

    // Helpers

    private fun handleResourceState(status: Status) {
        // Reacts to the result LiveData set by onConfirmClick and by the ViewModel after the
        // upload.
        when (status.step) {
            Step.LOADING -> {
                val title = getString(R.string.uq_validating_data)
                showProgressDialog(title)
            }
            Step.DONE -> {
                hideProgressDialog()
            }
            Step.ERROR -> {
                hideProgressDialog()
                TalbevoLogger.logThrowable(EditDetailsFragment::class.java.name, status.error!!)
                val errorStatus = ErrorHandler(requireContext()).handleError(requireActivity() as BaseActivity, status.error!!, true)
                // A null status means the error was not handled there, so the user returns to the
                // capture screen.
                if (errorStatus == null) {
                    returnToCapture()
                }
            }
        }
    }

    private fun showProgressDialog(message: String) {
        // Any earlier dialog tagged "dialog" is removed first, so at most one progress dialog is
        // attached under that tag.
        val transaction = childFragmentManager.beginTransaction()
        val previous = childFragmentManager.findFragmentByTag("dialog")
        if (previous != null) {
            transaction.remove(previous)
        }
        transaction.addToBackStack(null)
        val dialog = CustomProgressDialog()
        val arguments = Bundle()
        arguments.putString("title", message)
        dialog.arguments = arguments
        dialog.isCancelable = false
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light)
        transaction.add(dialog, "dialog")
        // The static instance lets hideProgressDialog dismiss the dialog even if it can no longer
        // be found by tag.
        CustomProgressDialog.instance = dialog
        // Allowing state loss lets this run when a result arrives after the activity has saved its
        // state.
        transaction.commitAllowingStateLoss()
    }

    private fun hideProgressDialog() {
        CustomProgressDialog.instance?.dismiss()
        CustomProgressDialog.instance = null
        val transaction = childFragmentManager.beginTransaction()
        val previous = childFragmentManager.findFragmentByTag("dialog")
        if (previous != null) {
            transaction.remove(previous).commit()
        }
    }

    fun returnToCapture() {
        (requireActivity() as ScannerActivity).hideSystemBars()
        val navController = Navigation.findNavController(requireActivity(), R.id.container)
        // Goes to upload or camera depending on the document's upload flag; the second argument
        // passed is null in both branches.
        val action = if (navArgs.document.isUploadEnabled) {
            ActionEditDetailsFragmentToUploadFragment(navArgs.document, null)
        } else {
            ActionEditDetailsFragmentToCameraFragment(navArgs.document, null)
        }
        navController.navigate(action)
    }

    /**
     * Fires each time the country list changes; an unknown nationality code leaves the country
     * name empty. Running validateFields here re-checks the rows now that country codes can be
     * looked up.
     */
    private fun updateUserCountry(countries: Map<String, Country>) {
        val code = dataMap["nationality"].toString()
        val country = countries[code]
        binding!!.userCountry.text = String.format(
            getString(R.string.uq_concat_with_comma),
            country?.name ?: "",
            getString(navArgs.document.documentType!!.description)
        )
        validateFields()
    }

    /**
     * The extras map goes back to the caller under "data" with RESULT_OK, and the host activity is
     * then finished.
     */
    private fun returnResult(extras: Map<String, Any>) {
        val result = Intent()
        result.putExtra("data", extras as Serializable)
        requireActivity().setResult(Activity.RESULT_OK, result)
        requireActivity().finish()
    }

    fun showDatePicker(editText: EditText) {
        val calendar = Calendar.getInstance()

        // If the field is empty or not in yyMMdd form, parsing fails, the error is logged, and the
        // picker opens on today's date. A two-digit year is resolved by SimpleDateFormat relative
        // to the current date.
        try {
            calendar.time = SimpleDateFormat("yyMMdd", Locale.getDefault()).parse(editText.text.toString())!!
        } catch(ex: Exception) {
            TalbevoLogger.logThrowable(EditDetailsFragment::class.java.name, ex)
        }

        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val month = calendar.get(Calendar.MONTH)
        val year = calendar.get(Calendar.YEAR)

        val datePickerDialog = DatePickerDialog(requireContext(),
            R.style.uq_dialog_theme,
            { _, year, month, dayOfMonth -> onDatePicked(editText, year, month, dayOfMonth) },
            year, month, day)
        datePickerDialog.show()
    }

    // Observers

    fun observeViewModel() {
        // Each observer is tied to the view lifecycle, so no callback runs after onDestroyView
        // clears the binding.
        viewModel.countries.observe(viewLifecycleOwner) { updateUserCountry(it) }
        viewModel.extras.observe(viewLifecycleOwner) { returnResult(it) }
        viewModel.result.observe(viewLifecycleOwner) { handleResourceState(it) }
    }

    // Extensions

    fun EditText.disableTextInput() {
        // TYPE_NULL keeps the soft keyboard away, and with touch focus off the first tap fires the
        // click listener instead of focusing the field.
        inputType = InputType.TYPE_NULL
        setTextIsSelectable(false)
        isFocusableInTouchMode = false
        isClickable = true
    }

    companion object {

        /**
         * Dismisses the dialog after writing the stored value for the tapped position.
         */
        private fun onGenderSelected(itemBinding: UqScanItemEditRowBinding, genderValues: Array<String>, dialog: DialogInterface, position: Int) {
            itemBinding.value.setText(genderValues[position])
            dialog.dismiss()
        }

        /**
         * Turns the picker's zero-based month into yyMMdd; for example year 2031, month 0, day 5
         * gives "31", "01", "05", so the text is "310105", which the date pattern accepts.
         */
        private fun onDatePicked(editText: EditText, year: Int, month: Int, dayOfMonth: Int) {
            val day = if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"
            val monthOfYear = if (month + 1 < 10) "0${month + 1}" else "${month + 1}"
            val shortYear = if (year % 100 < 10) "0${year % 100}" else "${year % 100}"
            editText.setText("$shortYear$monthOfYear$day")
        }
    }
}
