/*
 * On payment success, sets the cached user's wallet to the parent's totalMoney minus soTienTT. It
 * then shows the new balance, formatted, in the activity's tvSoDuVi view.
 */
package com.caltatec.orderspeed.activity

import android.widget.TextView
import com.google.android.gms.tasks.OnSuccessListener
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils

internal class PaymentSuccessListener(private val parent: ThanhToanDonhangSuccessListener) : OnSuccessListener<Void> {
    override fun onSuccess(v: Void?) {
      MyAppication.instance?.user?.total_money = parent.totalMoney - parent.soTienTT
        parent.activity.findViewById<TextView>(R.id.tvSoDuVi).text = Utils.getPriceFormatter()
            .format(MyAppication.instance?.user?.total_money)
    }
}
