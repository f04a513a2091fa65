/*
 * Handles the confirm dialog for cancelling an order. The positive button marks the order document
 * named by the activity's orderID as cancelled and stamps it with a fresh update time. On success
 * it shows a dialog with only a close button, and on failure it shows a toast. The negative button
 * does nothing.
 */
package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.MFDialogFragment
import java.text.SimpleDateFormat
import java.util.Date

class HuyDonHangListener(private val activity: ChiTietDonHangActivity) : MFDialogFragment.MFDialogFragmentListener {
    override fun positiveClick() {
        // Only these two fields are written. The timestamp is the device's local time, formatted
        // as year-month-day hour:minute:second.
        val map: MutableMap<String?,Any?> = hashMapOf(
            "status" to "Đã Hủy",
            "update_at" to SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        )
        // If the app instance or its db is null, the chain stops here: no update is sent and
        // neither listener runs.
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.document(activity.orderID)
            ?.update(map)
            ?.addOnSuccessListener {
                val dialogFragment: MFDialogFragment = MFDialogFragment.newInstance(
                    "", "Bạn đã hủy đơn hàng",
                    "",
                    activity.getString(R.string.title_close)
                )
                dialogFragment.show(
                    activity.supportFragmentManager,
                    "dialog"
                )
            }
            ?.addOnFailureListener { activity.showToast("Lỗi hủy đơn hàng") }
    }

    override fun negativeClick() {

    }
}
