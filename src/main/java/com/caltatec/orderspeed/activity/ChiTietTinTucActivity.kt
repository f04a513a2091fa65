/*
 * Shows one news item whose JSON arrives as an intent extra. The top bar is pushed down by 24dp
 * converted to pixels. The body HTML is rendered in a JavaScript-enabled WebView. The title comes
 * from a separate extra unless the parsed news supplies a non-empty one.
 */
package com.caltatec.orderspeed.activity

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.model.News

class ChiTietTinTucActivity : BaseActivity() {
    var news: News? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)
        initUI()
    }

    private fun initUI() {
        val pixelDp = 24f
        // The dp value is scaled by screen density and rounded up to whole pixels, so 24 at
        // density 2.75 gives 66.
        val value = Math.ceil((pixelDp * resources.displayMetrics.density).toDouble()).toInt()
        findViewById<LinearLayout>(R.id.layoutTop).layoutParams.let {
            (it as LinearLayout.LayoutParams).topMargin = value
        }

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        findViewById<WebView>(R.id.webview).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()

        intent?.let {
            it.extras?.let {
                // If the NEWS_TAG extra is absent, Gson returns null for the null string, so news
                // stays null.
                news = Gson().fromJson(intent.extras?.getString(NEWS_TAG), News::class.java)
                findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, news?.content ?: "", "text/html", "UTF-8", null)
                findViewById<TextView>(R.id.tvTitle).text =
                    intent.extras?.getString(NEWS_TITLE)
                // Prefer the news' own title when it has one
                if (!news?.title.isNullOrEmpty()){
                    findViewById<TextView>(R.id.tvTitle).text = news?.title
                }
            }
        }
        findViewById<ImageView>(R.id.imvBack).setOnClickListener { onBackPressed() }
    }

    companion object {
        /**
         * Callers must put the extras under these exact keys for initUI to find them.
         */
        val NEWS_TAG = "news_tag"
        val NEWS_TITLE = "news_title"
    }
}
