/*
 * Reads a country table from a JSON asset whose path comes from a string resource, parses it into
 * a map keyed by code, adds extra German keys and posts the map to the view model's countries
 * LiveData. run does all of this directly on the caller's thread, and the scope is used only to
 * name the logger source.
 */
package io.talbevo.sdk.core

import android.content.Context
import com.fasterxml.jackson.core.type.TypeReference
import io.talbevo.sdk.R
import io.talbevo.sdk.core.utils.JsonUtils
import io.talbevo.sdk.core.utils.TalbevoLogger
import io.talbevo.sdk.core.view.custom.picker.Country
import kotlinx.coroutines.CoroutineScope

class FetchCountryListCoroutine(private val scope: CoroutineScope, private val context: Context, private val viewModel: EnrollmentViewModel) {

    fun run() {
        try {
            val inputStream = context.assets.open(context.resources.getString(R.string.uq_countries_file_path))
            // toMutableMap gives a writable map so the extra German keys can be inserted.
            val data = JsonUtils.objectMapper.readValue(inputStream, CountryMapTypeReference()).toMutableMap()
            // The German entry is also made available under the codes "D" and "D<<"
            val germanCountry = data["DEU"]
            // If the asset has no DEU key, the map is posted without the extra entries.
            if (germanCountry != null) {
                data["D"] = Country("D", germanCountry.name, germanCountry.readEnabled, germanCountry.passportType)
                data["D<<"] = Country("D<<", germanCountry.name, germanCountry.readEnabled, germanCountry.passportType)
            }
            viewModel.countries.postValue(data)
        }
        catch (ex:Exception) {
            // Any failure while opening, parsing or posting is logged and nothing is posted.
            TalbevoLogger.logThrowable(scope.javaClass.name, ex)
        }
    }

    /**
     * Subclassing TypeReference keeps the generic Map<String, Country> type at runtime, so Jackson
     * builds Country values instead of plain maps.
     */
    class CountryMapTypeReference : TypeReference<Map<String, Country>>()
}
