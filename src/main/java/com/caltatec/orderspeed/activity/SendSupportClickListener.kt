/*
 * Handles the send-support button. Once the activity's input check passes, it builds a support
 * request from the trimmed title and content, the current user's details and the order id. It then
 * shows the refresh spinner, hides the keyboard and adds the request to the support collection. On
 * success it stops the spinner, clears both fields and shows a confirmation dialog; on failure it
 * stops the spinner and shows a toast.
 */
package com.caltatec.orderspeed.activity

import android.view.View
import android.widget.EditText
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.RequestSupport
import java.text.SimpleDateFormat
import java.util.Date

// Click listener of the SEND SUPPORT button
class SendSupportClickListener(private val activity: ChiTietDonHangActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        // Nothing is built or sent when checkInput returns false.
        if (activity.checkInput()) {
            val title = activity.findViewById<EditText>(R.id.edTitle).text.toString().trim()
            val content = activity.findViewById<EditText>(R.id.edContent).text.toString().trim()
            val supportRequest = RequestSupport().apply {
                this.content = content
                this.title = title
                // The creation time is the device's local time, formatted as year-month-day
                // hour:minute:second.
                create_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
                request = true
                status = 0
                user_name = MyAppication.instance?.user?.user_name
                // Phone and uid are copied only when present, so a missing value leaves that field
                // of the request at its default.
                MyAppication.instance?.user?.phone?.let {
                    user_phone = it
                }
                MyAppication.instance?.user?.uid?.let {
                    user_id = it
                }
                order_id = activity.orderID
            }
            Utils.Log("support: $supportRequest")

            val refreshLayout = activity.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)
            // The spinner is turned on here and is cleared in both callbacks; otherwise it would
            // keep spinning after the write finishes.
            refreshLayout.isRefreshing = true
            activity.hideVK()
            MyAppication.instance?.db?.collection(Define.COLLECTION_REQUEST_SUPPORT)
                ?.add(supportRequest)
                ?.addOnSuccessListener { documentReference ->
                    Utils.Log("support add: ${documentReference.id}")
                    activity.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = false

                    // Clear input fields
                    activity.findViewById<EditText>(R.id.edTitle)?.setText("")
                    activity.findViewById<EditText>(R.id.edContent)?.setText("")

                    // Show success dialog
                    val dialogFragment: MFDialogFragment = MFDialogFragment.newInstance(
                        "",
                        "Gửi yêu cầu thành công",
                        "",
                        activity.getString(R.string.title_close)
                    )
                    dialogFragment.setESDialogFragmentListener(object : MFDialogFragment.MFDialogFragmentListener {
                        override fun positiveClick() = Unit
                        override fun negativeClick() = Unit
                    })
                    // The dialog is added with commitAllowingStateLoss, so showing it after the
                    // activity has saved its state does not throw; its listener ignores both
                    // buttons.
                    activity.supportFragmentManager.beginTransaction().add(dialogFragment, "dialog").commitAllowingStateLoss()
                }
                ?.addOnFailureListener { exception ->
                    activity.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                    activity.showToast("Gửi yêu cầu thất bại")
                }

        }
    }
}
