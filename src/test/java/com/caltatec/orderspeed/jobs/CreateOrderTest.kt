/*
 * Drives the create-order flow in Robolectric, from the product forms of TaoDonHangActivity
 * through the order information screen, the pickers it opens for a result and the sheet shown once
 * an order is placed. Tests that need a signed-in user call customer() first, so the user's name,
 * phone and the settings are loaded before the forms open. Screens opened for a result are
 * finished with onBackPressed or a button, then handed back with receiveResultOf, which idles the
 * looper so the caller's views update. Checks read the app's Firestore and Storage writes back,
 * along with toasts, field errors, dialogs and the count of live snapshot listeners.
 */
package com.caltatec.orderspeed.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChonTinhThanhActivity
import com.caltatec.orderspeed.activity.HinhThucNhanHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.SuaSanPhamActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.activity.ThongTinDonHangActivity
import com.caltatec.orderspeed.adapter.ProductAdapter
import com.caltatec.orderspeed.custom.CustomViewProduct
import com.caltatec.orderspeed.custom.PickImageDialogFragment
import com.caltatec.orderspeed.fragment.DatHangThanhCongBottomSheetFragment
import com.caltatec.orderspeed.fragment.TaiKhoanFragment
import com.caltatec.orderspeed.model.Product
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class CreateOrderTest : AppTest() {
    /**
     * Read through getInstance on every use rather than kept, so each test sees the store as
     * AppTest reset it.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * One child view per product form, in screen order; the list is a snapshot, so read it again
     * after adding, removing or resetting forms.
     */
    private fun TaoDonHangActivity.forms() = findViewById<LinearLayout>(R.id.layoutSanPham).children.toList()

    /**
     * Looks ids up inside one form view, since every form carries the same ids and an
     * activity-wide lookup would find only the first form's field.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null when the field has no error, otherwise the error text as a String.
     */
    private fun View.error(id: Int) = findViewById<EditText>(id).error?.toString()

    private fun View.fill(name: String, amount: String = "2", price: String = "15.5") {
        type(R.id.edLinkSanPham, "https://item.taobao.com/$name")
        type(R.id.edTenSanPham, name)
        type(R.id.edSoLuong, amount)
        type(R.id.edGia, price)
    }

    /** The order-information screen for one product [name], reached from the product form. */
    private fun orderInformation(name: String = "Áo khoác"): ThongTinDonHangActivity {
        // Opened without an intent, so the first form has no prefilled link and fill supplies one.
        val products = start(TaoDonHangActivity::class.java)
        products.forms()[0].fill(name)
        // Continue finishes the form screen and starts the order screen, which next() then opens
        // with the app's own intent.
        products.click(R.id.tvTiepTuc)
        return next(products, ThongTinDonHangActivity::class.java)
    }

    /** Picks the city at [row] in the province picker and the first of its districts. */
    private fun ThongTinDonHangActivity.chooseCityAndDistrict(row: Int) {
        click(R.id.edCity)
        val picker = next(this, ChonTinhThanhActivity::class.java)
        // row() lays the list out first, since a list that was never laid out has no view holders
        // to click; row 0 gives Hà Nội and row 1 Hồ Chí Minh, as the tests below check.
        picker.findViewById<RecyclerView>(R.id.mRecyclerViewCity).row(row).performClick()
        // The picker returns its choice as an activity result, so it is backed out of and its
        // result handed to this screen before the district field is tapped.
        picker.onBackPressed()
        receiveResultOf(picker)
        click(R.id.edDistrict)
        // Districts appear as an AlertDialog list, not a new screen, so the latest dialog is taken
        // and its first item clicked: Ba Đình after Hà Nội, Quận 1 after Hồ Chí Minh.
        val districts = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        districts.performItemClick(districts, 0, 0)
        idle()
    }

    @Test
    fun productFormsAreAddedRemovedAndResetWithTheSiteLinkInTheFirst() {
        // The LINK_DON_HANG extra fills only the first form's link.
        val products = start(TaoDonHangActivity::class.java,
            Intent().putExtra(TaoDonHangActivity.LINK_DON_HANG, "https://www.tmall.com"))
        assertEquals("Sản phẩm 1", products.forms()[0].text(R.id.tvTenSP))
        assertEquals("https://www.tmall.com", products.forms()[0].text(R.id.edLinkSanPham))

        // Each tap adds a form numbered after the last one, and added forms start with an empty
        // link.
        products.click(R.id.tvAddProduct)
        products.click(R.id.tvAddProduct)
        assertEquals(listOf("Sản phẩm 1", "Sản phẩm 2", "Sản phẩm 3"), products.forms().map { it.text(R.id.tvTenSP) })
        assertEquals("", products.forms()[1].text(R.id.edLinkSanPham))

        // Labels are not renumbered: removing the second form leaves "Sản phẩm 1" and "Sản phẩm
        // 3".
        products.forms()[1].findViewById<View>(R.id.imvRemove).performClick()
        assertEquals(listOf("Sản phẩm 1", "Sản phẩm 3"), products.forms().map { it.text(R.id.tvTenSP) })

        products.forms()[0].type(R.id.edTenSanPham, "Áo")
        // Reset drops back to one form and clears what was typed, but refills the link from the
        // extra.
        products.click(R.id.tvReset)
        assertEquals(1, products.forms().size)
        assertEquals("", products.forms()[0].text(R.id.edTenSanPham))
        assertEquals("https://www.tmall.com", products.forms()[0].text(R.id.edLinkSanPham))

        // Removing the only form leaves none, and continuing then only shows a toast.
        products.forms()[0].findViewById<View>(R.id.imvRemove).performClick()
        products.click(R.id.tvTiepTuc)
        assertEquals("Vui lòng thêm sản phẩm", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPictureChosenFromTheGalleryGoesToTheSlotTappedAndCanBeRemoved() {
        val picture = File.createTempFile("picture", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(MyAppication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val products = start(TaoDonHangActivity::class.java)
        products.click(R.id.tvAddProduct)
        val second = products.forms()[1]
        // Tapping the second form's second slot opens PickImageDialogFragment under the "pick"
        // tag.
        second.findViewById<View>(R.id.imageView2).performClick()
        idle()
        val pick = products.supportFragmentManager.findFragmentByTag("pick") as PickImageDialogFragment
        pick.requireView().findViewById<View>(R.id.tvGallery).performClick()
        idle()
        // The pending request keeps its request code, so replying to gallery.intent lets
        // receiveResult reach the request the screen made.
        val gallery = shadowOf(products).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, gallery.intent.action)
        // RESULT_OK with a file Uri as data acts as a picture chosen in the gallery.
        shadowOf(products).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.imvRemove2).visibility)
        // Only the tapped form's slot changes; the first form's remove icon stays hidden.
        assertEquals(View.GONE, products.forms()[0].findViewById<View>(R.id.imvRemove2).visibility)
        second.findViewById<View>(R.id.imvRemove2).performClick()
        // Removing hides the icon again, so the slot counts as empty.
        assertEquals(View.GONE, second.findViewById<View>(R.id.imvRemove2).visibility)

        second.fill("Giày")
        products.forms()[0].fill("Áo")
        products.click(R.id.tvTiepTuc)
        val order = next(products, ThongTinDonHangActivity::class.java)
        // The second product's only picture was removed, so its row on the order screen hides the
        // images area.
        assertEquals(View.GONE, order.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(1).findViewById<View>(R.id.layoutImages).visibility)
    }

    @Test
    fun continueMarksEachMissingProductFieldAndBackLeaves() {
        val products = start(TaoDonHangActivity::class.java)
        val form = products.forms()[0]
        // "0" and "0.00" count as missing just like blank fields, so all four fields get their own
        // error at once.
        form.type(R.id.edSoLuong, "0")
        form.type(R.id.edGia, "0.00")
        products.click(R.id.tvTiepTuc)
        assertEquals("Vui lòng nhập đầy đủ thông tin các sản phẩm", ShadowToast.getTextOfLatestToast())
        assertEquals("Nhập link sản phẩm", form.error(R.id.edLinkSanPham))
        assertEquals("Nhập tên sản phẩm", form.error(R.id.edTenSanPham))
        assertEquals("Nhập số lượng sản phẩm", form.error(R.id.edSoLuong))
        assertEquals("Nhập giá sản phẩm", form.error(R.id.edGia))
        // No screen is opened while any field is missing.
        assertNull(shadowOf(products).nextStartedActivity)
        products.click(R.id.imvBack)
        assertTrue(products.isFinishing)
    }

    @Test
    fun continueShowsTheProductsWithTheirPriceInDongAndTheCustomerDetails() {
        // Signs up Nguyễn Văn A with phone 0901234567 and loads the settings that the order screen
        // reads.
        customer()
        val products = start(TaoDonHangActivity::class.java)
        products.forms()[0].fill("Áo khoác")
        products.click(R.id.tvTiepTuc)
        // Continuing finishes the form screen, so backing out of the order screen does not return
        // to it.
        assertTrue(products.isFinishing)
        val order = next(products, ThongTinDonHangActivity::class.java)
        val row = order.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0)
        assertEquals("Áo khoác", row.text(R.id.tvTenSP2))
        // tvGiaVND shows the unit price, not the line total, times 3650: 15.5 × 3650 = 56575,
        // written with a dot between thousands; the two items together would have shown 113.150.
        assertEquals("15.5 ¥", row.text(R.id.tvGia))
        assertEquals("56.575 vnd", row.text(R.id.tvGiaVND))
        // Payment name and receiver phone are prefilled from the signed-up user.
        assertEquals("Nguyễn Văn A", order.findViewById<EditText>(R.id.edPaymentName).text.toString())
        assertEquals("0901234567", order.findViewById<EditText>(R.id.edReceivePhone).text.toString())
    }

    @Test
    fun editingAProductReplacesItInTheOrder() {
        customer()
        val order = orderInformation()
        order.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0).findViewById<View>(R.id.imvEdit).performClick()
        val edit = next(order, SuaSanPhamActivity::class.java)
        val form = edit.findViewById<LinearLayout>(R.id.layoutSanPham).getChildAt(0)
        assertEquals("Sản phẩm 1", form.text(R.id.tvTenSP))
        assertEquals("Áo khoác", form.text(R.id.edTenSanPham))
        // The edit screen shows a single form with its remove icon hidden, so the product cannot
        // be dropped there.
        assertEquals(View.GONE, form.findViewById<View>(R.id.imvRemove).visibility)

        form.type(R.id.edTenSanPham, "")
        edit.click(R.id.tvTiepTuc)
        // The edit screen has its own singular message, unlike the create screen's.
        assertEquals("Vui lòng nhập đầy đủ thông tin sản phẩm", ShadowToast.getTextOfLatestToast())
        form.type(R.id.edTenSanPham, "Áo len")
        form.type(R.id.edSoLuong, "3")
        edit.click(R.id.tvTiepTuc)
        assertTrue(edit.isFinishing)
        // The change reaches the order only through the result, which replaces row 0 instead of
        // adding a row.
        order.receiveResultOf(edit)
        val row = order.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0)
        assertEquals("Áo len", row.text(R.id.tvTenSP2))
        assertEquals("3", row.text(R.id.tvSoLuong))
    }

    @Test
    fun receivingMethodSwitchesBetweenHomeAndTheWarehouseChosen() {
        customer()
        val order = orderInformation()
        order.click(R.id.layoutHinhThucNhanHang)
        val method = next(order, HinhThucNhanHangActivity::class.java)
        val warehouses = method.findViewById<RecyclerView>(R.id.mRecyclerViewWareHouse)
        // The warehouse list stays hidden while home delivery is chosen.
        assertEquals(View.GONE, warehouses.visibility)
        method.click(R.id.layoutKhoHang)
        assertEquals(View.VISIBLE, warehouses.visibility)
        assertEquals(View.VISIBLE, method.findViewById<View>(R.id.imvCheckTaiKhoHang).visibility)
        // Choosing the warehouse option checks the first warehouse by default.
        assertEquals(View.VISIBLE, warehouses.row(0).findViewById<View>(R.id.imvCheck).visibility)
        warehouses.row(1).performClick()
        assertEquals("Kho Hồ Chí Minh", warehouses.row(1).text(R.id.tvCityName))
        assertEquals(View.VISIBLE, warehouses.row(1).findViewById<View>(R.id.imvCheck).visibility)
        // Tapping a row moves the single check to it.
        assertEquals(View.GONE, warehouses.row(0).findViewById<View>(R.id.imvCheck).visibility)
        method.onBackPressed()
        order.receiveResultOf(method)
        assertEquals("Tại kho hàng", order.findViewById<TextView>(R.id.tvHinhThucNhanHang).text.toString())
        assertEquals(View.GONE, order.findViewById<View>(R.id.layoutTaiNha).visibility)
        // The chosen warehouse's address follows "Kho hàng tại" in edKhoHang, and the home address
        // fields are hidden.
        assertEquals("Kho hàng tại Số 88 Cộng Hòa, Tân Bình, Hồ Chí Minh", order.findViewById<EditText>(R.id.edKhoHang).text.toString())

        order.click(R.id.layoutHinhThucNhanHang)
        val again = next(order, HinhThucNhanHangActivity::class.java)
        // Picking home on a second visit switches the order back and shows the address fields
        // again.
        again.click(R.id.layoutTaiNha)
        again.onBackPressed()
        order.receiveResultOf(again)
        assertEquals("Tại nhà", order.findViewById<TextView>(R.id.tvHinhThucNhanHang).text.toString())
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.layoutTaiNha).visibility)
    }

    @Test
    fun provinceAndDistrictAreChosenAndTheirErrorsCleared() {
        customer()
        val order = orderInformation()
        // Placing the order with no city or district shows an error label for each.
        order.click(R.id.tvDatHang)
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.tvCityError).visibility)
        assertEquals(View.VISIBLE, order.findViewById<View>(R.id.tvDistrictError).visibility)
        order.chooseCityAndDistrict(1)
        assertEquals("Hồ Chí Minh", order.findViewById<EditText>(R.id.edCity).text.toString())
        assertEquals("Quận 1", order.findViewById<EditText>(R.id.edDistrict).text.toString())
        // Choosing each value hides its error label.
        assertEquals(View.GONE, order.findViewById<View>(R.id.tvCityError).visibility)
        assertEquals(View.GONE, order.findViewById<View>(R.id.tvDistrictError).visibility)
    }

    @Test
    fun shippingSpeedShowsItsNoteAndBackLeaves() {
        customer()
        val order = orderInformation()
        val note = order.findViewById<TextView>(R.id.tvDescription)
        // Normal shipping is selected on opening, and each option rewrites the same note view.
        assertTrue(note.text.startsWith("Vận chuyển thường"))
        order.click(R.id.layoutVCNhanh)
        assertTrue(note.text.startsWith("Vận chuyển nhanh"))
        order.click(R.id.layoutVCThuong)
        assertTrue(note.text.startsWith("Vận chuyển thường"))
        order.click(R.id.imvBack)
        assertTrue(order.isFinishing)
    }

    @Test
    fun placingAnOrderWritesItsStatusProductsAndPicturesAndShowsTheOrdersTab() {
        val main = customer()
        // A second tab host is built and destroyed before the order is placed; anything tied to it
        // that throws fails the test through AppTest's thread handler, and the tab checks below
        // read the live one from customer().
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val picture = File.createTempFile("picture", ".jpg").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        shadowOf(MyAppication.instance).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val products = start(TaoDonHangActivity::class.java)
        products.forms()[0].fill("Áo khoác")
        products.forms()[0].findViewById<View>(R.id.imageView1).performClick()
        idle()
        (products.supportFragmentManager.findFragmentByTag("pick") as PickImageDialogFragment).requireView().findViewById<View>(R.id.tvGallery).performClick()
        // Gives the first product's first slot the picture with bytes 7, 8, 9.
        shadowOf(products).receiveResult(shadowOf(products).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        products.click(R.id.tvAddProduct)
        products.forms()[1].fill("Giày", amount = "1", price = "100")
        products.click(R.id.tvTiepTuc)
        val order = next(products, ThongTinDonHangActivity::class.java)
        // Row 0 with its first district gives Hà Nội and Ba Đình, as stored below.
        order.chooseCityAndDistrict(0)
        order.type(R.id.edReceiveAddress, "12 Phố Huế")
        order.type(R.id.edNote, "Gọi trước khi giao")
        // Fast shipping is stored as shipping_type 1.0.
        order.click(R.id.layoutVCNhanh)
        order.click(R.id.tvDatHang)

        val sheet = order.supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment
        // Store reads complete on the main looper, so each get() is idled before its result is
        // read.
        val stored = db.collection("OrderProduct").document(sheet.path).get().also { idle() }.result
        val code = stored.get("code") as String
        // The sheet shows the stored order code with a leading #.
        assertEquals("#$code", sheet.requireView().text(R.id.tvMaDonHang))
        assertEquals("CHỜ BÁO GIÁ", stored.get("status"))
        // No warehouse was chosen, so shipping_method is home delivery.
        assertEquals("Tại nhà", stored.get("shipping_method"))
        assertEquals("Hà Nội", stored.get("city_name"))
        assertEquals("Ba Đình", stored.get("district_name"))
        assertEquals("12 Phố Huế", stored.get("receiver_address"))
        assertEquals(1.0, stored.getDouble("shipping_type")!!, 0.0)
        // sub_total sums amount × price over both products, then multiplies by 3650: (2 × 15.5 +
        // 100) × 3650 = 131 × 3650 = 478150.
        assertEquals((2 * 15.5 + 100) * 3650, stored.getDouble("sub_total")!!, 0.001)
        assertEquals(MyAppication.instance!!.user!!.uid, stored.get("user_id"))

        val statuses = db.collection("OrderProduct").document(sheet.path).collection("Status").get().also { idle() }.result
        // The new order's Status subcollection holds exactly one entry, matching the order's
        // status field.
        assertEquals(listOf("CHỜ BÁO GIÁ"), statuses.documents.map { it.get("name") })
        // Sorted by code because the subcollection read gives no set order; codes are the order
        // code plus -1 and -2 in form order.
        val saved = db.collection("OrderProduct").document(sheet.path).collection("Product").get().also { idle() }.result.documents
            .sortedBy { it.get("code") as String }
        assertEquals(listOf("$code-1", "$code-2"), saved.map { it.get("code") })
        // Only the first product has a picture, named <product document id>_1.jpg, where _1 is the
        // slot that was tapped.
        val image = (saved[0].get("images") as List<*>).single() as String
        assertEquals("${saved[0].id}_1.jpg", image)
        // The picture is uploaded under Images/ with the picked file's bytes; getBytes(100) allows
        // at most 100 bytes.
        val uploaded = FirebaseStorage.getInstance().reference.child("Images/$image").getBytes(100).also { idle() }.result
        assertArrayEquals(byteArrayOf(7, 8, 9), uploaded)

        // Placing the order also saves the receiver address to the user's document and the chosen
        // district to the in-memory user.
        val user = db.collection("Users").document(MyAppication.instance!!.user!!.uid!!).get().also { idle() }.result
        assertEquals("12 Phố Huế", user.get("address"))
        assertEquals("Ba Đình", MyAppication.instance!!.user!!.district_name)
        // The live tab host switches to its second page, and its account tab shows the new
        // address.
        assertEquals(1, main.findViewById<androidx.viewpager.widget.ViewPager>(R.id.vpCategory).currentItem)
        val account = main.supportFragmentManager.fragments.first { it is TaiKhoanFragment }.requireView()
        assertEquals("12 Phố Huế", account.text(R.id.edReceiveAddress))
    }

    @Test
    fun placingAnOrderMarksEachMissingFieldOrSaysOffline() {
        customer()
        val order = orderInformation()
        // The four name and phone fields are emptied; the address was never typed, so all five
        // fields get errors.
        order.type(R.id.edPaymentName, "")
        order.type(R.id.edPaymentPhone, "")
        order.type(R.id.edReceiveName, "")
        order.type(R.id.edReceivePhone, "")
        order.click(R.id.tvDatHang)
        val screen = order.window.decorView
        assertEquals("Nhập họ tên người thanh toán", screen.error(R.id.edPaymentName))
        assertEquals("Nhập số điện thoại người thanh toán", screen.error(R.id.edPaymentPhone))
        assertEquals("Nhập họ tên người nhận hàng", screen.error(R.id.edReceiveName))
        assertEquals("Nhập số điện thoại người nhận", screen.error(R.id.edReceivePhone))
        assertEquals("Nhập địa chỉ người nhận", screen.error(R.id.edReceiveAddress))
        // With errors present, no sheet is shown under the "dialog" tag.
        assertNull(order.supportFragmentManager.findFragmentByTag("dialog"))

        // Without an active network the order is refused with the connection-failure message, in a
        // dialog under the same "dialog" tag.
        shadowOf(order.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        order.click(R.id.tvDatHang)
        assertEquals(order.getString(R.string.message_connection_fail), order.dialogMessage())
    }

    @Test
    fun theOrderPlacedSheetOpensTheOrderOrClosesTheForm() {
        customer()
        val order = orderInformation()
        order.orderAtTheFirstWarehouse()
        val sheet = order.supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment
        sheet.requireView().findViewById<View>(R.id.tvDatCoc).performClick()
        // The order behind the sheet is loaded first, so the looper is idled before the next
        // screen is read.
        idle()
        val detail = shadowOf(order).nextStartedActivity
        assertEquals(ChiTietDonHangActivity::class.java.name, detail.component!!.className)
        // The detail screen gets the order's document id and the order itself as text that names
        // the chosen warehouse, Kho Hà Nội.
        assertEquals(sheet.path, detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
        assertTrue(detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_TAG)!!.contains("Kho Hà Nội"))
        // The order screen finishes once the detail screen is opened.
        assertTrue(order.isFinishing)
    }

    @Test
    fun cityRetriesKeepOneListenerAndLeavingStopsIt() {
        // Emptying the cached city list makes the picker need the store again.
        MyAppication.instance!!.listCities!!.clear()
        // Counted before the picker opens, so the check inside compares against the screen's own
        // listener.
        val before = liveListeners()
        assertLeavesNoListener(ChonTinhThanhActivity::class.java) {
            it.click(R.id.btnRetry)
            it.click(R.id.btnRetry)
            // Two retries leave one listener for the screen, not one per retry;
            // assertLeavesNoListener then checks that destroying the screen removes it.
            assertEquals(before + 1, liveListeners())
        }
    }

    @Test
    fun aReusedProductRowGetsNoPictureOfTheProductBefore() {
        val screen = start(TaoDonHangActivity::class.java)
        // Only a1.png exists in storage, so any picture that reaches the row after it serves b can
        // only be a's.
        storeProductPicture("a1.png")
        val a = Product().apply { images = arrayListOf("a1.png") }
        val b = Product().apply { images = arrayListOf("b1.png") }
        val row = ProductAdapter(screen, listOf(a, b), noClicks).reusedRow(FrameLayout(screen), 0, 1).itemView
        // Idling lets any load started for a finish before imageView1 is checked.
        idle()
        assertNull(row.glideLoad(R.id.imageView1))
    }

    @Test
    fun aPictureArrivingAfterTheFormClosedIsDropped() {
        storeProductPicture("a1.png")
        val screen = Robolectric.buildActivity(TaoDonHangActivity::class.java).setup()
        (screen.get().forms()[0] as CustomViewProduct).setImage1("a1.png")
        // The screen is destroyed before the looper runs, so the load completes only after the
        // screen is gone; anything that throws then fails the test.
        screen.destroy()
        idle()
        // Reaching this line with the screen destroyed and no exception is the whole check.
        assertTrue(screen.get().isDestroyed)
    }

    @Test
    fun closingTheOrderPlacedSheetBeforeTheOrderLoadsOpensNothing() {
        customer()
        val order = orderInformation()
        order.orderAtTheFirstWarehouse()
        val sheet = (order.supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment).requireView()
        sheet.findViewById<View>(R.id.tvDatCoc).performClick()
        // Close is tapped before the looper runs, so the order load started by tvDatCoc is still
        // pending.
        sheet.findViewById<View>(R.id.tvClose).performClick()
        // Carries out the sheet's dismissal before the pending load finishes.
        order.supportFragmentManager.executePendingTransactions()
        idle()
        // Once the sheet is closed, the finished load opens no detail screen, while the order
        // screen still finishes.
        assertNull(shadowOf(order).nextStartedActivity)
        assertTrue(order.isFinishing)
    }
}
