/*
 * Loads the country table from a JSON asset whose path comes from a string resource. It adds two
 * alias keys copied from the "DEU" entry and posts the resulting map to the view model. Any
 * failure is only logged, and nothing is posted.
 */
package io.talbevo.sdk.scanner.view

import android.content.Context
import io.talbevo.sdk.R
import io.talbevo.sdk.core.utils.JsonUtils
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.picker.Country
import kotlinx.coroutines.CoroutineScope

internal suspend fun fetchCountryList(coroutineScope: CoroutineScope, context: Context, viewModel: ScannerViewModel) {
    try {
        val inputStream = context.assets.open(context.resources.getString(R.string.uq_countries_file_path))
        val validator = JsonUtils.getObjectMapper().readValue(
            inputStream,
            CountryMapTypeReference()
        )
        validator.toMutableMap().let {
            // MRZ codes "D" and "D<<" are aliases of Germany
            it["DEU"]?.let { deu -> it["D"] = Country("D", deu.name, deu.readEnabled, deu.passportType) }
            it["DEU"]?.let { deu -> it["D<<"] = Country("D<<", deu.name, deu.readEnabled, deu.passportType) }
            viewModel.countries.postValue(it)
        }
    } catch (e: Exception) {
        // The scope is used only to supply the log tag.
        TalbevoLogger.logThrowable(coroutineScope::class.java.name, e)
    }
}
