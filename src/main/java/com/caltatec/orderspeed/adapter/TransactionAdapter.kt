/*
 * Binds one row per entry of lsDatas, reading the list by index, so the caller has to notify the
 * adapter after changing that list. Each bind sets the content text, reformats the time and
 * colours the signed amount. Each row's click reports its position to customAdapterListener.
 */
package com.caltatec.orderspeed.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.model.Transaction
import java.text.SimpleDateFormat

/**
 * Rows of the wallet history: content, time and amount. Withdrawals (type 1) and order payments
 * (type 2) are shown as money out.
 */
class TransactionAdapter(
    val mActivity: AppCompatActivity,
    val lsDatas: List<Transaction>,
    val customAdapterListener: CustomAdapterListener
) : RecyclerView.Adapter<CustomViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The row is inflated against parent without attaching it, because the RecyclerView
        // attaches it itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.row_transaction, parent, false)
        return CustomViewHolder(v)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val transaction = lsDatas[position]
        holder.itemView.findViewById<TextView>(R.id.tvContent).text = transaction.content

        // A null created_at is shown as an empty string.
        var createAt = transaction.created_at ?: ""
        try {
            // Text in "yyyy-MM-dd HH:mm:ss" is shown as "HH:mm dd/MM/yyyy"; text that fails to
            // parse is shown unchanged because the exception is swallowed.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(createAt)
            createAt = SimpleDateFormat("HH:mm dd/MM/yyyy").format(date)
        } catch (ex: Exception) {
        }
        holder.itemView.findViewById<TextView>(R.id.tvCreateAt).text = createAt

        // Every other type, including null, counts as money in and is shown with "+" in green.
        val moneyOut = transaction.type == 1 || transaction.type == 2
        val tvMoney = holder.itemView.findViewById<TextView>(R.id.tvMoney)
        // For example, type 1 with money 1250000 shows "-1.250.000 đ".
        tvMoney.text = (if (moneyOut) "-" else "+") + Utils.getPriceFormatter().format(transaction.money) + " đ"
        tvMoney.setTextColor(if (moneyOut) Color.parseColor("#E53935") else Color.parseColor("#43A047"))

        // The position is captured at bind time, so it matches lsDatas only while the list is
        // unchanged.
        holder.itemView.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    override fun getItemCount(): Int {
        return lsDatas.size
    }
}
