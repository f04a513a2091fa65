/*
 * Binds a possibly null list of ProductSite entries to RecyclerView rows, each showing a
 * Glide-loaded image and a name. Position 0 is drawn as a fixed entry with a bundled drawable and
 * label instead of its own image and name, though its list element must still be non-null to be
 * drawn. Each tapped row reports its position to CustomAdapterListener, so the listener must map
 * positions back to this list, with 0 meaning the fixed entry.
 */
package com.caltatec.orderspeed.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.ProductSite

class OrderHomeAdapter constructor(val mActivity: AppCompatActivity, val lsDatas: List<ProductSite>?, val customAdapterListener: CustomAdapterListener) : RecyclerView.Adapter<CustomViewHolder>() {
    /*set option when load image*/
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)
    /*Method set holder*/
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view: View = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.row_order_home, parent, false)
        return CustomViewHolder(view)
    }

    /*Method to set text for each control*/
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // A null element skips both branches, so a recycled row keeps whatever image and name it
        // last showed.
        if (lsDatas?.get(position) != null) {
            /*first item is the "create order" entry*/
            if (position == 0) {
                Glide.with(mActivity).load(R.drawable.ic_add_order2).into(holder.itemView.findViewById<RoundedImageView>(R.id.imvOrder))
                holder.itemView.findViewById<TextView>(R.id.tvName).text = "Tạo đơn hàng"
            } else {
                Glide.with(mActivity).load(lsDatas[position].image).into(holder.itemView.findViewById<RoundedImageView>(R.id.imvOrder))
                holder.itemView.findViewById<TextView>(R.id.tvName).text = lsDatas[position].name
            }
        }
        // The position captured here is the one at bind time, and the listener is attached even
        // when the element was null.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }
    /*Total product site*/
    override fun getItemCount(): Int {
        // A null list yields zero rows, so onBindViewHolder is never called with it.
        return lsDatas?.size ?: 0
    }
}
