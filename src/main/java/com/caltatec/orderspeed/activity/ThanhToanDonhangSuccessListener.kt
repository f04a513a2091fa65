/*
 * Handles the success of a Firestore document add by recording a deposit payment. It stops the
 * refresh spinner and shows a success dialog. It then starts three independent Firestore writes:
 * the user's balance is reduced, the order is marked as deposited, and a status entry is appended.
 * None of these writes is awaited, so the host activity's views are updated at once to the
 * deposited state. This happens whatever the outcome of the order and status writes.
 */
package com.caltatec.orderspeed.activity

import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.DocumentReference
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.Status

import java.text.SimpleDateFormat
import java.util.Date


class ThanhToanDonhangSuccessListener(val activity: ChiTietDonHangActivity, val totalMoney: Double, val soTienTT: Double) : OnSuccessListener<DocumentReference>   {
    override fun onSuccess(documentReference: DocumentReference) {
        activity.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout2).isRefreshing = false
        val closeText = activity.getString(R.string.title_close)
        val dialog = MFDialogFragment.newInstance("", "Thanh toán đơn hàng thành công", "", closeText!!)
        dialog.show(activity.supportFragmentManager, "dialog")
        // Deduct the paid deposit from the user's balance
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_USER)?.document(MyAppication.getInstance()!!.user!!.uid!!)?.update("total_money", totalMoney - soTienTT)?.addOnSuccessListener  (PaymentSuccessListener(this))?.addOnFailureListener {
            activity.showToast("Thanh toán thất bại, vui lòng kiểm tra và thử lại")
        }
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // The payment adds to any deposit made earlier.
        val depositMoney = activity.orderProduct!!.deposit_money + soTienTT
        val orderUpdate: MutableMap<String, Any?> = hashMapOf(
            "status" to "ĐÃ ĐẶT CỌC",
            "deposit_money" to depositMoney,
            "update_at" to dateFormatter.format(Date())
        )
        activity.let {
            MyAppication.getInstance()?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)?.document(
                it.orderID
            )
        }?.update(orderUpdate)
        // Each status change is added as a new document in the order's Status subcollection. Sort
        // 3 gives this entry its position in that sequence.
        val orderStatus = Status()
        orderStatus.create_at = (dateFormatter.format(Date()))
        orderStatus.message = ("Đơn hàng đã nhận tiền cọc của khách hàng")
        orderStatus.slug = ("da-dat-coc")
        orderStatus.name = ("ĐÃ ĐẶT CỌC")
        orderStatus.sort = (3)
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)?.document(
            activity.orderID
        )?.collection("Status")?.add(orderStatus)
        activity.findViewById<TextView>(R.id.tvTienCoc).text =
            Utils.getPriceFormatter().format(depositMoney) + " đ"
        // The remaining amount is shown as zero without being computed from the order.
        activity.findViewById<TextView>(R.id.tvSoTienConLai).text = "0 đ"
        activity.orderProduct?.status = "ĐÃ ĐẶT CỌC"
        // Both cancel buttons are hidden once the order counts as deposited.
        activity.findViewById<TextView>(R.id.tvHuyDonHang).visibility = TextView.GONE
        activity.findViewById<TextView>(R.id.tvHuyDonHang1).visibility = TextView.GONE
        activity.findViewById<TextView>(R.id.tvStatus).text = "ĐÃ ĐẶT CỌC"
    }

}
