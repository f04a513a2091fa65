/*
 * Shows a two-button alert whose title, message and button labels travel in the fragment
 * arguments, and passes button taps to an optional listener. newInstance packs the four strings
 * under fixed keys. onCreateDialog reads them back and builds an AlertDialog on the host activity.
 * onStart then recolors the buttons.
 */
package com.caltatec.orderspeed.custom

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class MFDialogFragment : DialogFragment() {

    /**
     * Kept only in this field and not in the arguments, so a fragment the system re-creates has no
     * listener until one is set again, and taps do nothing until then.
     */
    var mFDialogFragmentListener: MFDialogFragmentListener ?= null
    companion object {
        fun newInstance(
            title : String,
            message : String,
            positive : String,
            negative : String) : MFDialogFragment {

            val fragment = MFDialogFragment()
            val bundle = Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            bundle.putString("positive", positive);
            bundle.putString("negative", negative);
            fragment.arguments = bundle;

            return fragment
        }
    }

    interface MFDialogFragmentListener {
        fun positiveClick()
        fun negativeClick()
    }

    fun setESDialogFragmentListener(mFDialogFragmentListener: MFDialogFragmentListener) {
        this.mFDialogFragmentListener = mFDialogFragmentListener;
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title : String ?= arguments?.getString("title")
        val message : String ?= arguments?.getString("message")
        val positive : String ?= arguments?.getString("positive")
        val negative : String ?= arguments?.getString("negative")

        val builder: AlertDialog.Builder? = activity?.let {
            AlertDialog.Builder(it)
        }

        // A null or empty string leaves that part out, so an empty positive or negative label
        // means that button is never added.
        if (!title.isNullOrEmpty()) builder?.setTitle(title)
        if (!message.isNullOrEmpty()) builder?.setMessage(message)

        if (!positive.isNullOrEmpty()) {
            builder?.setPositiveButton(positive) {_,_ ->
                mFDialogFragmentListener?.positiveClick()
            }
        }
        if (!negative.isNullOrEmpty()) {
            builder?.setNegativeButton(negative) {_,_->
                mFDialogFragmentListener?.negativeClick()
            }
        }
        // The builder is null when the fragment has no activity, and the `!!` then throws, so this
        // must run while the fragment is attached.
        return builder!!.create()
    }

    override fun onStart() {
        super.onStart()

        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#3d0c0c"));
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#3d0c0c"));
    }
}
