package com.caltatec.orderspeed.activity

import com.caltatec.orderspeed.custom.MFDialogFragment

// Dialog listener that ignores both buttons
class NoOpDialogListener : MFDialogFragment.MFDialogFragmentListener {
    override fun positiveClick() {}
    override fun negativeClick() {}
}
