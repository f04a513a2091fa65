/*
 * When the district field is clicked, opens a single-choice dialog of the current city's districts
 * and passes the pick to DistrictPickerClickListener. It does nothing if no city is set or the
 * city has no districts.
 */
package com.caltatec.orderspeed.activity

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.caltatec.orderspeed.R

internal class DistrictFieldClickListener(private val activity: ChinhSuaDonHangActivity): View.OnClickListener{
    override fun onClick(v: View?) {
        if (activity.city == null || activity.city?.dictricts.isNullOrEmpty()) {
            return
        }

        // -1 leaves no item preselected; the negative button has no listener, so it only dismisses
        // the dialog.
        AlertDialog.Builder(activity, R.style.AlertDialogTheme)
            .setSingleChoiceItems(
                activity.city?.dictricts?.toTypedArray(),
                -1,
                DistrictPickerClickListener(activity)
            )
            .setNegativeButton("Đóng", null)
            .setTitle("Chọn quận huyện")
            .show()
    }
}
