/*
 * Shows each OrderProductWithPath as an order card. The card holds the order's code and status,
 * its last update time reformatted for display, the amount still owed, and a nested list of its
 * products drawn by ProductInOrderAdapter. Each bind builds a fresh layout manager and product
 * adapter for the inner RecyclerView, with nested scrolling turned off. The edit button is enabled
 * only for two statuses. The journey, support and edit buttons forward the bound position to the
 * matching callbacks on customAdapterListener.
 */
package com.caltatec.orderspeed.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.RequestOptions
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomOrderAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.OrderProductWithPath
import java.text.SimpleDateFormat
import kotlin.math.ceil

class OrderAdapter(
    val mActivity: AppCompatActivity, val lsDatas: List<OrderProductWithPath>,
    val customAdapterListener: CustomOrderAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    private val requestOptions: RequestOptions =
        RequestOptions().placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_order, parent, false)
        return CustomViewHolder(itemView)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        Utils.Log("order adapter: ${lsDatas[position]}")
        holder.itemView.findViewById<TextView>(R.id.tvCode).text = "#${lsDatas[position].code}"
        holder.itemView.findViewById<TextView>(R.id.tvStatus).text = lsDatas[position].status
        // update_at must be in the form yyyy-MM-dd HH:mm:ss and is re-printed as HH:mm dd/MM/yyyy,
        // time first. A string in any other form makes parse throw a ParseException.
        holder.itemView.findViewById<TextView>(R.id.tvUpdateAt).text =
            SimpleDateFormat("HH:mm dd/MM/yyyy").format((SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lsDatas[position].update_at)))
        // Amount still owed (goods + service + domestic shipping − deposit), rounded up:
        // 100.2 + 20 + 10 − 50 = 80.2, shown as 81 đ.
        val soTienConLai =
            ceil(lsDatas[position].sub_total + lsDatas[position].service_cost + lsDatas[position].shipping_cost - lsDatas[position].deposit_money)
        // Utils.priceFormatter formats the rounded amount, and the đ suffix is appended after a
        // space.
        holder.itemView.findViewById<TextView>(R.id.tvSoTienConLai).text =
            Utils.priceFormatter.format(soTienConLai) + " đ"
        holder.itemView.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).layoutManager =
            LinearLayoutManager(mActivity)
        // With nested scrolling off, the inner product list does not scroll separately inside the
        // card, and the outer order list handles the scrolling.
        ViewCompat.setNestedScrollingEnabled(
            holder.itemView.findViewById<RecyclerView>(R.id.mRecyclerViewProduct),
            false
        )
        // A new adapter is built on every bind, so a recycled card always shows the products of
        // the order now at this position.
        holder.itemView.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter =
            ProductInOrderAdapter(
                mActivity,
                lsDatas[position].listProducts,
                object : CustomAdapterListener {
                    // The lambda parameter shadows the outer position, and it is ignored.
                    override fun clickItem(position: Int) {
                        // Product rows inside an order are not clickable
                    }
                })
        // Statuses are matched ignoring case. For these two, the edit button is drawn dark and
        // enabled; for any other status it is drawn light grey and disabled, so its click listener
        // below never fires.
        if (lsDatas[position].status.equals("CHỜ BÁO GIÁ", ignoreCase = true)
            || lsDatas[position].status.equals("CHƯA ĐẶT CỌC", ignoreCase = true)
        ) {
            holder.itemView.findViewById<TextView>(R.id.tvEdit).setTextColor(Color.parseColor("#585858"))
            holder.itemView.findViewById<TextView>(R.id.tvEdit).isEnabled = true
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvEdit).setTextColor(Color.parseColor("#C6C6C6"))
            holder.itemView.findViewById<TextView>(R.id.tvEdit).isEnabled = false
        }
        // Each of the three listeners captures the position at bind time, and each one calls a
        // different callback on customAdapterListener.
        holder.itemView.findViewById<TextView>(R.id.tvHanhTrinh).setOnClickListener {
            customAdapterListener.clickItem(position)
        }
        holder.itemView.findViewById<TextView>(R.id.tvSupport).setOnClickListener {
            customAdapterListener.clickSupportItem(position)
        }
        holder.itemView.findViewById<TextView>(R.id.tvEdit).setOnClickListener {
            customAdapterListener.clickEditItem(position)
        }
    }

    override fun getItemCount(): Int {
        // Every order gets one card, and its products are counted separately by the nested
        // adapter.
        return lsDatas.size
    }
}
