/*
 * Lists RequestSupport items as row_hotro_donhang rows showing each title, content and creation
 * time, and reports row taps to the listener by position.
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
import com.caltatec.orderspeed.model.RequestSupport
import java.text.SimpleDateFormat

class HoTroDonHangAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<RequestSupport>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.row_hotro_donhang, parent, false)
        return CustomViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvTitle).text = lsDatas[position].title
        holder.itemView.findViewById<TextView>(R.id.tvContent).text = lsDatas[position].content
        // create_at is parsed with the pattern yyyy-MM-dd HH:mm:ss and printed again as HH:mm
        // dd/MM/yyyy, so the time moves to the front and day and month swap places. Both
        // formatters use the default time zone, so the clock time is unchanged. If create_at does
        // not begin with text matching the first pattern, parse throws ParseException and the
        // exception leaves onBindViewHolder.
        holder.itemView.findViewById<TextView>(R.id.tvCreateAt).text =
            SimpleDateFormat("HH:mm dd/MM/yyyy").format(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                    lsDatas[position].create_at
                )
            )
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
