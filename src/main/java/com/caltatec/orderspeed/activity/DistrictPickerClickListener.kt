/*
 * Writes the district picked at the dialog's index into the district field and hides its error
 * text.
 */
package com.caltatec.orderspeed.activity

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.caltatec.orderspeed.R

class DistrictPickerClickListener(private val activity: ChinhSuaDonHangActivity) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // A null city or district list makes setText receive null, which leaves the field empty.
        dialog!!.dismiss()
        (activity.findViewById<View>(R.id.edDistrict) as EditText).setText(activity.city?.dictricts?.get(which))
        activity.findViewById<TextView>(R.id.tvDistrictError).visibility = View.GONE
    }
}
