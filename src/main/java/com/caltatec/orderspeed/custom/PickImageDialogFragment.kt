/*
 * Shows dialog_pick_image and, on a tap, dismisses itself and then calls chooseCamera or
 * chooGallery on the listener. The listener is set through setPickImageListener after newInstance
 * and is not kept in saved state, so a dialog re-created by the system has none, and a tap only
 * dismisses it.
 */
package com.caltatec.orderspeed.custom

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltatec.orderspeed.BaseDialogFragment
import com.caltatec.orderspeed.R

/**
 * Asks whether to take a photo or pick one from the gallery, and tells the listener.
 */
class PickImageDialogFragment : BaseDialogFragment() {
    private var listener: PickImageListener? = null

    companion object {
        fun newInstance(): PickImageDialogFragment {
            return PickImageDialogFragment()
        }
    }

    fun setPickImageListener(listener: PickImageListener) {
        this.listener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pick_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is the click listener for both choices, and onClick tells them apart by
        // view id.
        view.findViewById<TextView>(R.id.tvCamera).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tvGallery).setOnClickListener(this)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // The dialog is dismissed before the callback, so the listener can start the camera or
        // gallery with the dialog already closing.
        dismiss()
        when (view.id) {
            R.id.tvCamera -> listener?.chooseCamera()
            R.id.tvGallery -> listener?.chooGallery()
        }
    }

    interface PickImageListener {
        fun chooseCamera()
        fun chooGallery()
    }
}
