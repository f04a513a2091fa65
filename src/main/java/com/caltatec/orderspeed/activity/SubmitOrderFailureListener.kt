/*
 * Shows a fixed toast when the order write fails; the exception itself is not shown.
 */
package com.caltatec.orderspeed.activity

import com.google.android.gms.tasks.OnFailureListener

class SubmitOrderFailureListener(private val activity: ChinhSuaDonHangActivity) :
    OnFailureListener {

    override fun onFailure(exception: Exception) {
        activity.showToast("Gửi yêu cầu thất bại")
    }
}
