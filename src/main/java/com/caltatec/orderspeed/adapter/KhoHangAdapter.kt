/*
 * Lists Delivery entries as rows that show each entry's name and a check mark when its check flag
 * is set. A tap on a row is forwarded to customAdapterListener with that row's position. A null
 * list yields zero rows.
 */
package com.caltatec.orderspeed.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.Delivery

class KhoHangAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<Delivery>?,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_tinh_thanh, parent, false)
        return CustomViewHolder((view))
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The name is written only when the entry at this position is non-null.
        if (lsDatas?.get(position) != null) {
            holder.itemView.findViewById<TextView>(R.id.tvCityName).text = lsDatas?.get(position)?.name
        }

        // check!! throws if the entry or its flag is null. Both branches set the mark because a
        // recycled holder would otherwise keep the visibility from the row it showed before.
        if (lsDatas?.get(position)?.check!!) {
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.VISIBLE
        } else
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.GONE

        // The listener is replaced on each bind, so it reports the position this holder was last
        // bound to.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                customAdapterListener.clickItem(position)
            }
        })

    }

    override fun getItemCount(): Int {
        return lsDatas?.size ?: 0
    }
}
