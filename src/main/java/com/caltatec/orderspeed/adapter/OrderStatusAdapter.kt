/*
 * Binds a list of Status records to RecyclerView rows showing the status name, an optional message
 * and a reformatted creation time. Each tap passes the row position to CustomAdapterListener.
 */
package com.caltatec.orderspeed.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.Status
import java.text.SimpleDateFormat

class OrderStatusAdapter constructor(val mActivity: AppCompatActivity, val lsDatas: List<Status>, val customAdapterListener: CustomAdapterListener) : RecyclerView.Adapter<CustomViewHolder>() {
    /*set option when load image*/
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)
    /*Method set holder*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_order_status, parent, false)
        return CustomViewHolder(view)
    }

    /*Method to set text for each control*/
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvStatusName).text = lsDatas[position].name
        // When message is null the text view is left untouched, so a recycled row may still show
        // an earlier row's message.
        if (lsDatas[position].message != null) holder.itemView.findViewById<TextView>(R.id.tvMessage).text = lsDatas[position].message
        // Only non-empty create_at strings are converted; a string that does not match the input
        // pattern makes parse throw ParseException, which stops this bind.
        if(lsDatas[position].create_at!= null&& lsDatas[position].create_at!!.isNotEmpty()){
            // Reads a year-month-day timestamp with 24-hour time and seconds, then writes it as
            // hour:minute day/month/year, dropping the seconds; both formatters use the default
            // locale and time zone, so the time is not shifted.
            holder.itemView.findViewById<TextView>(R.id.tvCreateAt).text = SimpleDateFormat("HH:mm dd/MM/yyyy").format(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lsDatas[position].create_at))
        }

        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }
    /*Total statuses*/
    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
