/*
 * Backs an auto-complete dropdown of banks. The full list passed to the constructor is kept in
 * listAllKey, while the rows come from listKeys, which starts empty and is filled only by the
 * filter. performFiltering runs autocomplete over listAllKey with the typed text, and
 * publishResults copies the matches into listKeys and notifies the view. getCount, getItem and
 * getView all read listKeys rather than the ArrayAdapter's own list.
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
import com.caltatec.orderspeed.model.BankName
import java.util.Locale

class NganHangSearchAdapter(
    context: Context?,
    resource: Int,
    objects: ArrayList<BankName>?
) : ArrayAdapter<BankName>(context!!, resource, objects!!) {
    var listKeys: ArrayList<BankName>? = ArrayList()
    var vi: LayoutInflater? = null
    var listAllKey: ArrayList<BankName>? = null

    /**
     * Returns zero until a filter result has been published, because listKeys starts empty.
     */
    override fun getCount(): Int {
        return listKeys!!.size
    }

    override fun getItem(position: Int): BankName? {
        return listKeys?.get(position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        getItem(position)
        var mConvertView = convertView
        if (mConvertView == null) {
            // A row is inflated only when the list offers no recycled view, using the inflater
            // obtained in init.
            mConvertView = vi?.inflate(R.layout.row_tinh_thanh, parent, false)
        }
        if (mConvertView != null) {
            // Only NAMEVI is shown, taken from listKeys at this position.
            mConvertView.findViewById<TextView>(R.id.tvCityName)?.text = listKeys?.get(position)?.NAMEVI
        }
        return mConvertView!!
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                val lsAutoKey: List<BankName> = autocomplete(constraint.toString())
                filterResults.values = lsAutoKey
                filterResults.count = lsAutoKey.size
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // listKeys is cleared and refilled in place, so the list object itself is kept and
                // only its contents change.
                listKeys?.clear()
                listKeys?.addAll(results?.values as List<BankName>)
                // Any match redraws the dropdown. Zero matches invalidates the data instead, so an
                // empty search leaves no stale rows.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    private fun autocomplete(constraint: String): List<BankName> {
        val lsAutoKey: MutableList<BankName> = ArrayList()
        // With no full list, every query returns an empty result.
        if (listAllKey != null) {
            for (key in listAllKey!!) {
                // Keeps banks whose NAMEVI contains the constraint, both lowercased in the default
                // locale, e.g. "Vietcombank" matches "Comb".
                if (key.NAMEVI?.lowercase(Locale.getDefault())?.contains(constraint.lowercase(Locale.getDefault()))!!) lsAutoKey.add(key)
            }
        }
        return lsAutoKey
    }

    init {
        // listAllKey shares the constructor's list rather than copying it, so the search always
        // runs over that same list.
        this.listAllKey = objects
        this.listKeys = ArrayList()
        // The inflater is taken from the constructor's context once and reused for every row in
        // getView.
        this.vi = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
