/*
 * Feeds an autocomplete dropdown with the cities whose names contain the typed text. The full list
 * given to the constructor is kept in listAllKey and never changed. The filter builds matches from
 * it, and publishResults copies them into listKeys, which getCount, getItem and getView read
 * instead of the ArrayAdapter's own storage. Until the first filter result is published, listKeys
 * is empty and getCount returns 0.
 */
package com.caltatec.orderspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.TextView

import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.model.City

import java.util.Locale

class TinhThanhSearchAdapter(
    context: Context?,
    resource: Int,
    objects: ArrayList<City>?
) :
    ArrayAdapter<City?>(context!!, resource, objects!! as List<City?>) {

    var listAllKey: ArrayList<City>? = null
    var listKeys: ArrayList<City>? = ArrayList()
    var vi: LayoutInflater? = null

    init {
        listAllKey = objects
        listKeys = ArrayList()
        vi = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getCount(): Int {
        return listKeys!!.size
    }

    override fun getItem(position: Int): City? {
        return listKeys?.get(position)
    }

    /**
     * Reuses the recycled row when one is passed in and otherwise inflates row_tinh_thanh. Only
     * the city name is filled in.
     */
    override fun getView(position: Int, conertView: View?, parent: ViewGroup): View {
        var converView = conertView
        val pens = getItem(position)

        if (converView == null && vi != null) {
            converView = vi!!.inflate(R.layout.row_tinh_thanh, parent, false)
        }

        if (converView != null) {
            val title = converView?.findViewById<TextView>(R.id.tvCityName)
            if (title != null) title?.text = listKeys?.get(position)?.name
        }

        return converView!!
    }

    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
            val filterResults = FilterResults()
            // This runs on the filter's worker thread. It only reads listAllKey and builds a new
            // list, leaving listKeys to publishResults on the UI thread.
            val matches = autocomplete(constraint.toString())
            filterResults.values = matches
            filterResults.count = matches.size
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            listKeys?.clear()
            listKeys?.addAll(results?.values as List<City>)
            // With zero matches, for example text that occurs in no city name, the adapter reports
            // an invalidation instead of a data change.
            if ((results != null) && results.count > 0) {
                notifyDataSetChanged()
            } else {
                notifyDataSetInvalidated()
            }
        }
    }

    /**
     * Both the city name and the text are lowercased, so "ha" and "Ha" match "Hanoi". Empty text
     * matches every named city. A null constraint becomes the literal text "null".
     */
    private fun autocomplete(text: String): List<City> {
        val mList = arrayListOf<City>()
        listAllKey?.forEach { item ->
            // A city without a name fails the non-null assertion
            if (item.name?.lowercase(Locale.getDefault())?.contains(text.lowercase(Locale.getDefault()))!!) {
                mList.add(item)
            }
        }
        return mList
    }
}
