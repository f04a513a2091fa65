/*
 * Handles the pay-order button. It works out how much is still owed on the activity's order and
 * stops with a toast when the cached wallet is empty or too small. If the user has no email, it
 * offers to send them off to add one. Otherwise it asks the API for an OTP using the user's email
 * and uid. No money moves in this class.
 */
package com.caltatec.orderspeed.activity

import android.view.View
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.custom.RequireEmailEventBus
import com.caltatec.orderspeed.network.ApiClient

// Click listener of the PAY ORDER button
class PayOrderClickListener(private val activity: ChiTietDonHangActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Calculate payment amount
        val totalPrice = activity.orderProduct?.service_cost!!.plus(activity.orderProduct!!.sub_total).plus(activity.orderProduct!!.shipping_cost)
        val soTienTT = totalPrice.minus(activity.orderProduct!!.deposit_money)
        val vi = MyAppication.instance?.user?.total_money ?: 0.0

        // A missing user or wallet falls back to 0.0, so it is also rejected here.
        if (vi == 0.0) {
            activity.showToast("Ví không đủ tiền")
            return
        }
        if (soTienTT > vi) {
            activity.showToast("Ví không đủ tiền")
            return
        }

        // Check if user has email
        val email = MyAppication.instance?.user?.email
        if (email.isNullOrEmpty()) {
            // Show dialog if no email
            val dialogFragment: MFDialogFragment = MFDialogFragment.newInstance("",
                "Cập nhật email để thực hiện chức năng này",
                "Cập nhật",
                activity.getString(R.string.title_close)
            )
            dialogFragment.setESDialogFragmentListener(object : MFDialogFragment.MFDialogFragmentListener {
                override fun positiveClick() {
                    // Closes this screen first, then posts the email action on the event bus.
                    activity.finish()
                    val action = "email"
                    RequireEmailEventBus.getInstance().postChangeNotificationAction(action)
                }

                override fun negativeClick() {
                }
            })
            dialogFragment.show(activity.supportFragmentManager, "dialog")
            return
        }

        // Make API call to get OTP
        activity.makeApiRequest(
            ApiClient.getApiService(activity).getOtp(
                MyAppication.instance?.user?.email!!,
                MyAppication.instance?.user?.uid!!
            ),
            true,
        )
    }
}
