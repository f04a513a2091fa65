/*
 * Shows a RecyclerView list with one row_address row per string in lsDatas and reports taps to the
 * listener by row position.
 */
package com.caltatec.orderspeed.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder

class AddressAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<String>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_address, parent, false)
        return CustomViewHolder(itemView)
    }

    /**
     * Only a click handler is attached here; it reports the position captured at this bind, which
     * the listener can use as an index into lsDatas.
     */
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    /**
     * The row count follows lsDatas, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
