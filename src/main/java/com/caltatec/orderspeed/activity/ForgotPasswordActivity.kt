/*
 * Lets a user request a password-reset email. The layout is set in onCreate, then initUI wires two
 * controls: the close icon goes back, and tvRegAcc acts as the submit handler. That handler trims
 * and checks the email, shows the swipe-refresh spinner as a busy indicator while getAuth() sends
 * the reset request, and reports the outcome in a dialog.
 */
package com.caltatec.orderspeed.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        initUI()
    }

    private fun initUI() {
        // The background is set in code through AppCompatResources, which can load vector
        // drawables on older API levels.
        tvRegAcc.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)

        // The swipe gesture is turned off, so the layout only serves as a progress indicator,
        // toggled through isRefreshing below.
        mSwipeRefreshLayout.isEnabled = false

        imvClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        tvRegAcc.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val email = edEmail.text.toString().trim()
                // Empty input fails the first check before Utils.isValidEmail runs. Either failure
                // goes to the else branch, which shows a field error and sends nothing.
                if (email.isNotEmpty() && Utils.isValidEmail(email)) {
                    // Clears any error left from an earlier failed attempt.
                    edEmail.error = null
                    hideVK()
                    mSwipeRefreshLayout.isRefreshing = true
                    getAuth()?.sendPasswordResetEmail(email)
                        ?.addOnCompleteListener {
                            // The spinner is turned off before branching, because this listener
                            // runs once the task finishes, whether it succeeded or failed.
                            mSwipeRefreshLayout.isRefreshing = false
                            if (it.isSuccessful) {
                                val dialog = MFDialogFragment.newInstance(
                                    "",
                                    "Gửi thành công, vui lòng kiểm tra email để đổi mật ",
                                    "",
                                    getString(R.string.title_close)
                                )
                                dialog.show(
                                    supportFragmentManager,
                                    "dialog"
                                )
                            } else {
                                // Every failed task shows this same message, whatever the cause.
                                val dialog = MFDialogFragment.newInstance(
                                    "",
                                    "Sai email hoặc email chưa được đăng ký, vui lòng kiểm tra lại",
                                    "",
                                    getString(R.string.title_close)
                                )
                                dialog.show(
                                    supportFragmentManager,
                                    "dialog"
                                )
                            }
                        }
                } else {
                    // The message is shown on the field itself rather than in a dialog.
                    edEmail.error = "Vui lòng nhập đúng email"
                }
            }
        })


    }

}
