/*
 * Shows a RecyclerView list of row_category rows, one per string in lsNames, and reports row taps
 * to the listener by position.
 */
package com.caltatec.orderspeed.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder

class CategoryAdapter(
    val mActivity: AppCompatActivity,
    val lsNames: Array<String>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_category, parent, false)
        return CustomViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The row's tvName shows the name at the same index, so the position the listener receives
        // is also an index into lsNames.
        holder.itemView.findViewById<TextView>(R.id.tvName).text = lsNames[position]
        // The click handler keeps the position from this bind call.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    /**
     * There is one row per array element, so an empty array gives an empty list.
     */
    override fun getItemCount(): Int {
        return lsNames.size
    }
}
