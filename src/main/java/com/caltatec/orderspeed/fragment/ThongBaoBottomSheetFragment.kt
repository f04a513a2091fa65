/*
 * Shows a bottom-sheet notice with HTML content and, when it has an order id, a button that loads
 * that order and opens its detail screen. The id and content come from the constructor or, after
 * re-creation, from the saved state. initUI sets up the views once they exist. A click on the
 * order button fetches the order document by id, then either opens the details and closes the
 * sheet or shows a short toast. A keyboard-hiding helper and a reflective keyboard-height probe
 * are also defined here.
 */
package com.caltatec.orderspeed.fragment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.model.OrderProductWithPath
import java.lang.reflect.InvocationTargetException

/**
 * Both arguments default to empty strings, and an empty orderId means the sheet shows no order
 * button.
 */
class ThongBaoBottomSheetFragment(var orderId : String = "", var content : String = "") : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here in onCreate, before the dialog is built. The order id is
        // saved under the key "title", and that key must match the one written in
        // onSaveInstanceState.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        savedInstanceState?.let {
            orderId = it.getString("title", "")
            content = it.getString("content", "")
        }
    }

    /**
     * A sheet the system re-creates after a rotation or a process restore is built with the
     * no-argument constructor; its texts come back from the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", orderId)
        outState.putString("content", content)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_thong_bao, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature is requested before the dialog gets its content, and removing the
        // title leaves only the inflated sheet layout.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs after onCreateView, so requireView() inside initUI has a view to return.
        initUI()
    }

    private fun initUI() {
        // The cast assumes the host activity is a BaseActivity; any other host throws a
        // ClassCastException here.
        requireView().findViewById<TextView>(R.id.tvDatCoc).background = AppCompatResources.getDrawable(activity as BaseActivity, R.drawable.ic_dang_ky)
        requireView().findViewById<TextView>(R.id.tvContent).apply {
            // The content is parsed as HTML, so markup in it is rendered as formatting rather than
            // shown as raw tags.
            this?.text = Html.fromHtml(content)
        }

        requireView().findViewById<TextView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.tvClose2).setOnClickListener {
            dismiss()
        }

        Utils.Log("title thong bao: " + orderId)
        // With an empty order id there is no order to open, so only the single close button shows.
        // Otherwise the order button and the second close button show.
        if (orderId.isNullOrEmpty()){
            requireView().findViewById<TextView>(R.id.tvClose).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvDatCoc).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvClose2).visibility = View.GONE
        }else{
            requireView().findViewById<TextView>(R.id.tvClose).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvDatCoc).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvClose2).visibility = View.VISIBLE
        }

        // Load the order and open its details
        requireView().findViewById<TextView>(R.id.tvDatCoc).setOnClickListener {
            // If the application instance or its db is null, the safe calls end the chain and the
            // click does nothing.
            MyAppication.instance?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
                ?.document(orderId)
                ?.get()
                ?.addOnCompleteListener {
                    // The sheet may have been closed before the answer came; nothing to open then.
                    if (!isAdded) return@addOnCompleteListener
                    // There are three outcomes: a successful read of an existing document opens
                    // the details; a successful read of a missing document shows the toast; a
                    // failed task skips both branches here.
                    if (it.isSuccessful && it.result != null && it.result.exists()) {
                        val product = it.result.toObject(OrderProductWithPath::class.java)
                        val intent = Intent(activity, ChiTietDonHangActivity::class.java)
                        // The order is passed as its toString text, and the document id is passed
                        // separately.
                        intent.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, product.toString())
                        intent.putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, orderId)
                        // The detail screen is started before the sheet dismisses itself, while
                        // the fragment is still attached.
                        startActivity(intent)
                        dismiss()
                    }else if (it.isSuccessful) {
                        // A failed lookup is reported once, by the failure listener below.
                        Toast.makeText(activity, "Không lấy được thông tin đơn hàng",Toast.LENGTH_SHORT).show()
                    }
                }
                ?.addOnFailureListener {
                    if (!isAdded) return@addOnFailureListener
                    Toast.makeText(activity, "Không lấy được thông tin đơn hàng",Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * This is declared inside the class, so it can only be called from this fragment. It hides the
     * keyboard through the root view's window token when there is one.
     */
    fun Fragment.hideKeyboard(
        context: Context,
        useReflection: Boolean = true
    ) {
        val windowToken = view?.rootView?.windowToken
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (windowToken != null) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        } else {
            // Without a window token, toggle the keyboard closed if it is currently shown
            try {
                // A visible height above zero means the keyboard is showing. Any reflection error
                // is caught and ignored. When useReflection is false, nothing happens without a
                // token.
                if (useReflection && getKeyboardHeight(inputMethodManager) > 0) {
                    inputMethodManager.toggleSoftInput(
                        0,
                        InputMethodManager.HIDE_NOT_ALWAYS
                    )
                }
            } catch (ignored: Exception) {
            }
        }
    }

    @Throws(IllegalAccessException::class, NoSuchMethodException::class, InvocationTargetException::class)
    fun getKeyboardHeight(imm: InputMethodManager): Int {
        // The method is looked up by name on InputMethodManager, and its result is cast to Int.
        // The declared exceptions propagate if the method is missing or inaccessible.
        return InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight").invoke(imm) as Int
    }

}
