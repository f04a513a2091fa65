/*
 * Handles the submit button. Without a network connection it shows a dialog with a close button.
 * Otherwise, once the activity's input check passes, it reads the form fields, fills in the
 * activity's order object and writes that object to the order collection under the activity's
 * order ID. The outcome goes to SubmitOrderSuccessListener, which also receives the raw receiver
 * fields, or to SubmitOrderFailureListener. The order object is shared state on the activity, and
 * every assignment here changes it in place before the write.
 */
package com.caltatec.orderspeed.activity

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment

import java.text.SimpleDateFormat
import java.util.Date

class SubmitOrderClickListener(private val activity: ChinhSuaDonHangActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Offline, nothing is written; the user only sees the connection-failure dialog.
        if (!Utils.checkNetworkConnection(activity)) {
            val msg =
                activity.getString(R.string.message_connection_fail)
            val closeText =
                activity.getString(R.string.title_close)
            val dialog =
                MFDialogFragment.newInstance("", msg, "", closeText)
            dialog.show(activity.supportFragmentManager, "dialog")
        } else {
            // When checkInput returns false, the click does nothing further here.
            if (activity.checkInput()) {
                val receiveName =
                    (activity.findViewById<View>(R.id.edReceiveName) as EditText).text.toString()
                        .trim()
                val receivePhone =
                    (activity.findViewById<View>(R.id.edReceivePhone) as EditText).text.toString()
                        .trim()
                // Removing the picker prompt means an unchosen city is stored as an empty string,
                // not as the prompt text.
                val cityName =
                    (activity.findViewById<View>(R.id.edCity) as EditText).text.toString()
                        .trim().replace("Chọn thành phố", "")
                // The district prompt is removed the same way.
                val districtName =
                    (activity.findViewById<View>(R.id.edDistrict) as EditText).text.toString()
                        .trim().replace("Chọn quận huyện", "")
                val address =
                    (activity.findViewById<View>(R.id.edReceiveAddress) as EditText).text.toString()
                        .trim()
                val note =
                    (activity.findViewById<View>(R.id.edNote) as EditText).text.toString()
                        .trim()
                val paymentName =
                    (activity.findViewById<View>(R.id.edPaymentName) as EditText).text.toString()
                        .trim()
                val paymentPhone =
                    (activity.findViewById<View>(R.id.edPaymentPhone) as EditText).text.toString()
                        .trim()
                val shipping_provider_id =
                    (activity.findViewById<View>(R.id.edKhoHang) as EditText).text.toString()
                        .trim()
                // The shipping method is whatever label that TextView currently shows.
                if (activity.orderProduct !== null) {
                    val tvShippingMethod =
                        activity.findViewById<View>(R.id.tvHinhThucNhanHang) as TextView
                    activity.orderProduct!!.shipping_method =
                        tvShippingMethod.text.toString().trim()
                }
                if (activity.orderProduct !== null) {
                    activity.orderProduct!!.user_id =
                        MyAppication.getInstance()?.user?.uid
                }
                // The timestamp is local time in the device's default time zone, and the string
                // carries no zone.
                activity.orderProduct?.update_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(Date())
                activity.orderProduct?.currency_label = "VND"
                // Throws NullPointerException if the application instance is null.
                activity.orderProduct?.currency_rate = MyAppication.getInstance()?.currencyRate!!
                // Every submission resets these fields, whatever the order held before: deposit
                // and shipping cost go to zero, the image to empty, and the status to a fixed
                // string.
                var subTotal = 0.0
                activity.orderProduct?.deposit_money = 0.00
                activity.orderProduct?.image_default = ""
                activity.orderProduct?.note = note
                activity.orderProduct?.payment_name = paymentName
                activity.orderProduct?.payment_phone = paymentPhone
                // This counts line items, not the sum of their amounts.
                activity.orderProduct?.product_count = activity.listProducts.size.toDouble()
                // Throws NullPointerException if the application instance is null.
                activity.orderProduct?.service_cost =
                    MyAppication.getInstance()?.feeService!!
                activity.orderProduct?.shipping_cost = 0.00
                activity.orderProduct?.status = "CHỜ BÁO GIÁ"
                activity.orderProduct?.shipping_type = activity.shipping_type

                // Example: items of amount 2 at price 3.5 and amount 1 at price 10 give 17.0.
                for (product in activity.listProducts) {
                    subTotal = subTotal + product.amount * product.price
                }
                // The subtotal is scaled by the rate stored on the order; for example, 17.0 at
                // rate 3.0 gives 51.0.
                activity.orderProduct?.sub_total =
                    subTotal * activity.orderProduct?.currency_rate!!

                // When hinhThucNhanHang is 0, the typed receiver details are kept and the
                // warehouse fields are blanked. Any other value blanks the receiver fields and
                // takes the warehouse from the first delivery entry whose check flag is set.
                if (activity.hinhThucNhanHang == 0) {
                    activity.orderProduct?.receiver_phone = receivePhone
                    activity.orderProduct?.receiver_name = receiveName
                    activity.orderProduct?.receiver_address = address
                    activity.orderProduct?.city_name = cityName
                    activity.orderProduct?.district_name = districtName
                    activity.orderProduct?.warehouse_address = ""
                    activity.orderProduct?.warehouse_name = ""
                    activity.orderProduct?.warehouse_id = ""
                } else {
                    activity.orderProduct?.receiver_phone = ""
                    activity.orderProduct?.receiver_name = ""
                    activity.orderProduct?.receiver_address = ""
                    activity.orderProduct?.city_name = ""
                    activity.orderProduct?.district_name = ""
                    // With a null list or no checked entry, the warehouse fields become null
                    // rather than empty strings.
                    val deleviry =
                        MyAppication.getInstance()?.listDelivery?.find { t -> t.check }
                    activity.orderProduct?.warehouse_address = deleviry?.description
                    activity.orderProduct?.warehouse_name = deleviry?.name
                    activity.orderProduct?.warehouse_id = deleviry?.id
                }
                Utils.Log("order create: " + activity.orderProduct)
                // set overwrites the whole document at orderID. If the application instance or its
                // db is null, the safe calls end the chain and neither listener runs.
                MyAppication.getInstance()?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
                    ?.document(activity.orderID)
                    ?.set(activity.orderProduct!!)
                    ?.addOnSuccessListener(
                        SubmitOrderSuccessListener(
                            activity,
                            receiveName,
                            receivePhone,
                            cityName,
                            districtName,
                            address
                        )
                    )
                    ?.addOnFailureListener(SubmitOrderFailureListener(activity))
            }
        }
    }
}
