/*
 * Shows a dialog that lets the user search a given country list and pick one entry. Typing runs
 * the adapter's Filter, which builds the subset of matching names and swaps it into the adapter.
 * Tapping a row reports that Country to the listener, clears the listener and dismisses the
 * dialog.
 */
package io.talbevo.sdk.core.view.custom.picker

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.talbevo.sdk.R
import io.talbevo.sdk.databinding.CountryItemBinding
import io.talbevo.sdk.databinding.CountryPickerDialogBinding
import java.util.Locale

/**
 * @hide
 */
internal class CountryPickerDialog(context: Context, countryList: ArrayList<Country>) :
    Dialog(context) {

    /**
     * Read only at click time, so it can be assigned after construction; it is nulled after the
     * first selection so that a second tap reports nothing.
     */
    var listener: OnCountrySelectedListener? = null
    /**
     * Property initializers run before the init block below, so the binding exists when init uses
     * it.
     */
    private var binding: CountryPickerDialogBinding? = CountryPickerDialogBinding.inflate(layoutInflater)
    private var adapter: CountryAdapter? = null

    init {
        setContentView(binding!!.root)
        setTitle("")

        // Each keystroke passes the whole field text as the constraint; an empty field restores
        // the full list.
        binding!!.etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                adapter?.filter?.filter(s)
            }
        })

        // The watcher is registered before this assignment, and its safe call on adapter covers
        // that window.
        adapter = CountryAdapter(context, countryList)
        binding!!.rvCountries.setHasFixedSize(true)
        binding!!.rvCountries.layoutManager = LinearLayoutManager(context)
        binding!!.rvCountries.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        binding!!.rvCountries.adapter = adapter

        adapter?.setOnItemClickListener { country: Country ->
            listener?.onCountrySelected(country)
            listener = null
            dismiss()
        }
    }

    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener(listener)
        binding = null
    }

    /**
     * filterList starts as the same ArrayList as allCountries and is only ever replaced whole by
     * CountryFilter; nothing here modifies allCountries.
     */
    internal class CountryAdapter(val context: Context, private val allCountries: ArrayList<Country>) :
        RecyclerView.Adapter<CountryAdapter.CountryViewHolder>(), Filterable {

        private var filterList: ArrayList<Country> = allCountries
        private var onItemClick: ((Country) -> Unit)? = null
        private val countryFilter = CountryFilter(this)

        fun setOnItemClickListener(listener: (Country) -> Unit) {
            onItemClick = listener
        }

        override fun getFilter(): Filter {
            // One filter for the adapter, so a new query cancels the one still pending.
            return countryFilter
        }

        override fun getItemCount() = filterList.size

        override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
            val item = filterList[position]
            // Only the name is shown; code, readEnabled and passportType travel with the Country
            // to the click listener.
            holder.label.text = item.name
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            val rootView = LayoutInflater.from(context).inflate(R.layout.uq_core_item_picker, null, false)
                ?: throw NullPointerException("rootView")
            // The item layout's root is the label itself
            val label = rootView as TextView
            return CountryViewHolder(CountryItemBinding(label, label))
        }

        inner class CountryViewHolder(val view: CountryItemBinding) : RecyclerView.ViewHolder(view.root) {
            val label: TextView = view.label

            init {
                label.setOnClickListener {
                    // The position indexes filterList at tap time, so after filtering the row
                    // reports the country it shows, not the one at the same index in allCountries.
                    onItemClick?.invoke(filterList[absoluteAdapterPosition])
                }
            }
        }

        class CountryFilter(private val adapter: CountryAdapter) : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val input = constraint.toString()
                val filteredList = if (input.isEmpty()) {
                    adapter.allCountries
                } else {
                    val temp = ArrayList<Country>()
                    adapter.allCountries.forEach {
                        // Lowercasing with Locale.ROOT keeps matching independent of the device
                        // language; a match is a substring anywhere in the name, so "AN" matches
                        // both "France" and "Germany".
                        if (it.name.lowercase(Locale.ROOT).contains(input.lowercase(Locale.ROOT)))
                            temp.add(it)
                    }
                    temp
                }
                // Runs on a worker thread: the adapter's list is replaced only in publishResults.
                val results = FilterResults()
                results.values = filteredList
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The cast holds because performFiltering always stores an ArrayList<Country>,
                // either allCountries itself or a new list; a full refresh follows because
                // positions in the new list do not relate to the old ones.
                adapter.filterList = results!!.values as ArrayList<Country>
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The dialog calls this once per assigned listener, because it clears the listener right after
     * the call.
     */
    interface OnCountrySelectedListener {
        /**
         * Called when user selects a country from the list.
         *
         * @param country Selected country
         */
        fun onCountrySelected(country: Country)
    }
}
