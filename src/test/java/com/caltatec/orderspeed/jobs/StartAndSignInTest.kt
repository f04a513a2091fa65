/*
 * Robolectric tests of app start and account entry: the splash screen, email sign-in, Google and
 * Facebook sign-in, registration and password reset, all against Firebase Auth and the Users
 * collection. Each test starts a screen, types into fields and clicks, then checks the field
 * errors, the dialog under the tag dialog, the latest toast, or the next screen started. Provider
 * sign-in is simulated by answering the screen LoginActivity opened for a result. A first Google
 * or Facebook sign-in is expected to create a Users document whose code starts with KH.
 */
package com.caltatec.orderspeed.jobs

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ForgotPasswordActivity
import com.caltatec.orderspeed.activity.LoginActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.RegisterActivity
import com.caltatec.orderspeed.activity.SplashActivity
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class StartAndSignInTest : AppTest() {
    /**
     * Idles so the read has finished, then returns the document's fields; fails if the document is
     * missing.
     */
    private fun userDoc(uid: String): Map<String, Any> =
        FirebaseFirestore.getInstance().collection("Users").document(uid).get().also { idle() }.result.data!!

    /** Answers the sign-in screen that [login] opened for a result, as Google's or Facebook's would. */
    private fun LoginActivity.answer(requestCode: Int, data: Intent) {
        // Taking the start off the for-result list still leaves it on the general list of started
        // screens.
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).nextStartedActivity // the same start, off the list of screens opened
        // Google is expected with request code 9001, and Facebook with LoginManager.REQUEST_CODE.
        assertEquals(requestCode, started.requestCode)
        // Delivers RESULT_OK with [data] back to LoginActivity, then idles so its sign-in work
        // finishes.
        shadowOf(this).receiveResult(started.intent, Activity.RESULT_OK, data)
        idle()
    }

    /**
     * Presses the negative button of this fragment's alert; the tests use it to dismiss dialogs
     * and to see what closing them does.
     */
    private fun DialogFragment.close() {
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
    }

    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()

    @Test
    fun startWithNobodySignedInLoadsSettingsAndOpensLogin() {
        val splash = start(SplashActivity::class.java)
        // Advances the main looper by one second so the splash's delayed work runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val app = MyAppication.instance!!
        // The splash loads the city list and a positive currency rate into the application object.
        assertTrue(app.listCities.isNotEmpty())
        assertTrue(app.currencyRate > 0)
        val channels = splash.getSystemService(NotificationManager::class.java)
        // It also creates the default notification channel.
        assertNotNull(channels.getNotificationChannel(splash.getString(R.string.default_notification_channel_id)))
        next(splash, LoginActivity::class.java)
    }

    @Test
    fun offlineStartShowsTheConnectionDialogWhoseCloseEndsTheApp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network makes the splash treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val splash = start(SplashActivity::class.java)
        assertEquals(splash.getString(R.string.message_connection_fail), splash.dialogMessage())
        (splash.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).close()
        assertTrue(splash.isFinishing)
        // Nothing was loaded, so the city list stays empty.
        assertTrue(MyAppication.instance!!.listCities.isEmpty())
    }

    @Test
    fun signedInEnabledUserStartsInTheTabHost() {
        register("Nguyễn Văn A", "a@example.com")
        // Dropping the cached user makes the splash load it again for the account that is still
        // signed in.
        MyAppication.instance!!.user = null
        val splash = start(SplashActivity::class.java)
        next(splash, MainActivity::class.java)
        assertEquals("a@example.com", MyAppication.instance!!.user!!.email)
    }

    @Test
    fun disabledUserGetsTheLockedAccountDialogAtStartAndAtSignIn() {
        register("Nguyễn Văn A", "a@example.com")
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // Disables the account in its Users document while it stays signed in.
        FirebaseFirestore.getInstance().collection("Users").document(uid).update("isEnable", false)
        val splash = start(SplashActivity::class.java)
        assertTrue(splash.dialogMessage()!!.startsWith("Tài khoản của bạn đã bị khóa"))
        (splash.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).close()
        assertTrue(splash.isFinishing)

        // The same disabled account is refused at email sign-in too, and no screen is started.
        val login = start(LoginActivity::class.java)
        login.type(R.id.edEmail, "a@example.com")
        login.type(R.id.edPassword, "secret1")
        login.click(R.id.tvSignIn)
        assertTrue(login.dialogMessage()!!.startsWith("Tài khoản của bạn đã bị khóa"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun registeredAccountSignsInAgainToTheTabHost() {
        register("Nguyễn Văn A", "a@example.com")
        val code = MyAppication.instance!!.user!!.code
        // register leaves the customer code in the application's user.
        assertTrue(code.startsWith("KH"))
        val login = start(LoginActivity::class.java)
        // Opening the login screen signs the current account out.
        assertNull(FirebaseAuth.getInstance().currentUser)
        login.type(R.id.edEmail, "a@example.com")
        login.type(R.id.edPassword, "secret1")
        login.click(R.id.tvSignIn)
        next(login, MainActivity::class.java)
        // Signing in again brings back the same code, so the code of an existing document is kept.
        assertEquals(code, MyAppication.instance!!.user!!.code)
    }

    @Test
    fun signInShowsFieldErrorsThenTheFailedSignInDialog() {
        register("Nguyễn Văn A", "a@example.com")
        val login = start(LoginActivity::class.java)
        // An address without a top-level domain fails the email check.
        login.type(R.id.edEmail, "a@example")
        login.type(R.id.edPassword, "secret1")
        login.click(R.id.tvSignIn)
        assertEquals(login.getString(R.string.title_invalid_email), login.error(R.id.edEmail))
        login.type(R.id.edEmail, "a@example.com")
        // Blank spaces count as no password.
        login.type(R.id.edPassword, "  ")
        login.click(R.id.tvSignIn)
        assertEquals(login.getString(R.string.title_invalid_password), login.error(R.id.edPassword))
        login.type(R.id.edPassword, "wrong-pw")
        login.click(R.id.tvSignIn)
        // With valid fields and a wrong password, the dialog appears and the earlier email error
        // is gone.
        assertEquals(login.getString(R.string.title_authen_fail), login.dialogMessage())
        assertNull(login.error(R.id.edEmail))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun firstGoogleSignInCreatesTheUserDocumentWithACustomerCode() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.layoutGoogle)
        // The Google answer carries an account with an id, an email and a display name.
        login.answer(9001, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignInAccount("g-1", "b@gmail.com", "Trần Thị B")))
        next(login, MainActivity::class.java)
        val doc = userDoc(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("b@gmail.com", doc["email"])
        assertEquals("Trần Thị B", doc["user_name"])
        // The code is KH followed by six digits.
        assertTrue(Regex("KH\\d{6}").matches(doc["code"] as String))
    }

    @Test
    fun cancelledGoogleSignInLeavesTheUserOnTheLoginScreen() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.layoutGoogle)
        // An empty result is treated as a failure: a toast reports it, and the login screen stays
        // open.
        login.answer(9001, Intent())
        assertEquals(login.getString(R.string.title_authen_fail), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun firstFacebookSignInCreatesTheUserDocument() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.layoutFacebook)
        // The Facebook answer carries an access token with an id, an email and a name.
        login.answer(LoginManager.REQUEST_CODE, Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, AccessToken("fb-1", "c@example.com", "Lê Văn C")))
        next(login, MainActivity::class.java)
        val doc = userDoc(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("c@example.com", doc["email"])
        assertTrue((doc["code"] as String).startsWith("KH"))
    }

    @Test
    fun cancelledFacebookSignInLeavesTheUserOnTheLoginScreen() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.layoutFacebook)
        login.answer(LoginManager.REQUEST_CODE, Intent())
        // No Firebase account is created when Facebook returns nothing.
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginLinksOpenRegistrationAndPasswordReset() {
        val login = start(LoginActivity::class.java)
        login.click(R.id.tvRegAcc)
        // Register's login link returns to the login screen, which stays open underneath.
        next(login, RegisterActivity::class.java).click(R.id.tvLogin)
        login.click(R.id.tvForgotPassword)
        next(login, ForgotPasswordActivity::class.java)
        assertFalse(login.isFinishing)
    }

    @Test
    fun registrationShowsFieldErrorsInOrderAndBackReturnsToLogin() {
        val register = start(RegisterActivity::class.java)
        // Errors are checked one field at a time, starting with the name.
        register.click(R.id.tvRegAcc)
        assertEquals("Vui lòng nhập đầy đủ họ tên", register.error(R.id.edHoTen))
        register.type(R.id.edHoTen, "Nguyễn Văn A")
        register.type(R.id.edEmail, "a@")
        register.click(R.id.tvRegAcc)
        // Fixing the name clears its error, and the check moves on to the email.
        assertNull(register.error(R.id.edHoTen))
        assertEquals("Vui lòng nhập đúng email", register.error(R.id.edEmail))
        register.type(R.id.edEmail, "a@example.com")
        // Seven characters with the spaces but five without, under the six-character minimum, so
        // surrounding spaces do not count toward it.
        register.type(R.id.edPassword, " 12345 ")
        register.click(R.id.tvRegAcc)
        assertNull(register.error(R.id.edEmail))
        assertEquals("Vui lòng nhập mật khẩu gồm tối thiểu 6 ký tự", register.error(R.id.edPassword))
        // No account is created while any field fails.
        assertNull(FirebaseAuth.getInstance().currentUser)
        register.click(R.id.tvLogin)
        assertTrue(register.isFinishing)
    }

    @Test
    fun newAccountGetsItsUserDocumentThenTheTabHost() {
        register("Nguyễn Văn A", "a@example.com", phone = "0901234567")
        val doc = userDoc(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals("Nguyễn Văn A", doc["user_name"])
        assertEquals("Nguyễn Văn A", doc["receiver_name"])
        assertEquals("0901234567", doc["receiver_phone"])
        // queryable holds the full name split into its words.
        assertEquals(listOf("Nguyễn", "Văn", "A"), doc["queryable"])
        assertEquals(MyAppication.instance!!.user!!.code, doc["code"])
    }

    @Test
    fun registeringAnEmailAlreadyUsedShowsTheFailureDialog() {
        register("Nguyễn Văn A", "a@example.com")
        val register = start(RegisterActivity::class.java)
        register.type(R.id.edHoTen, "Người Khác")
        register.type(R.id.edEmail, "a@example.com")
        register.type(R.id.edPassword, "another1")
        register.click(R.id.tvRegAcc)
        // An email already registered fails at Auth and shows the failure dialog, with no screen
        // started.
        assertEquals(register.getString(R.string.title_false_to_register), register.dialogMessage())
        assertNull(shadowOf(register).nextStartedActivity)
    }

    @Test
    fun passwordResetAnswersKnownUnknownAndMalformedEmails() {
        register("Nguyễn Văn A", "a@example.com")
        val reset = start(ForgotPasswordActivity::class.java)
        reset.type(R.id.edEmail, "a@example")
        // On this screen tvRegAcc is the send button.
        reset.click(R.id.tvRegAcc)
        assertEquals("Vui lòng nhập đúng email", reset.error(R.id.edEmail))
        // A malformed email stops at the field, without any dialog.
        assertNull(reset.dialogMessage())
        // An unknown address gets a dialog, which is closed before a registered address is tried.
        reset.type(R.id.edEmail, "nobody@example.com")
        reset.click(R.id.tvRegAcc)
        assertEquals("Sai email hoặc email chưa được đăng ký, vui lòng kiểm tra lại", reset.dialogMessage())
        (reset.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).close()
        // A registered address gets the success dialog and no field error.
        reset.type(R.id.edEmail, "a@example.com")
        reset.click(R.id.tvRegAcc)
        assertEquals("Gửi thành công, vui lòng kiểm tra email để đổi mật ", reset.dialogMessage())
        assertNull(reset.error(R.id.edEmail))
        // The close icon finishes the reset screen.
        reset.click(R.id.imvClose)
        assertTrue(reset.isFinishing)
    }
}
