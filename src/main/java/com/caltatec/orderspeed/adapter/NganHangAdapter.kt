/*
 * Lists BankName entries in a RecyclerView using the city row layout. Each row shows the bank's
 * NAMEVI, with a check mark visible only when its check flag is true, and row taps are forwarded
 * to customAdapterListener by position. A null list shows no rows.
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
import com.caltatec.orderspeed.model.BankName

class NganHangAdapter(
    val mActivity: AppCompatActivity, val lsDatas: List<BankName>?,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_tinh_thanh, parent, false)
        return CustomViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        if (lsDatas?.get(position) != null){
            holder.itemView.findViewById<TextView>(R.id.tvCityName).text = lsDatas?.get(position)?.NAMEVI
        }
        // Every bound item must have a non-null check flag. True shows imvCheck, and false hides
        // it with GONE so it takes no space in the row.
        if (lsDatas?.get(position)?.check!!){
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.VISIBLE
        }else {
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.GONE
        }
        // The listener is replaced on each rebind, so it sends the position the row was last bound
        // to.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas?.size ?: 0
    }

}
