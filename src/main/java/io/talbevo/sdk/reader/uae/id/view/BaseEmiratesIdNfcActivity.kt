/*
 * Base screen for reading the UAE ID card over NFC. onCreate inflates the layout, binds its views
 * by hand into a ReadUaeIdBinding and reads the Document passed in the intent. Each onResume then
 * takes one of three paths. It finishes when the device has no NFC adapter, shows a non-cancelable
 * dialog when NFC is off, or enables foreground dispatch for IsoDep tags. onPause switches that
 * dispatch off again, so dispatch is active only while the screen is in front.
 */
package io.talbevo.sdk.reader.uae.id.view

import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import io.talbevo.sdk.R
import io.talbevo.sdk.core.domain.model.Document
import io.talbevo.sdk.core.view.help.BaseHelpActivity
import io.talbevo.sdk.databinding.HelpInfoTextBinding
import io.talbevo.sdk.databinding.ReadUaeIdBinding
import io.talbevo.sdk.databinding.ToolbarBinding
import pl.droidsonroids.gif.GifImageView

open class BaseEmiratesIdNfcActivity : BaseHelpActivity() {

    /**
     * Must be registered in onCreate, because activity result launchers cannot be registered once
     * the activity has started.
     */
    private lateinit var nfcSettingsLauncher: ActivityResultLauncher<Intent>
    /**
     * Null until the first resume that finds NFC disabled.
     */
    protected var dialog: Dialog? = null

    /**
     * Set from the key_document extra in onCreate; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var document: Document

    /**
     * Assigned in onCreate before setContentView, so subclasses can use it only after
     * super.onCreate has returned.
     */
    lateinit var binding: ReadUaeIdBinding

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The result is ignored because onResume runs again on return from settings and re-checks
        // whether NFC is enabled.
        nfcSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // nothing to do
        }

        // Inflated without a parent; setContentView attaches it below.
        val view = layoutInflater.inflate(R.layout.uq_read_uae_id_activity_reader_uae_id, null, false)

        // Reports the id of the first view missing from the inflated layout
        fun missingView(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each required view is looked up by id, and the first one absent aborts onCreate with its
        // resource name in the message; e.g. a layout without bar3 throws naming bar3.
        val bar1 = view.findViewById<ImageView>(R.id.bar1) ?: missingView(R.id.bar1)
        val bar2 = view.findViewById<ImageView>(R.id.bar2) ?: missingView(R.id.bar2)
        val bar3 = view.findViewById<ImageView>(R.id.bar3) ?: missingView(R.id.bar3)
        val bar4 = view.findViewById<ImageView>(R.id.bar4) ?: missingView(R.id.bar4)
        val bar5 = view.findViewById<ImageView>(R.id.bar5) ?: missingView(R.id.bar5)
        val barLayout = view.findViewById<LinearLayout>(R.id.barLayout) ?: missingView(R.id.barLayout)
        val doneImageView = view.findViewById<GifImageView>(R.id.doneImageView) ?: missingView(R.id.doneImageView)
        val errorView = view.findViewById<FrameLayout>(R.id.errorView) ?: missingView(R.id.errorView)
        val helpLayout = view.findViewById<View>(R.id.helpLayout) ?: missingView(R.id.helpLayout)
        // The help and toolbar includes are bound as nested bindings from their root views.
        val helpInfoText = HelpInfoTextBinding.bind(helpLayout)
        val nfcIcon = view.findViewById<ImageView>(R.id.nfc_icon) ?: missingView(R.id.nfc_icon)
        val progressView = view.findViewById<FrameLayout>(R.id.progressView) ?: missingView(R.id.progressView)
        val rootHelp = view.findViewById<LinearLayout>(R.id.rootHelp) ?: missingView(R.id.rootHelp)
        val successView = view.findViewById<FrameLayout>(R.id.successView) ?: missingView(R.id.successView)
        val toolbarView = view.findViewById<View>(R.id.toolbar) ?: missingView(R.id.toolbar)
        val toolbar = ToolbarBinding.bind(toolbarView)
        val tvReadingData = view.findViewById<TextView>(R.id.tvReadingData) ?: missingView(R.id.tvReadingData)

        // The layout root must be a FrameLayout, otherwise this cast throws.
        val root = view as FrameLayout
        // Arguments must follow the binding constructor's order. The five bars are all ImageViews,
        // so swapping two of them would compile and still bind the wrong view.
        binding = ReadUaeIdBinding(
            root, bar1, bar2, bar3, bar4, bar5, barLayout, doneImageView, errorView,
            helpInfoText, nfcIcon, progressView, rootHelp, successView, toolbar, tvReadingData
        )
        setContentView(binding.root)
        // "key_document" is required. A missing extra makes this cast throw.
        document = intent?.extras?.getParcelable<Document>("key_document") as Document

        // The toolbar is looked up again from the activity instead of through binding.toolbar, and
        // both !! throw if the toolbar or its back button is missing.
        findViewById<View>(R.id.toolbar)!!.findViewById<ImageButton>(R.id.btnBack)!!
            .setOnClickListener { onBackPressed() }
    }

    override fun onDestroy() {
        super.onDestroy()

        // A dialog still showing when the activity is destroyed is dismissed here so its window is
        // not leaked.
        dialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    override fun onPause() {
        super.onPause()
        // Foreground dispatch is enabled in onResume and must be disabled here, as Android
        // requires for a paused activity.
        NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
    }

    override fun onResume() {
        super.onResume()

        // Read from the application context; the checks below ask for the adapter again rather
        // than reuse this one.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(applicationContext)

        // A device with no NFC adapter finishes with RESULT_FIRST_USER, the same result as choosing
        // skip.
        if (nfcAdapter == null) {
            setResult(RESULT_FIRST_USER)
            finish()
            return
        }

        // Asks for the adapter again. A false isEnabled and a null adapter both lead to the
        // dialog, since only true skips it.
        if (NfcAdapter.getDefaultAdapter(applicationContext)?.isEnabled != true) {

            // Skipping is offered only when reading is not forced, even if supported. Otherwise the
            // negative button quits with RESULT_CANCELED.
            val isSkippable = !(document.readingConfiguration?.forceReading == true
                    ||
                    document.readingConfiguration?.forceReadingIfSupported == true)

            // The dialog is non-cancelable, so the user must either open NFC settings or
            // skip/quit. It is kept in a field so onDestroy can dismiss it, and so a resume
            // replaces the one still showing.
            dialog?.dismiss()
            // A document with no readingConfiguration makes both force checks false, so
            // isSkippable is true and the negative button offers skip.
            dialog = AlertDialog.Builder(this)
                .setMessage(R.string.uq_read_uae_id_error_nfc_disabled)
                .setPositiveButton(
                    getString(android.R.string.ok)
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Opens the system NFC settings screen through the launcher registered in
                    // onCreate.
                    nfcSettingsLauncher.launch(Intent("android.settings.NFC_SETTINGS"))
                }
                .setNegativeButton(
                    if (isSkippable) R.string.uq_read_uae_id_skip else R.string.uq_quit
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    if (isSkippable) {
                        setResult(RESULT_FIRST_USER)
                    } else {
                        setResult(RESULT_CANCELED)
                    }
                    finish()
                }
                .setCancelable(false)
                .create()
            dialog?.show()

        } else {
            val adapter = NfcAdapter.getDefaultAdapter(this)
            // The intent below targets this::class.java, the runtime class, so a subclass receives
            // tags in its own instance.
            adapter?.let {
                // SINGLE_TOP delivers tag intents to this running instance instead of stacking a
                // new copy of the activity.
                val intent = Intent(applicationContext, this::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                }

                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent per target and
                // refreshes it. From Android 12 it must be mutable so the system can add the tag
                // details to the intent. The null filter array and the single IsoDep tech list
                // limit dispatch to tags that offer IsoDep.
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
                ).also { pendingIntent ->
                    adapter.enableForegroundDispatch(
                        this, pendingIntent, null, arrayOf(arrayOf(IsoDep::class.java.name))
                    )
                }
            }
        }
    }
}
