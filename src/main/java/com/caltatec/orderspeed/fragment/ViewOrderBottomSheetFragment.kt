package com.caltatec.orderspeed.fragment

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.TaoDonHangActivity

/**
 * Shows a shopping site at url. "Đặt hàng" opens order creation with the page on
 * screen as the product link.
 */
class ViewOrderBottomSheetFragment(var title: String = "", var url: String = "") : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
        savedInstanceState?.let {
            title = it.getString("title", "")
            url = it.getString("product", "")
        }
    }

    /**
     * A sheet the system re-creates after a rotation or a process restore is built with the
     * no-argument constructor; its title and link come back from the saved state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("title", title)
        outState.putString("product", url)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_view_order, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvTitle).text = title
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.loadUrl(url)

        view.findViewById<TextView>(R.id.tvDatHang).setOnClickListener {
            val link = webView.url ?: url
            val intent = Intent(activity, TaoDonHangActivity::class.java)
            intent.putExtra(TaoDonHangActivity.LINK_DON_HANG, link)
            startActivity(intent)
            dismiss()
        }
    }
}
