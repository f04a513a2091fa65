/*
 * Registers a new account from a name, phone, email and password form, then stores a matching
 * profile and opens the main screen. A tap on the register button validates the fields in order,
 * creates the account through auth, and only on success builds a User from the fields plus the new
 * account's uid. That User is written to the user collection under its uid, and on success it is
 * stored on the application instance and MainActivity replaces this screen. The swipe refresh
 * layout serves only as a busy indicator, turned on before each asynchronous call and off in its
 * listeners.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.User
import kotlinx.android.synthetic.main.activity_register.*
import java.text.SimpleDateFormat
import java.util.Date

class RegisterActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initUI()
    }

    private fun initUI() {
        val tvRegAcc = findViewById<TextView>(R.id.tvRegAcc)
        tvRegAcc.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)
        // Pull-to-refresh is disabled so the layout's spinner is shown only when the code sets
        // isRefreshing.
        mSwipeRefreshLayout.isEnabled = false
        tvLogin.setOnClickListener {
            onBackPressed()
        }
        imvClose.setOnClickListener {
            onBackPressed()
        }
        // Validation stops at the first failing field and clears the errors of the fields checked
        // before it; phone is read but never checked.
        tvRegAcc.setOnClickListener {
            val fullname = edHoTen.text.toString().trim()
            val phone = edPhone.text.toString().trim()
            val email = edEmail.text.toString().trim()
            val password = edPassword.text.toString().trim()

            if (fullname.isEmpty()) {
                edHoTen.error = "Vui lòng nhập đầy đủ họ tên"
                return@setOnClickListener
            }

            if (email.isEmpty() || !Utils.isValidEmail(email)) {
                edHoTen.error = null
                edEmail.error = "Vui lòng nhập đúng email"
                return@setOnClickListener
            }

            // The length is taken after trim, so "  abc12  " counts as 5 characters and is
            // rejected.
            if (password.length < 6) {
                edHoTen.error = null
                edEmail.error = null
                edPassword.error = "Vui lòng nhập mật khẩu gồm tối thiểu 6 ký tự"
                return@setOnClickListener
            }

            // All errors are cleared only once every check has passed.
            edHoTen.error = null
            edEmail.error = null
            edPassword.error = null

            mSwipeRefreshLayout.isRefreshing = true

            // If auth is null the whole chain is skipped, so the spinner set just above stays on
            // and nothing else happens.
            auth?.createUserWithEmailAndPassword(email, password)
                ?.addOnCompleteListener(this) { task ->
                    mSwipeRefreshLayout.isRefreshing = false
                    if (task.isSuccessful) {

                        // The profile is keyed by the uid of the account that was just created,
                        // which is why it is built only inside the success branch.
                        val currentUser = auth?.currentUser
                        Utils.Log("currentUser: ${currentUser?.uid}")

                        currentUser?.let {

                            val user = User()

                            user.receiver_name = fullname
                            user.uid = it.uid

                            // The pattern uses the device's default locale and time zone, giving
                            // text such as 2000-01-31 14:05:09.
                            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            user.created_at = dateFormat.format(Date())

                            user.email = email
                            user.phone = phone
                            user.user_name = fullname

                            // The name is split on single spaces, so "A B C" adds A, B and C,
                            // while "A  B" also adds an empty string between them.
                            user.queryable.addAll(fullname.split(" "))

                            user.receiver_phone = phone
                            user.code = genMaKhachHang()

                            mSwipeRefreshLayout.isRefreshing = true

                            // The write replaces any existing document with this uid; if db is
                            // null the spinner stays on and the screen does not change.
                            MyAppication.instance?.db?.let {
                                it.collection(Define.COLLECTION_USER)
                                    .document(user.uid!!)
                                    .set(user.toMap()!!)
                                    .addOnSuccessListener {
                                        mSwipeRefreshLayout.isRefreshing = false
                                        // The saved profile is kept on the application instance so
                                        // later screens can read the signed-in user.
                                        MyAppication.instance?.let { app ->
                                            app.user = user
                                        }
                                        val intent = Intent(this, MainActivity::class.java)
                                        startActivity(intent)
                                        // Finishing removes this screen from the back stack, so
                                        // Back from MainActivity does not return to the form.
                                        finish()
                                        Utils.Log("register resutl : ${MyAppication.instance?.user?.toString()}")
                                    }
                                    .addOnFailureListener {
                                        mSwipeRefreshLayout.isRefreshing = false
                                        MFDialogFragment.newInstance("", it.message!!, "", getString(R.string.title_false_to_register))
                                            .show(supportFragmentManager, "dialog")
                                    }
                            }
                        }
                    } else {
                        // A failed auth call shows only a fixed message, unlike the profile write
                        // failure, which shows the error text.
                        MFDialogFragment.newInstance("", getString(R.string.title_false_to_register), "", "Đóng")
                            .show(supportFragmentManager, "dialog")
                    }
                }
        }
    }

    fun genMaKhachHang(): String {

        // The code is "KH" followed by a random number from 100000 to 999999, for example
        // KH482913.
        var userCode = "KH${(100000..999999).random()}"
        mSwipeRefreshLayout.isRefreshing = true

        MyAppication.instance?.db?.let {
            // Uniqueness is checked against the "code" field of the user collection.
            it.collection(Define.COLLECTION_USER)
                .whereEqualTo("code", userCode)
                .get()
                .addOnSuccessListener {
                    mSwipeRefreshLayout.isRefreshing = false
                    // A non-empty result means another user already has this code, so a new one is
                    // generated by calling this method again.
                    if (it != null && !it.isEmpty) {
                        // code already taken, generate another one
                        userCode = genMaKhachHang()
                    }
                }
                .addOnFailureListener {
                    mSwipeRefreshLayout.isRefreshing = false
                }
        }

        return userCode
    }
}
