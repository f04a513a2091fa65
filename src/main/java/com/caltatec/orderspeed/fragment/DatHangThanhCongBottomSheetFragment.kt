/*
 * Shows a bottom sheet with a title and a '#'-prefixed content text, and opens an order's details
 * on request. The title, content and Firestore document path live in fields that survive
 * re-creation. initUI fills the layout from them once the activity exists. A tap on tvDatCoc
 * fetches the document at path and starts ChiTietDonHangActivity. Every close reaches onDismiss,
 * which notifies the listener.
 */
package com.caltatec.orderspeed.fragment

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.model.OrderProductWithPath

class DatHangThanhCongBottomSheetFragment(
    var title: String = "",
    var content: String = "") : BottomSheetDialogFragment() {

    /**
     * Called from onDismiss on every close: through tvClose, by dismissing the sheet, or after the
     * details screen opens.
     */
    var listener: CloseBottomSheetListner? = null
    /**
     * Document id in the order-product collection. The constructor does not take it, so the caller
     * must assign it before showing the sheet.
     */
    var path = ""

    interface CloseBottomSheetListner {
        fun onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect before the dialog is created, which is why it runs here in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        savedInstanceState?.let {
            title = it.getString("title", "")
            content = it.getString("content", "")
            path = it.getString("path", "")
            // Both screens that show this sheet close with it; a re-created sheet has lost their listener.
            listener = object : CloseBottomSheetListner { override fun onClose() { activity?.finish() } }
        }
    }

    /**
     * A sheet the system re-creates after a rotation or a process restore is built with the
     * no-argument constructor; its texts and path come back from the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("content", content)
        outState.putString("path", path)
    }

    fun setCloseBottomSheetListner(listener: CloseBottomSheetListner) {
        this.listener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_dat_hang_thanh_cong, container, false);
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title feature has to be requested before the dialog's content is set, which the base
        // class does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onCreateView, so view is non-null here. initUI relies on that and on the host
        // being a BaseActivity.
        initUI()
    }

    private fun initUI() {
        view!!.findViewById<LinearLayout>(R.id.layoutPopUpTB).background = AppCompatResources.getDrawable((activity as BaseActivity), R.drawable.bg_popup_thongbao)
        view!!.findViewById<TextView>(R.id.tvDatCoc).background = AppCompatResources.getDrawable((activity as BaseActivity), R.drawable.ic_dang_ky)

        view!!.findViewById<TextView>(R.id.tvClose).setOnClickListener {
            dismiss()
        }

        // An empty title or content keeps the layout's own text. For example, content "ABC123"
        // shows as "#ABC123".
        if (title.isNotEmpty()) {
            view!!.findViewById<TextView>(R.id.tvTitle).text = title
        }
        if (content.isNotEmpty()) {
            view!!.findViewById<TextView>(R.id.tvMaDonHang).text = "#$content"
        }

        view!!.findViewById<TextView>(R.id.tvDatCoc).setOnClickListener {

            // Nothing happens when the app's db is null. Each tap starts a new fetch, and the
            // sheet stays open until the answer arrives.
            MyAppication.instance?.db
                ?.collection(Define.COLLECTION_ORDER_PRODUCT)
                ?.document(path)
                ?.get()
                ?.addOnCompleteListener {
                    // The sheet may have been closed before the answer came; nothing to open then.
                    if (!isAdded) return@addOnCompleteListener
                    // A task can succeed yet return a missing document, which goes to the toast
                    // branch instead of opening the details.
                    if (it.isSuccessful && it.result != null && it.result!!.exists()) {
                        val orderProduct = it.result!!.toObject(OrderProductWithPath::class.java)
                        val i = Intent(activity, ChiTietDonHangActivity::class.java)
                        // The order travels as its toString() text next to the document path,
                        // under the keys defined on HoTroActivity.
                        i.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, orderProduct.toString())
                        i.putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, path)
                        startActivity(i)
                        // Dismissing here also fires onDismiss, so the listener's onClose runs
                        // after the details screen has been started.
                        dismiss()
                    } else if (it.isSuccessful) {
                        // A failed lookup is reported once, by the failure listener below.
                        Toast.makeText(activity, "Không lấy được thông tin đơn hàng", Toast.LENGTH_SHORT).show()
                    }
                }?.addOnFailureListener {
                    if (!isAdded) return@addOnFailureListener
                    Toast.makeText(activity, "Không lấy được thông tin đơn hàng", Toast.LENGTH_SHORT).show()
                }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // On a re-created sheet, this finishes the activity through the listener set in onCreate.
        listener?.onClose()
    }

    /**
     * With a window token, this asks the InputMethodManager to hide the keyboard directly. Without
     * one, it toggles the keyboard only when the reflected height shows it visible, and any
     * exception on that path is ignored.
     */
    fun Fragment.hideKeyboard(context: Context, useReflection: Boolean = true){
        val view = this.view
        val iBinder: IBinder? = view?.rootView?.windowToken
        val imm: InputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (iBinder != null) {
            imm.hideSoftInputFromWindow(iBinder, 0)
        } else {
            try {
                if (useReflection && getKeyboardHeight(imm) > 0)
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
            } catch (ex: Exception) {}
        }
    }

    // Reads the visible keyboard height through a hidden API via reflection
    fun getKeyboardHeight(inputMethodManager: InputMethodManager) : Int {
        // A missing method or a non-Int result throws here, and hideKeyboard catches it.
        return InputMethodManager::class.java.getMethod("getInputMethodWindowVisibleHeight").invoke(inputMethodManager) as Int
    }
}
