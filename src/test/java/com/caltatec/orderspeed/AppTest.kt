package com.caltatec.orderspeed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.HinhThucNhanHangActivity
import com.caltatec.orderspeed.activity.RegisterActivity
import com.caltatec.orderspeed.activity.SplashActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.activity.ThongTinDonHangActivity
import com.caltatec.orderspeed.fragment.DatHangThanhCongBottomSheetFragment
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

/** Shared steps of the job tests: fresh stand-ins, the main looper, screens as the app opens them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun resetStandIns() {
        FirebaseFirestore.resetToSeed()
        FirebaseAuth.reset()
        FirebaseStorage.reset()
        otpserver.OtpServer.start()
        // An exception handed to the thread ends the app on a device; here it fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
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

    /** Waits for the OTP server's answer, which comes back on the main looper, as a dialog other than [old]. */
    fun FragmentActivity.awaitDialog(old: String? = null): String? {
        repeat(100) { idle(); dialogMessage()?.takeIf { it != old }?.let { return it }; Thread.sleep(50) }
        return dialogMessage()
    }

    /** Stores [token] as [uid]'s mailed code, made [ageMillis] ago, where the app's code checks read it. */
    fun storeCode(uid: String, token: String, ageMillis: Long = 0) {
        val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - ageMillis))
        FirebaseFirestore.getInstance().collection("UserOTP").document(uid).set(mapOf("token" to token, "created_at" to createdAt))
    }

    /** The snapshot listeners the store still feeds. */
    fun liveListeners() = FirebaseFirestore::class.java.getDeclaredField("watches").run {
        isAccessible = true
        (get(FirebaseFirestore.getInstance()) as Collection<*>).size
    }

    /** Opens [type] with [intent], lets [use] work on it, leaves it, and checks that it left no snapshot listener behind. */
    fun <T : Activity> assertLeavesNoListener(type: Class<T>, intent: Intent? = null, use: (T) -> Unit = {}) {
        val before = liveListeners()
        val screen = Robolectric.buildActivity(type, intent).setup()
        idle()
        use(screen.get())
        screen.pause().stop().destroy()
        assertEquals(before, liveListeners())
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

    /** A customer who signed up, then opened the app from its launcher (which loads the settings). */
    fun customer(): MainActivity {
        register("Nguyễn Văn A", "a@example.com")
        val splash = start(SplashActivity::class.java)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return next(splash, MainActivity::class.java)
    }

    /** The row at [position] of a list, laid out as on a phone screen. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 4000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Hands the result [screen] finished with to this screen, which opened it for a result. */
    fun Activity.receiveResultOf(screen: Activity) {
        shadowOf(this).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** Places an order of one product to pick up at the first warehouse through the create-order screens; returns its OrderProduct document id. */
    fun placeOrder(name: String = "Áo khoác", link: String = "https://item.taobao.com/1"): String {
        val products = start(TaoDonHangActivity::class.java)
        products.type(R.id.edLinkSanPham, link)
        products.type(R.id.edTenSanPham, name)
        products.type(R.id.edSoLuong, "2")
        products.type(R.id.edGia, "15.5")
        products.click(R.id.tvTiepTuc)
        val order = next(products, ThongTinDonHangActivity::class.java)
        order.orderAtTheFirstWarehouse()
        return (order.supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment).path
    }

    /** Chooses pickup at the first warehouse on this order form, then places the order. */
    fun ThongTinDonHangActivity.orderAtTheFirstWarehouse() {
        click(R.id.layoutHinhThucNhanHang)
        val method = next(this, HinhThucNhanHangActivity::class.java)
        method.click(R.id.layoutKhoHang)
        method.onBackPressed()
        receiveResultOf(method)
        click(R.id.tvDatHang)
    }
}
