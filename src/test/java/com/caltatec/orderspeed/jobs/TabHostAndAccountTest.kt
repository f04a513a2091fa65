/*
 * Robolectric tests that drive MainActivity's five-tab host and its account tab through real
 * clicks, then check the screen and what the app wrote to Firestore, Firebase Storage and Firebase
 * Auth. Each test signs in through an AppTest helper (register, customer or facebookUser). It then
 * moves between activities with shadowOf and calls idle() after each action before asserting. Two
 * nested ContentProviders act as the phone's picture store for the avatar tests. Before each test,
 * Rx's new-thread scheduler is swapped for trampoline; after each test it is reset.
 */
package com.caltatec.orderspeed.jobs

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.MyFirebaseMessagingService
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChonTinhThanhActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.LoginActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.custom.PickImageDialogFragment
import com.caltatec.orderspeed.custom.RequireEmailEventBus
import com.caltatec.orderspeed.fragment.TaiKhoanFragment
import com.caltatec.orderspeed.fragment.ThongBaoBottomSheetFragment
import com.facebook.AccessToken
import com.facebook.login.LoginManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.storage.FirebaseStorage
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Builds on AppTest, whose helpers (register, customer, start, next, click, idle, dialogMessage,
 * awaitDialog, storeCode, placeOrder, receiveResultOf, row) every test here relies on.
 */
class TabHostAndAccountTest : AppTest() {
    /** The app's buses subscribe on a new thread; here they subscribe at once. */
    @Before
    fun subscribeAtOnce() = RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }

    /**
     * RxJavaPlugins.reset() drops every installed hook, so the trampoline handler cannot carry
     * over into test classes that run later in the same JVM.
     */
    @After
    fun resetSchedulers() = RxJavaPlugins.reset()

    /**
     * Reads Users/<uid> straight from Firestore. idle() runs between get() and .result so the Task
     * has finished. The !! throws if the document does not exist, so this is only called after
     * sign-in.
     */
    private fun userDoc(uid: String): Map<String, Any> =
        FirebaseFirestore.getInstance().collection("Users").document(uid).get().also { idle() }.result.data!!

    /**
     * Throws a NullPointerException when nobody is signed in, for example after logout, so the
     * logout test never calls it.
     */
    private fun uid() = MyAppication.instance!!.user!!.uid!!

    /**
     * The tab pager hosts the account fragment, so it is looked up by type among MainActivity's
     * fragments. requireView() throws IllegalStateException if that fragment's view has not been
     * created yet.
     */
    private fun MainActivity.account(): View =
        supportFragmentManager.fragments.filterIsInstance<TaiKhoanFragment>().first().requireView()

    /**
     * Converts to String so assertEquals compares plain text rather than a CharSequence such as a
     * Spannable.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The idle() after the click lets whatever the click listener queued finish before the caller
     * asserts.
     */
    private fun View.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }


    /** A push message as Firebase hands it to the app's messaging service. */
    private fun push(vararg extras: Pair<String, String>) {
        // The extras become the message payload as key/value strings, for example
        // "gcm.notification.body" for the text and "order_id" to tie the message to an order.
        val intent = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
        extras.forEach { intent.putExtra(it.first, it.second) }
        // Creates the service and delivers the intent through onStartCommand as the system would,
        // with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    /** The phone's media store: picture id -> file path; scanning a file (as a camera start does) adds it. */
    class Media : ContentProvider() {
        override fun onCreate() = true
        /**
         * Adds arg under the next free id and returns that id's image URI. Worked example: with
         * "1" and "2" already present, the file is stored under "3" and the reply ends in /3.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
            pictures["${pictures.size + 1}"] = arg!!
            putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${pictures.size}"))
        }
        /**
         * The row holds a single value, so the app must ask for exactly one column:
         * MatrixCursor.addRow throws IllegalArgumentException for any other column count. An
         * unknown id yields a row holding null.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection!!).apply { addRow(arrayOf(pictures[uri.lastPathSegment])) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Nothing here clears this map. Tests that pre-seed "1" and "2" therefore shift the id
             * that a later call() hands out.
             */
            val pictures = HashMap<String, String>()
        }
    }

    /** A gallery whose pictures carry no file path. */
    class CloudPictures : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Writes an 8×8 PNG whatever the file's extension, so "cat.gif" and "cat.jpg" hold identical
     * bytes. Parent folders are created first because the path may come from the app and point
     * into a directory that does not exist yet. Returns the same File.
     */
    private fun photo(file: File): File = file.also {
        it.parentFile!!.mkdirs()
        it.outputStream().use { out -> Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    /** Signs in through Facebook's stand-in ("c@example.com") and returns the tab host. */
    private fun facebookUser(): MainActivity {
        val login = start(LoginActivity::class.java)
        login.click(R.id.layoutFacebook)
        val started = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, AccessToken("fb-1", "c@example.com", "Lê Văn C")))
        idle()
        return next(login, MainActivity::class.java)
    }

    /**
     * Tapping the avatar shows the PickImageDialogFragment tagged "pick". Tapping choice (tvCamera
     * or tvGallery) starts an activity for result, and that intent is returned so the caller can
     * answer it with receiveResult. The needed permission must be granted before this is called.
     */
    private fun MainActivity.pickAvatar(choice: Int): Intent {
        account().tap(R.id.imvAvatar)
        (supportFragmentManager.findFragmentByTag("pick") as PickImageDialogFragment).requireView().tap(choice)
        return shadowOf(this).nextStartedActivityForResult.intent
    }

    @Test
    fun fiveTabsSwitchAndHighlightTheirOwnLabel() {
        val main = register("Nguyễn Văn A", "a@example.com")
        val pager = main.findViewById<ViewPager>(R.id.vpCategory)
        val labels = listOf(R.id.tvHome, R.id.tvQLDongHang, R.id.tvVi, R.id.tvThongTin, R.id.tvTaiKhoan)
        val tabs = listOf(R.id.layoutHome, R.id.layoutQLDonhang, R.id.layoutVi, R.id.layoutThongTin, R.id.layoutTaiKhoan)
        val active = main.getColor(R.color.home_active_color)
        val plain = main.getColor(R.color.text_home_color)
        assertEquals(active, main.findViewById<TextView>(R.id.tvHome).currentTextColor)
        // The order 4, 2, 1, 3, 0 visits every tab once and never in sequence, so a wrong index
        // would show up. Worked example for i = 2: the expected colours are plain, plain, active,
        // plain, plain.
        for (i in listOf(4, 2, 1, 3, 0)) {
            main.click(tabs[i])
            assertEquals(i, pager.currentItem)
            assertEquals(labels.map { if (it == labels[i]) active else plain }, labels.map { main.findViewById<TextView>(it).currentTextColor })
        }
    }

    @Test
    fun tabHostSavesThePushTokenInTheUsersApnKey() {
        register("Nguyễn Văn A", "a@example.com")
        // The app saves the token under the key "apn_key" in the Users document, and the test
        // compares it with the token from FirebaseInstanceId.
        val token = FirebaseInstanceId.getInstance().instanceId.also { idle() }.result.token
        assertEquals(token, userDoc(uid())["apn_key"])
    }

    @Test
    fun pushedMessageShowsTheNoticeSheetWithTheOrderButtonWhenItNamesAnOrder() {
        customer()
        val tabs = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = tabs.get()
        // The activity is paused, its state saved and stopped before the first push, so that
        // message arrives while the tab host is in the background. The sheet is only checked after
        // restart and resume.
        tabs.pause().saveInstanceState(Bundle()).stop()
        push("gcm.notification.body" to "Chào mừng bạn")
        tabs.restart().resume()
        idle()
        var sheet = (main.supportFragmentManager.findFragmentByTag("thongbao") as ThongBaoBottomSheetFragment).requireView()
        assertEquals("Chào mừng bạn", sheet.text(R.id.tvContent))
        // A push without "order_id" hides tvDatCoc. The second push carries one and shows it.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.tvDatCoc).visibility)
        sheet.tap(R.id.tvClose)

        val orderId = placeOrder()
        // This push arrives while the tab host is resumed, so the sheet is looked up again without
        // any lifecycle steps.
        push("gcm.notification.body" to "Đơn hàng đã được báo giá", "order_id" to orderId)
        sheet = (main.supportFragmentManager.findFragmentByTag("thongbao") as ThongBaoBottomSheetFragment).requireView()
        assertEquals("Đơn hàng đã được báo giá", sheet.text(R.id.tvContent))
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.tvDatCoc).visibility)
        sheet.tap(R.id.tvDatCoc)
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(ChiTietDonHangActivity::class.java.name, detail.component!!.className)
        assertEquals(orderId, detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
    }

    @Test
    fun emailRequiredEventOpensTheAccountTab() {
        val main = register("Nguyễn Văn A", "a@example.com")
        // The trampoline handler makes the bus subscription happen at once, so this post is not
        // missed. The tab host answers by moving the pager to index 4, the account tab.
        RequireEmailEventBus.getInstance().postChangeNotificationAction("email")
        idle()
        assertEquals(4, main.findViewById<ViewPager>(R.id.vpCategory).currentItem)
    }

    @Test
    fun accountFormIsFilledFromTheUser() {
        val main = register("Nguyễn Văn A", "a@example.com", phone = "0901234567")
        val account = main.account()
        // edMaKH shows the user's code after a fixed prefix. The receive name and receive phone
        // fields start as copies of the user's own name and phone.
        assertEquals("Mã KH: ${MyAppication.instance!!.user!!.code}", account.text(R.id.edMaKH))
        assertEquals("Nguyễn Văn A", account.text(R.id.edHoTen))
        assertEquals("0901234567", account.text(R.id.edPhone))
        assertEquals("a@example.com", account.text(R.id.edEmail))
        assertEquals("Nguyễn Văn A", account.text(R.id.edReceiveName))
        assertEquals("0901234567", account.text(R.id.edReceivePhone))
        // The email is not focusable for this email-registered user, and layoutChangePass is
        // shown.
        assertFalse(account.findViewById<EditText>(R.id.edEmail).isFocusable)
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.layoutChangePass).visibility)
    }

    @Test
    fun provincePickerSearchesRetriesAndFillsTheCityThenTheDistrictList() {
        val country = FirebaseFirestore.getInstance().collection("Settings").document("Country")
        val cities = country.get().also { idle() }.result.data!!
        country.delete()
        val main = register("Nguyễn Văn A", "a@example.com")
        main.account().tap(R.id.edCity)
        val picker = next(main, ChonTinhThanhActivity::class.java)
        assertEquals(View.VISIBLE, picker.findViewById<View>(R.id.layout_error).visibility)
        country.set(cities) // the back office puts the provinces back
        picker.click(R.id.btnRetry)
        assertEquals(View.GONE, picker.findViewById<View>(R.id.layout_error).visibility)
        val list = picker.findViewById<RecyclerView>(R.id.mRecyclerViewCity)
        list.row(0).performClick()
        assertEquals(View.VISIBLE, list.row(0).findViewById<View>(R.id.imvCheck).visibility)

        val search = picker.findViewById<android.widget.AutoCompleteTextView>(R.id.edSearch)
        search.setText("Đà")
        // Filtering in an AutoCompleteTextView runs off the main thread, so this polls up to 50
        // times with a 50 ms sleep. return@repeat only ends the current pass: later passes still
        // idle but skip the sleep once suggestions exist.
        repeat(50) { idle(); if (search.adapter.count > 0) return@repeat; Thread.sleep(50) }
        assertEquals(1, search.adapter.count)
        search.onItemClickListener.onItemClick(null, null, 0, 0)
        idle()
        // Picking the single suggestion moves the check mark from row 0 to row 2, so only one city
        // is marked at a time.
        assertEquals(View.GONE, list.row(0).findViewById<View>(R.id.imvCheck).visibility)
        assertEquals(View.VISIBLE, list.row(2).findViewById<View>(R.id.imvCheck).visibility)
        picker.onBackPressed()
        // Pressing back in the picker sets its result, and receiveResultOf hands that result to
        // the tab host.
        main.receiveResultOf(picker)
        assertEquals("Đà Nẵng", main.account().text(R.id.edCity))

        main.account().tap(R.id.edDistrict)
        val districts = ShadowDialog.getLatestDialog() as AlertDialog
        // The district list appears only after a city is chosen. Item 2 of that city's list is
        // clicked.
        districts.listView.performItemClick(null, 2, 2)
        idle()
        assertEquals("Sơn Trà", main.account().text(R.id.edDistrict))
    }

    @Test
    fun updateAccountChecksNameAndEmailThenSavesTheForm() {
        val main = register("Nguyễn Văn A", "a@example.com")
        val account = main.account()
        // A name of a single space is rejected, which shows the blank check trims the name.
        account.findViewById<EditText>(R.id.edHoTen).setText(" ")
        account.tap(R.id.tvUpdate)
        assertEquals("Vui lòng nhập đầy đủ họ tên", account.findViewById<EditText>(R.id.edHoTen).error)
        account.findViewById<EditText>(R.id.edHoTen).setText("Nguyễn Văn B")
        // "a@example" has no dot after the @, and the app rejects it. The name error is cleared on
        // this second try.
        account.findViewById<EditText>(R.id.edEmail).setText("a@example")
        account.tap(R.id.tvUpdate)
        assertNull(account.findViewById<EditText>(R.id.edHoTen).error)
        assertEquals("Vui lòng nhập đúng email", account.findViewById<EditText>(R.id.edEmail).error)
        account.findViewById<EditText>(R.id.edEmail).setText("a@example.com")
        account.findViewById<EditText>(R.id.edReceiveAddress).setText("12 Lý Thường Kiệt")
        account.tap(R.id.tvUpdate)
        assertEquals("Cập nhật tài khoản thành công", main.dialogMessage())
        val doc = userDoc(uid())
        assertEquals("Nguyễn Văn B", doc["user_name"])
        assertEquals("12 Lý Thường Kiệt", doc["address"])
        // The in-memory user is updated along with the Firestore document.
        assertEquals("Nguyễn Văn B", MyAppication.instance!!.user!!.user_name)
    }

    @Test
    fun facebookAccountChangingItsEmailNeedsTheMailedCode() {
        val main = facebookUser()
        val account = main.account()
        val uid = uid()
        account.findViewById<EditText>(R.id.edEmail).setText("c.new@example.com")
        account.tap(R.id.tvUpdate)
        // A Facebook account changing its email must confirm with a code: the first update only
        // reveals layoutMaXacThuc and shows a dialog.
        assertEquals(View.VISIBLE, account.findViewById<View>(R.id.layoutMaXacThuc).visibility)
        assertEquals("Bạn cần nhập mã xác thực để thay đổi email của mình", main.dialogMessage())
        // "123" is three characters, and the code must have six.
        account.findViewById<EditText>(R.id.edMaXacThuc).setText("123")
        account.tap(R.id.tvUpdate)
        assertEquals("Vui lòng nhập đúng mã xác thực gồm 6 ký tự", account.findViewById<EditText>(R.id.edMaXacThuc).error)

        account.tap(R.id.tvLayMaXacThuc)
        assertEquals("Gửi OTP thành công, vui lòng kiểm tra email của bạn", main.awaitDialog(main.dialogMessage()))
        // The code is mailed to the current address, not the new one.
        val code = otpserver.OtpServer.lastCodeFor("c@example.com")!!
        // Adding 1 modulo 1000000 and padding to six digits always gives a different code of valid
        // length. For example, 999999 becomes "000000" and 012345 becomes "012346".
        account.findViewById<EditText>(R.id.edMaXacThuc).setText(String.format("%06d", (code.toInt() + 1) % 1000000))
        account.tap(R.id.tvUpdate)
        assertEquals("Sai mã xác thực, vui lòng kiểm tra và thử lại", main.dialogMessage())
        // After a wrong code the stored email is unchanged.
        assertEquals("c@example.com", userDoc(uid)["email"])

        account.findViewById<EditText>(R.id.edMaXacThuc).setText(code)
        account.tap(R.id.tvUpdate)
        assertEquals("Cập nhật tài khoản thành công", main.dialogMessage())
        assertEquals("c.new@example.com", userDoc(uid)["email"])
    }

    @Test
    fun expiredCodeIsRefused() {
        val main = facebookUser()
        val account = main.account()
        account.findViewById<EditText>(R.id.edEmail).setText("c.new@example.com")
        account.tap(R.id.tvUpdate)
        account.tap(R.id.tvLayMaXacThuc)
        main.awaitDialog(main.dialogMessage())
        // three minutes later
        val code = otpserver.OtpServer.lastCodeFor("c@example.com")!!
        // storeCode rewrites the stored code with 180000 as its third argument, and the app then
        // reports the code as expired.
        storeCode(uid(), code, 180000)
        account.findViewById<EditText>(R.id.edMaXacThuc).setText(code)
        account.tap(R.id.tvUpdate)
        assertEquals("Mã xác thực hết hạn, lấy mã xác thực mới và thử lại", main.dialogMessage())
        assertEquals("c@example.com", userDoc(uid())["email"])
    }

    @Test
    fun newAvatarFromTheCameraIsUploadedAndShown() {
        // Registering Media under "media" makes the camera's output URI and the file lookup go
        // through the map above.
        Robolectric.setupContentProvider(Media::class.java, "media")
        val main = register("Nguyễn Văn A", "a@example.com")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val avatar = main.account().findViewById<ImageView>(R.id.imvAvatar)
        val before = avatar.drawable
        val camera = main.pickAvatar(R.id.tvCamera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The app passes a media URI in EXTRA_OUTPUT. Its last segment is the id that Media.call()
        // gave the app's path, so the test writes its photo exactly where the app expects one.
        val file = photo(File(Media.pictures[camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment]!!))
        // Null data mirrors a camera that saved straight to EXTRA_OUTPUT.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        idle()
        assertEquals("Đổi avatar thành công", ShadowToast.getTextOfLatestToast())
        assertEquals("Avatar/${uid()}.jpg", userDoc(uid())["avatar"])
        val stored = FirebaseStorage.getInstance().reference.child("Avatar/${uid()}.jpg").getBytes(Long.MAX_VALUE).also { idle() }.result
        assertArrayEquals(file.readBytes(), stored)
        val shown = { avatar.drawable != null && avatar.drawable !== before }
        // The avatar loads asynchronously, so this polls up to 100 times for a new non-null
        // drawable.
        repeat(100) { idle(); if (shown()) return@repeat; Thread.sleep(50) }
        assertTrue(shown())
    }

    @Test
    fun galleryPictureIsUploadedButAGifIsRefused() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        val dir = RuntimeEnvironment.getApplication().cacheDir
        // Both files hold the same PNG bytes, so refusing id "1" can only depend on its ".gif"
        // name.
        Media.pictures["1"] = photo(File(dir, "cat.gif")).path
        Media.pictures["2"] = photo(File(dir, "cat.jpg")).path
        val main = register("Nguyễn Văn A", "a@example.com")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        var gallery = main.pickAvatar(R.id.tvGallery)
        assertEquals(Intent.ACTION_PICK, gallery.action)
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")))
        idle()
        assertEquals("Không chọn được ảnh", ShadowToast.getTextOfLatestToast())
        // Each picker request is answered once, so a second pick starts a fresh gallery intent.
        gallery = main.pickAvatar(R.id.tvGallery)
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")))
        idle()
        assertEquals("Đổi avatar thành công", ShadowToast.getTextOfLatestToast())
        assertEquals("Avatar/${uid()}.jpg", userDoc(uid())["avatar"])
    }

    @Test
    fun logOutReturnsToTheLoginScreen() {
        val main = register("Nguyễn Văn A", "a@example.com")
        main.account().tap(R.id.edDangXuat)
        next(main, LoginActivity::class.java)
        // Logging out finishes the tab host and clears both the app's user and FirebaseAuth's
        // current user.
        assertTrue(main.isFinishing)
        assertNull(MyAppication.instance!!.user)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun aGalleryPictureWithoutAFilePathIsRefused() {
        Robolectric.setupContentProvider(CloudPictures::class.java, "cloud")
        val main = register("Nguyễn Văn A", "a@example.com")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The cloud URI's cursor has no file-path column, so the app shows the same refusal toast
        // as for the GIF.
        shadowOf(main).receiveResult(main.pickAvatar(R.id.tvGallery), Activity.RESULT_OK, Intent().setData(Uri.parse("content://cloud/1")))
        idle()
        assertEquals("Không chọn được ảnh", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savingTheAccountAnswersAfterTheUserLeftTheApp() {
        customer()
        val tabs = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        val account = tabs.get().account()
        // The save is started and the activity stopped before idle(), so Firestore's reply reaches
        // a stopped screen. The success dialog must still appear after resume.
        account.findViewById<View>(R.id.tvUpdate).performClick()
        tabs.pause().saveInstanceState(Bundle()).stop()
        idle()
        tabs.restart().resume()
        idle()
        assertEquals("Cập nhật tài khoản thành công", tabs.get().dialogMessage())
        // A second save is started and the activity destroyed before it completes. The test only
        // passes if that late reply throws nothing.
        account.findViewById<View>(R.id.tvUpdate).performClick()
        tabs.pause().stop().destroy()
        idle()
    }

    @Test
    fun anAvatarUploadEndingAfterTheScreenClosedIsStillSaved() {
        Robolectric.setupContentProvider(Media::class.java, "media")
        Media.pictures["2"] = photo(File(RuntimeEnvironment.getApplication().cacheDir, "cat.jpg")).path
        customer()
        val tabs = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gallery = tabs.get().pickAvatar(R.id.tvGallery)
        shadowOf(tabs.get()).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")))
        // The upload result arrives and the screen is destroyed before idle(). The avatar path
        // must still reach the Users document.
        tabs.pause().stop().destroy()
        idle()
        assertEquals("Avatar/${uid()}.jpg", userDoc(uid())["avatar"])
    }
}
