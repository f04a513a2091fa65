/*
 * Runs a screen where the signed-in user asks to move money from their in-app wallet to a bank
 * account, with a one-time code sent by email as a guard. Both buttons first run checkInput on the
 * bank, holder, account and amount fields. The first button requests a code through the API
 * helpers of BaseActivity, whose startRequest, getResponse and getError overrides drive the shared
 * spinner and dialogs. The second button compares the typed code with the user's stored code
 * document; if it matches and is under two minutes old, rutTien adds a transaction record and then
 * lowers total_money both remotely and in the cached user.
 */
package com.caltatec.orderspeed.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.MoneyTextWatcher
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.custom.RequireEmailEventBus
import com.caltatec.orderspeed.model.BankName
import com.caltatec.orderspeed.model.OTP
import com.caltatec.orderspeed.model.Transaction
import com.caltatec.orderspeed.network.ApiClient
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

/**
 * Holds no fields of its own: every view is looked up with findViewById on each use, and the user,
 * balance and database all come from the MyAppication singleton.
 */
class RutTienActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rut_tien)

        // initUI looks up views from activity_rut_tien, so it must run after setContentView.
        initUI()
    }

    private fun initUI() {
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).apply {
            // Pulling is disabled, so the layout only serves as a busy indicator that the code
            // switches on and off through isRefreshing.
            isEnabled = false
        }

// adjust view when status bar is visible
        val statusBarHeight = ceil(24 * this.resources.displayMetrics.density).toInt()

        (findViewById<LinearLayout>(R.id.layoutTop).layoutParams as LinearLayout.LayoutParams).apply {
            // Pushes the top bar down by 24dp in pixels, rounded up; for example, density 2.75
            // gives ceil(66.0) = 66 px.
            topMargin = statusBarHeight
        }

        findViewById<ImageView>(R.id.imvBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tvContinue).background =
            AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)

        // checkInput and rutTien later parse this field with Utils.priceFormatter.parse, so
        // whatever this watcher leaves in the field must stay parseable by that formatter.
        findViewById<EditText>(R.id.edSoTien).addTextChangedListener(MoneyTextWatcher(findViewById<EditText>(R.id.edSoTien)))

        // When the user or total_money is null, the balance label keeps whatever text the layout
        // gives it.
        if (MyAppication.instance?.user?.total_money != null) {
            findViewById<TextView>(R.id.tvSoDuVi).text = Utils.priceFormatter.format(MyAppication.instance?.user?.total_money) + " đ"
        }

        // Reset clears the bank, branch, account and amount fields but leaves the holder name and
        // the code field untouched.
        findViewById<TextView>(R.id.tvReset).setOnClickListener {
            findViewById<EditText>(R.id.edTenNganHang).setText("")
            findViewById<EditText>(R.id.edChiNhanh).setText("")
            findViewById<EditText>(R.id.edSoTaiKhoan).setText("")
            findViewById<EditText>(R.id.edSoTien).setText("")
        }

        // The bank field opens a picker instead of taking typed input, and onActivityResult writes
        // the chosen name back into it.
        findViewById<EditText>(R.id.edTenNganHang).setOnClickListener {
            val intent = Intent(this@RutTienActivity, ChonNganHangActivity::class.java)
            startActivityForResult(
                intent,
                ChonNganHangActivity.CHON_NGAN_HANG_REQUEST_CODE
            )
        }

        findViewById<TextView>(R.id.tvLayMaXacThuc).setOnClickListener {
            // An invalid form only shows errors on the fields; no code is requested.
            if(checkInput()) {
                hideVK()
                val email = MyAppication.instance?.user?.email
                // Without an email no code can be sent, so the dialog offers to leave this screen
                // instead.
                if (email.isNullOrEmpty()) {
                    val cancelString = getString(R.string.title_close)
                    val mMFDialogFragment = MFDialogFragment.newInstance(
                        "",
                        "Cập nhật email để thực hiện chức năng này",
                        "Cập nhật",
                        cancelString
                    )
                    mMFDialogFragment.setESDialogFragmentListener(object :
                        MFDialogFragment.MFDialogFragmentListener {
                        override fun positiveClick() {
                            finish()
                            RequireEmailEventBus.getInstance().postChangeNotificationAction("email")
                        }

                        // Does nothing, so the user stays on the form with the same inputs.
                        override fun negativeClick() {

                        }
                    })
                    mMFDialogFragment.show(supportFragmentManager, "dialog")
                } else {
                    // The outcome arrives in getResponse or getError below, and each of them turns
                    // off the spinner that startRequest turned on.
                    makeApiRequest(
                        ApiClient.getApiService(this@RutTienActivity).getOtp(
                            email,
                            MyAppication.instance?.user?.uid!!
                        ), true
                    )
                }
            }
        }

        findViewById<TextView>(R.id.tvContinue).setOnClickListener {
            if(checkInput()) {
                hideVK()
                // The code must be exactly 6 characters after trimming before the stored code is
                // read; the old error is cleared first so it does not linger on a valid entry.
                if(findViewById<EditText>(R.id.edMaXacThuc).text.toString().trim().length == 6) {
                    findViewById<EditText>(R.id.edMaXacThuc).setError(null)
                    checkOTP(findViewById<EditText>(R.id.edMaXacThuc).text.toString().trim())
                } else {
                    findViewById<EditText>(R.id.edMaXacThuc).setError("Vui lòng nhập đúng mã xác thực gồm 6 ký tự")
                }
            }
        }
    }

    /**
     * Reads the document keyed by the user's uid from the OTP collection and calls rutTien only
     * when its token equals maXacThuc and the current time is before created_at plus two minutes.
     * The spinner stays on for the read and is switched off in both the completion and the failure
     * listener.
     */
    fun checkOTP(maXacThuc: String) {
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER_OTP)
            ?.document(MyAppication.instance?.user?.uid!!)
            ?.get()
            ?.addOnCompleteListener {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                // A failed task, a missing result or a document without data all fall through to
                // the generic load error toast below.
                if (it.isSuccessful && it.result != null) {
                    if (it.result.data != null) {
                        val otp = it.result.toObject(OTP::class.java)

                        val timeExpire =
                            Calendar.getInstance().apply {
                                // created_at is parsed with the same yyyy-MM-dd HH:mm:ss pattern
                                // that rutTien uses, in the device's default time zone.
                                time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(
                                    otp?.created_at
                                )
                            }
                        // For example, a code created at 10:00:00 is accepted until just before
                        // 10:02:00; at exactly 10:02:00, before() returns false and the expired
                        // dialog is shown.
                        timeExpire.add(Calendar.MINUTE, 2)

                        // The token is compared before the age, so a wrong code reports a wrong
                        // code whether or not it is also old.
                        if(otp?.token==maXacThuc) {
                            if (Calendar.getInstance().before(timeExpire)) {
                                //chuyển khoản
                                rutTien()
                            } else {
                                val cancelString = getString(R.string.title_close)
                                MFDialogFragment.newInstance(
                                    "",
                                    "Mã xác thực hết hạn, lấy mã xác thực mới và thử lại",
                                    "",
                                    cancelString
                                )
                                    .show(supportFragmentManager, "dialog")
                            }
                        } else {
                            val cancelString = getString(R.string.title_close)
                            MFDialogFragment.newInstance("", "Sai mã xác thực, vui lòng kiểm tra và thử lại", "", cancelString)
                                .show(supportFragmentManager, "dialog")
                        }

                        // Returning here skips the load error toast, which is meant only for reads
                        // that found no usable document.
                        return@addOnCompleteListener
                    }
                }

                showToast(getString(R.string.title_load_data_error))
            }?.addOnFailureListener {
                // Failure also stops the spinner, so the form is usable again for another attempt.
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                showToast(getString(R.string.title_load_data_error))
            }
    }

    /**
     * Builds a transaction from the form and the current balance and adds it; only after that add
     * succeeds is the amount subtracted from total_money in the user document. The cached user and
     * the label change only when this second write also succeeds.
     */
    private fun rutTien() {
        val tenNganHang= findViewById<EditText>(R.id.edTenNganHang).text.toString().trim()
        val chiNhanh = findViewById<EditText>(R.id.edChiNhanh).text.toString().trim()
        val tenChuTaiKhoan= findViewById<EditText>(R.id.edTenChuTK).text.toString().trim()
        val soTaiKhoan = findViewById<EditText>(R.id.edSoTaiKhoan).text.toString().trim()

        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        val transaction = Transaction()
        transaction.change = false
        // Each request gets a 10-character code from Utils.getRandomString.
        transaction.code = Utils.getRandomString(10)
        transaction.created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        transaction.updated_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // The amount is parsed back from the formatted field text, and the balance is read once
        // here; both values are reused in the success callback to compute the new balance.
        val soTienTT = Utils.priceFormatter.parse(findViewById<EditText>(R.id.edSoTien).text.toString().trim()).toDouble()
        // A missing total_money counts as 0.0.
        var soDuVi = 0.0
        MyAppication.instance?.user?.total_money?.let {
            soDuVi = it
        }
        // The branch is optional, since checkInput never checks it, so it appears in the content
        // text only when filled in.
        if(chiNhanh.isEmpty()) {
            transaction.content = "Rút tiền: rút ${findViewById<EditText>(R.id.edSoTien).text.toString().trim()} đ về tài khoản ${soTaiKhoan} - ${tenChuTaiKhoan}, ngân hàng ${tenNganHang}"
        } else {
            transaction.content =
                "Rút tiền: rút ${findViewById<EditText>(R.id.edSoTien).text.toString().trim()} đ về tài khoản ${soTaiKhoan} - ${tenChuTaiKhoan}, ngân hàng ${tenNganHang}, chi nhánh ${chiNhanh}"
        }
        transaction.money = soTienTT
        // balance stores the wallet balance before this withdrawal, not the balance after it.
        transaction.balance = soDuVi
        // Every request this screen creates is written with status 0 and type 1.
        transaction.status = 0
        transaction.type = 1
        transaction.user_id = MyAppication.instance?.user?.uid
        transaction.user_code = MyAppication.instance?.user?.code

        MyAppication.instance?.let {
            it.db?.collection(Define.COLLECTION_TRANSACTIONS)?.add(transaction)
                ?.addOnSuccessListener { result ->
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                    val cancelString = getString(R.string.title_close)
                    MFDialogFragment.newInstance(
                        "",
                        "Gửi yêu cầu rút tiền thành công",
                        "",
                        cancelString
                    ).show(supportFragmentManager, "dialog")

                    // For example, a balance of 500,000 and an amount of 200,000 set total_money
                    // to 300,000; the value comes from the snapshot taken earlier, not from a
                    // fresh read.
                    MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
                        ?.document(MyAppication.instance?.user?.uid!!)
                        ?.update("total_money", soDuVi - soTienTT)
                        ?.addOnSuccessListener {
                            MyAppication.instance?.user?.total_money = soDuVi - soTienTT
                            findViewById<TextView>(R.id.tvSoDuVi).text = Utils.priceFormatter.format(
                                MyAppication.instance?.user?.total_money
                            )
                        }?.addOnFailureListener {
                            showToast("Rút tiền thất bại, vui lòng kiểm tra và thử lại")
                        }
                }?.addOnFailureListener {
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                    showToast("Rút tiền thất bại, vui lòng kiểm tra và thử lại")
                }
        }
    }

    /**
     * Checks every rule before returning, so each failing field shows its own error in the same
     * pass. Returns true only when the bank, holder and account fields are non-empty and the
     * amount is non-empty, is not the literal "0", and does not exceed a non-zero balance.
     */
    fun checkInput(): Boolean {
        var isValid = true
        val tenNganHang= findViewById<EditText>(R.id.edTenNganHang).text.toString().trim()
        val chiNhanh = findViewById<EditText>(R.id.edChiNhanh).text.toString().trim()
        val tenChuTaiKhoan= findViewById<EditText>(R.id.edTenChuTK).text.toString().trim()
        val soTaiKhoan = findViewById<EditText>(R.id.edSoTaiKhoan).text.toString().trim()


        if (tenNganHang.isEmpty()) {
            findViewById<EditText>(R.id.edTenNganHang).setError("Nhập ngân hàng cần rút tiền")
            isValid = false
        } else {
            findViewById<EditText>(R.id.edTenNganHang).setError(null)
        }
        if (tenChuTaiKhoan.isEmpty()) {
            findViewById<EditText>(R.id.edTenChuTK).setError("Nhập chủ tài khoản")
            isValid = false
        } else {
            findViewById<EditText>(R.id.edTenChuTK).setError(null)
        }
        if (soTaiKhoan.isEmpty()) {
            findViewById<EditText>(R.id.edSoTaiKhoan).setError("Nhập số tài khoản")
            isValid = false
        } else {
            findViewById<EditText>(R.id.edSoTaiKhoan).setError(null)
        }

        val soTien = findViewById<EditText>(R.id.edSoTien).text.toString().trim()
        // Only the exact text "0" is rejected here; other zero amounts reach the balance check
        // below.
        if (soTien.isEmpty() || soTien == "0") {
            findViewById<EditText>(R.id.edSoTien).setError("Nhập số tiền")
            isValid = false
        } else {
            var soDuVi = MyAppication.instance?.user?.total_money ?: 0.0
            val soTienTT = Utils.priceFormatter.parse(soTien).toDouble()
            // With a balance of 500,000, an amount of 500,000 passes because equality is allowed,
            // while 500,001 fails; a zero balance fails every amount.
            if (soDuVi == 0.0 || soTienTT > soDuVi) {
                findViewById<EditText>(R.id.edSoTien).setError("Ví không đủ tiền")
                isValid = false
            } else {
                findViewById<EditText>(R.id.edSoTien).setError(null)
            }
        }

        return isValid
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ChonNganHangActivity.CHON_NGAN_HANG_REQUEST_CODE) {
            // The picker's result is used only on RESULT_OK with a non-empty "data" extra, which
            // is read as BankName JSON; the field receives its NAMEVI value.
            if (resultCode == Activity.RESULT_OK && !data?.getStringExtra("data").isNullOrEmpty()) {
                val bankName = Gson().fromJson<BankName>(
                    data?.getStringExtra("data"),
                    BankName::class.java
                )
                findViewById<EditText>(R.id.edTenNganHang).setText(bankName.NAMEVI.toString())
            }
        }
    }

    override fun startRequest(url: String) {
        super.startRequest(url)
        // Called when the OTP request made through makeApiRequest starts; it shows the same
        // spinner that checkOTP and rutTien use.
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
    }

    override fun getError(url: String, errorMessage: String, code: Int) {
        super.getError(url, errorMessage, code)
        // The message from the base class is shown as is, and the spinner is then cleared so
        // another request can be made.
        showToast(errorMessage)
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
    }

    /**
     * Any successful response is treated as "code sent": neither url nor data is inspected before
     * the success dialog is shown.
     */
    override fun getResponse(url: String, data: String, msgContent: String) {
        super.getResponse(url, data, msgContent)
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
        val cancelString = getString(R.string.title_close)
        MFDialogFragment.newInstance(
            "",
            "Gửi OTP thành công, vui lòng kiểm tra email của bạn",
            "",
            cancelString
        ).show(supportFragmentManager, "dialog")
    }
}
