/*
 * Binds a list of Notification items into RecyclerView rows inflated from row_thongbao, filling
 * the title, a reformatted time and the message. Rows whose watched flag is nonzero are greyed
 * out, and taps are reported by position to the caller's CustomAdapterListener. Rows are read
 * straight from lsDatas by index, so a caller that changes the list must also call the adapter's
 * notify methods.
 */
package com.caltatec.orderspeed.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.RequestOptions
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.Notification

import java.text.SimpleDateFormat
import java.util.Date

class ThongBaoAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<Notification>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    /**
     * Glide options that show the launcher icon as the placeholder and as the error image.
     */
    private val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_thongbao, parent, false)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = lsDatas[position].title

        // create_at is parsed as "yyyy-MM-dd HH:mm:ss" and shown as "HH:mm dd/MM/yyyy". If parsing
        // fails, tvCreateAt is cleared.
        try {
            val inFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val date = inFormat.parse(lsDatas[position].create_at) as Date
            val outFormat = SimpleDateFormat("HH:mm dd/MM/yyyy")
            val newDateString = outFormat.format(date)
            holder.itemView.findViewById<TextView>(R.id.tvCreateAt).text = newDateString
        } catch (ex: Exception) {
            holder.itemView.findViewById<TextView>(R.id.tvCreateAt).text = ""
        }

        // A null message clears tvContent, so a reused row shows no previous text.
        if (lsDatas[position].message != null)
            holder.itemView.findViewById<TextView>(R.id.tvContent).text = lsDatas[position].message
        else
            holder.itemView.findViewById<TextView>(R.id.tvContent).text = ""
        // A watched value of 0 means unread, and its title and content are black. Any other value,
        // for example 1, uses grey #8B8B8B. Both branches set the colours, so a recycled row never
        // keeps the previous item's shade.
        if (lsDatas[position].watched == 0) {
            holder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.BLACK)
            holder.itemView.findViewById<TextView>(R.id.tvContent).setTextColor(Color.BLACK)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvTitle).setTextColor(Color.parseColor("#8B8B8B"))
            holder.itemView.findViewById<TextView>(R.id.tvContent).setTextColor(Color.parseColor("#8B8B8B"))
        }

        // The callback gets the position captured when this row was bound, which is the lsDatas
        // index used to fill it.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
