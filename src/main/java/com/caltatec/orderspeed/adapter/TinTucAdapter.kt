/*
 * Shows News items in RecyclerView rows inflated from row_tin_tuc, each with a title and a
 * description. Row taps are forwarded to the caller's CustomAdapterListener as the row position.
 * Rows are filled straight from lsDatas by index, and getItemCount keeps the row count equal to
 * the list size.
 */
package com.caltatec.orderspeed.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.News

class TinTucAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<News>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_tin_tuc, parent, false)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The title is assigned directly, with no null fallback. Only the description below gets
        // one.
        holder.itemView.findViewById<TextView>(R.id.tvNewsTitle).text = lsDatas[position].title

        // A null description clears tvNewsDescription, so a reused row shows no previous text.
        if (lsDatas[position].description != null)
            holder.itemView.findViewById<TextView>(R.id.tvNewsDescription).text =
                lsDatas[position].description
        else
            holder.itemView.findViewById<TextView>(R.id.tvNewsDescription).text = ""

        // A new listener is set on every bind, replacing the one left on the recycled view by its
        // previous item.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
