/*
 * Runs after the order document is written. It shows a confirmation bottom sheet that finishes the
 * activity when closed, posts the order on the create-order bus and refreshes the activity. When
 * hinhThucNhanHang is 0, it also copies the submitted receiver fields into the user's document.
 * Only after that update succeeds does it copy them into the in-memory user and post that user on
 * the change-user bus.
 */
package com.caltatec.orderspeed.activity

import com.google.android.gms.tasks.OnSuccessListener
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.ChangeUserEventsBus
import com.caltatec.orderspeed.custom.CreateOrderEventsBus
import com.caltatec.orderspeed.fragment.DatHangThanhCongBottomSheetFragment

/**
 * The receiver values are captured at click time as trimmed form text, so later edits to the form
 * do not change what goes into the profile.
 */
class SubmitOrderSuccessListener(
    private val activity: ChinhSuaDonHangActivity,
    private val receiveName: String,
    private val receivePhone: String,
    private val cityName: String,
    private val districtName: String,
    private val address: String
) : OnSuccessListener<Void> {
    override fun onSuccess(aVoid: Void?) {
        val bottomEdit = DatHangThanhCongBottomSheetFragment(
            "Đổi thông tin thành công",
            activity.orderProduct?.code.toString()
        )
        bottomEdit.path = activity.orderID
        bottomEdit.setCloseBottomSheetListner(
            object : DatHangThanhCongBottomSheetFragment.CloseBottomSheetListner {
                override fun onClose() {
                    activity.finish()
                }
            }
        )
        bottomEdit.show(activity.supportFragmentManager, "dialog")
        // This is posted before the profile update and does not depend on its outcome.
        CreateOrderEventsBus.instance.postCreateAction(activity.orderProduct!!)
        if (activity.hinhThucNhanHang == 0) {
            // Save the delivery info to the user's profile as well
            val userInfo = HashMap<String, Any>()
            userInfo["receiver_name"] = receiveName
            userInfo["receiver_phone"] = receivePhone
            userInfo["city_name"] = cityName
            userInfo["district_name"] = districtName
            userInfo["address"] = address
            // Firestore's update fails rather than creating the document if the user's document
            // does not exist, and in that case the in-memory user is left unchanged.
            MyAppication.getInstance()?.db
                ?.collection(Define.COLLECTION_USER)
                ?.document(
                    MyAppication.getInstance()?.user?.uid!!
                )
                ?.update(
                    userInfo
                )
                ?.addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(result: Void?) {
                        MyAppication.getInstance()?.user?.receiver_name = receiveName
                        MyAppication.getInstance()?.user?.receiver_phone = receivePhone
                        MyAppication.getInstance()?.user?.city_name = cityName
                        MyAppication.getInstance()?.user?.district_name = districtName
                        MyAppication.getInstance()?.user?.address = address
                        ChangeUserEventsBus.instance.postChangeUserAction(
                            MyAppication.getInstance()?.user!!
                        )
                    }

                })
        }
        // These run right after the sheet is shown, without waiting for the profile update.
        activity.updateProduct()
        activity.updateStatus()
    }
}
