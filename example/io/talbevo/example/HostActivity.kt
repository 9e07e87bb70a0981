/*
 * Sets up the SDK with a tracer that prints each trace, builds an enrollment or recovery request
 * intent from its own extras, starts it, and prints what comes back.
 */
package io.talbevo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.talbevo.sdk.core.DocumentBuilder
import io.talbevo.sdk.core.TalbevoBuilder
import io.talbevo.sdk.core.TalbevoSDK
import io.talbevo.sdk.core.analytics.Trace
import io.talbevo.sdk.core.analytics.Tracer
import io.talbevo.sdk.core.domain.model.DocumentType

/**
 * An app that uses the SDK: extra "flow" picks "enrollment" (a UAE ID card uploaded as a PDF) or
 * "recovery" (a face check against the enrollment named by extra "enrollment").
 */
class HostActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TalbevoSDK.init(this, object : Tracer {
            override fun trace(trace: Trace) = println("trace: $trace")
        })
        // Any other flow value, including a missing one, builds the enrollment request; recovery
        // without an enrollment extra uses "unknown".
        val request = if (intent.getStringExtra("flow") == "recovery") {
            TalbevoBuilder.AccountRecovery().setToken("host-token")
                .setEnrollmentIdentifier(intent.getStringExtra("enrollment") ?: "unknown").build(this)
        } else {
            val document = DocumentBuilder(this).setDocumentType(DocumentType.UAE_ID).enableUpload().build()
            TalbevoBuilder.Enrollment().add(document).setToken("host-token").build(this)
        }
        // Request code 1; onActivityResult prints every result without checking the code.
        startActivityForResult(request, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Code -1 is RESULT_OK and 0 is RESULT_CANCELED; a null data intent prints its extras as
        // null.
        println("result: code $resultCode, extras " + data?.extras?.keySet()?.associateWith { data.extras?.get(it) })
    }
}
