/*
 * Lists City entries as selectable RecyclerView rows inflated from row_tinh_thanh. Each row shows
 * the city name and a check icon when the city's check flag is set, and taps go to
 * CustomAdapterListener by position. A null list yields zero rows, so binding only happens when
 * the list is non-null.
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
import com.caltatec.orderspeed.model.City

class TinhThanhAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<City>?,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_tinh_thanh, parent, false)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val item: City? = lsDatas?.get(position)

        if (item != null)
            holder.itemView.findViewById<TextView>(R.id.tvCityName).text = item.name

        // GONE rather than INVISIBLE frees the icon's space. Setting both states keeps a recycled
        // row from showing a stale check.
        if (item?.check!!) {
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<ImageView>(R.id.imvCheck).visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas?.size ?: 0
    }
}
