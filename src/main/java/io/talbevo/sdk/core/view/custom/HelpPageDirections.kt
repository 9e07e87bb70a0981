/*
 * Navigation action whose actionId names the dialog-to-help action and whose arguments carry the
 * document under "document", in a new Bundle on every read.
 */
package io.talbevo.sdk.core.view.custom

import android.os.Bundle
import androidx.navigation.NavDirections
import io.talbevo.sdk.R
import io.talbevo.sdk.core.domain.model.Document

/**
 * From the progress dialog to the scanner's help page, which shows the given document.
 */
class HelpPageDirections(private val document: Document) : NavDirections {

    override val actionId: Int
        get() = R.id.action_dialog_to_help

    override val arguments: Bundle
        get() = Bundle().apply { putParcelable("document", document) }
}
