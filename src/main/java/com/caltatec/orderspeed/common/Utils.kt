/*
 * Collects stateless helpers for debug logging, connectivity checks, email validation, VND and
 * yuan formatting, dp conversion, random codes, the clipboard, and launching the dialer or Zalo.
 * Both formatters are shared instances.
 */
package com.caltatec.orderspeed.common

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Random

object Utils {
    private const val TAG = "orderspeed"

    fun Log(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    fun Log(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun checkNetworkConnection(context: Context): Boolean {
        // The result is false when the service, the active network or its connection is missing.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return cm?.activeNetworkInfo?.isConnected == true
    }

    fun isValidEmail(target: CharSequence): Boolean {
        // Empty input fails before the pattern is tried.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
    }

    /**
     * Whole VND amounts grouped by "." (1.250.000); also parses what MoneyTextWatcher writes.
     */
    @JvmField
    val priceFormatter = DecimalFormat("#,##0", DecimalFormatSymbols().apply {
        // With this pattern, 1250000 formats as "1.250.000" and no decimals are shown.
        groupingSeparator = '.'
        decimalSeparator = ','
    })

    /**
     * Yuan prices with up to two decimals and a "." decimal point, so they parse back as typed.
     */
    @JvmField
    val priceFormatterDouble = DecimalFormat("0.##", DecimalFormatSymbols().apply {
        // For example, 12.5 formats as "12.5" and 3.0 as "3".
        decimalSeparator = '.'
    })

    fun getPriceFormatter(): DecimalFormat = priceFormatter

    fun convertDpIntoPx(context: Context, dp: Float): Int {
        // For example, 10 dp at density 2.625 is 26.25, which rounds to 26 px.
        return Math.round(dp * context.resources.displayMetrics.density)
    }

    fun convertDpIntoPx(context: Context, dp: Int): Int = convertDpIntoPx(context, dp.toFloat())

    fun getRandomString(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val random = Random()
        val sb = StringBuilder(length)
        // Each character is drawn from uppercase letters and digits; a length of 0 returns "".
        for (i in 0 until length) sb.append(chars[random.nextInt(chars.length)])
        return sb.toString()
    }

    fun setClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    fun dialPhoneNumber(context: Context, phone: String) {
        startView(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    fun openZalo(context: Context, phone: String) {
        startView(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://zalo.me/$phone")))
    }

    private fun startView(context: Context, intent: Intent) {
        // A non-Activity context has no task to start into, so NEW_TASK is added.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log("start activity: " + e.message)
        }
    }
}
