package com.caltatec.orderspeed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.RegisterActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shared steps of the job tests: fresh stand-ins, the main looper, screens as the app opens them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetStandIns() {
        FirebaseFirestore.resetToSeed()
        FirebaseAuth.reset()
        FirebaseStorage.reset()
        otpserver.OtpServer.start()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get().also { idle() }

    /** The screen that [from] opened, which must be of [type], started with the app's own intent. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent?.component?.className)
        return start(type, intent)
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        findViewById<android.view.View>(id).performClick()
        idle()
    }

    /** The message of the MFDialogFragment shown under [tag]. */
    fun FragmentActivity.dialogMessage(tag: String = "dialog"): String? {
        val dialog = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog
        return (dialog as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    /** Signs up through the app's registration screen and returns the tab host it opens. */
    fun register(name: String, email: String, password: String = "secret1", phone: String = "0901234567"): MainActivity {
        val register = start(RegisterActivity::class.java)
        register.type(R.id.edHoTen, name)
        register.type(R.id.edEmail, email)
        register.type(R.id.edPassword, password)
        register.type(R.id.edPhone, phone)
        register.click(R.id.tvRegAcc)
        return next(register, MainActivity::class.java)
    }
}
