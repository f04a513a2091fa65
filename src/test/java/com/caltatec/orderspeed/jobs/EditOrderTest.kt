/*
 * Exercises the order-edit screen ChinhSuaDonHangActivity against Firestore. Each test places an
 * order or uses order DH-1, opens the screen with the order's toString() and its document id, and
 * then drives the views. Afterwards it reads the order, its Product and Status subcollections and
 * the signed-in user back from Firestore to check what saving wrote. Each read calls get(), then
 * idle(), then .result, because a Task's result can only be read once the Task has completed. The
 * later tests check that product documents keep their ids, and that the saved sheet comes back
 * after the activity is recreated and still opens the order.
 */
package com.caltatec.orderspeed.jobs

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChinhSuaDonHangActivity
import com.caltatec.orderspeed.activity.ChonTinhThanhActivity
import com.caltatec.orderspeed.activity.HinhThucNhanHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.SuaSanPhamActivity
import com.caltatec.orderspeed.fragment.DatHangThanhCongBottomSheetFragment
import com.caltatec.orderspeed.model.OrderProduct
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Robolectric

class EditOrderTest : AppTest() {
    /**
     * A getter rather than a stored value, so every access calls FirebaseFirestore.getInstance()
     * again.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /**
     * A wrong id makes findViewById return null, so .text throws instead of failing with an
     * assertion message.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The edit screen of an order placed through the app, opened as the orders tab opens it. */
    private fun editOrder(id: String): ChinhSuaDonHangActivity {
        // Maps the stored document to OrderProduct. The screen then receives that object's
        // toString() under ORDER_PRODUCT_TAG and the raw document id under ORDER_PRODUCT_ID_TAG.
        val order = db.collection("OrderProduct").document(id).get().also { idle() }.result.toObject(OrderProduct::class.java)
        return start(ChinhSuaDonHangActivity::class.java, Intent()
            .putExtra(HoTroActivity.ORDER_PRODUCT_TAG, order.toString())
            .putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, id))
    }

    @Test
    fun theFormIsFilledFromTheOrder() {
        customer()
        // placeOrder's return value is the new order's document id.
        val edit = editOrder(placeOrder(name = "Áo khoác"))
        val screen = edit.window.decorView
        // In this screen the tvDatHang button reads Sửa and acts as the save action.
        assertEquals("Sửa", screen.text(R.id.tvDatHang))
        assertEquals("Áo khoác", edit.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0).text(R.id.tvTenSP2))
        // The placed order is a warehouse pickup, so the warehouse field is filled and the
        // home-delivery block layoutTaiNha is expected to be hidden.
        assertEquals("Tại kho hàng", screen.text(R.id.tvHinhThucNhanHang))
        assertEquals("Kho hàng tại Số 12 Trần Duy Hưng, Cầu Giấy, Hà Nội", screen.text(R.id.edKhoHang))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.layoutTaiNha).visibility)
        assertEquals("Nguyễn Văn A", screen.text(R.id.edPaymentName))
        edit.click(R.id.imvBack)
        assertTrue(edit.isFinishing)
    }

    @Test
    fun savingTheEditsRewritesTheOrderItsProductsAndItsStatus() {
        customer()
        val id = placeOrder(name = "Áo khoác")
        // A status and a note are written before the screen opens, and idle() lets both writes
        // finish. The note must survive the save, and the CHƯA ĐẶT CỌC status must be replaced.
        val status = db.collection("OrderProduct").document(id).collection("Status")
        status.add(hashMapOf<String, Any>("name" to "CHƯA ĐẶT CỌC", "sort" to 2))
        db.collection("OrderProduct").document(id).update("note", "Gói kỹ")
        idle()
        val edit = editOrder(id)

        // The product is edited in SuaSanPhamActivity. Its result is handed back through
        // receiveResultOf, so the row shows the new name before anything is saved.
        edit.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0).findViewById<View>(R.id.imvEdit).performClick()
        val product = next(edit, SuaSanPhamActivity::class.java)
        product.findViewById<LinearLayout>(R.id.layoutSanPham).getChildAt(0).findViewById<EditText>(R.id.edTenSanPham).setText("Áo len")
        product.click(R.id.tvTiepTuc)
        edit.receiveResultOf(product)
        assertEquals("Áo len", edit.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(0).text(R.id.tvTenSP2))

        edit.click(R.id.layoutHinhThucNhanHang)
        val method = next(edit, HinhThucNhanHangActivity::class.java)
        method.click(R.id.layoutTaiNha)
        // Both pickers are closed with back, not a confirm button, before their result is
        // delivered to the edit screen.
        method.onBackPressed()
        edit.receiveResultOf(method)
        edit.click(R.id.edCity)
        val cities = next(edit, ChonTinhThanhActivity::class.java)
        // Row 2 of the city list is the one later stored as city_name Đà Nẵng.
        cities.findViewById<RecyclerView>(R.id.mRecyclerViewCity).row(2).performClick()
        cities.onBackPressed()
        edit.receiveResultOf(cities)
        edit.click(R.id.edDistrict)
        // Districts are picked from an AlertDialog list rather than an activity. Position 2 is
        // later stored as Sơn Trà.
        val districts = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        districts.performItemClick(districts, 2, 2)
        idle()
        // With the receiver address still empty, this first save is expected to be refused with an
        // error on edReceiveAddress. The second save follows typing the address and tapping
        // layoutVCNhanh.
        edit.click(R.id.tvDatHang)
        assertEquals("Nhập địa chỉ người nhận", edit.findViewById<EditText>(R.id.edReceiveAddress).error.toString())
        edit.type(R.id.edReceiveAddress, "7 Bạch Đằng")
        edit.click(R.id.layoutVCNhanh)
        edit.click(R.id.tvDatHang)

        // The success sheet is found by the tag dialog. Its code line is the stored code with a
        // leading #.
        val sheet = edit.supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment
        assertEquals("Đổi thông tin thành công", sheet.requireView().text(R.id.tvTitle))
        val stored = db.collection("OrderProduct").document(id).get().also { idle() }.result
        assertEquals("#${stored.get("code")}", sheet.requireView().text(R.id.tvMaDonHang))
        assertEquals("Tại nhà", stored.get("shipping_method"))
        assertEquals("Đà Nẵng", stored.get("city_name"))
        assertEquals("Sơn Trà", stored.get("district_name"))
        // Switching to home delivery is expected to blank warehouse_name to an empty string
        // instead of keeping the old warehouse.
        assertEquals("", stored.get("warehouse_name"))
        // Tapping layoutVCNhanh before saving is what makes shipping_type read 1.
        assertEquals(1.0, stored.getDouble("shipping_type")!!, 0.0)
        assertEquals("Gói kỹ", stored.get("note"))
        // Only the edited product remains, so the Product subcollection is expected to hold the
        // new list, not the old one plus the new.
        val products = db.collection("OrderProduct").document(id).collection("Product").get().also { idle() }.result.documents
        assertEquals(listOf("Áo len"), products.map { it.get("name") })
        val statuses = status.get().also { idle() }.result.documents
        // The earlier CHƯA ĐẶT CỌC status is gone, and CHỜ BÁO GIÁ is the only status left.
        assertEquals(listOf("CHỜ BÁO GIÁ"), statuses.map { it.get("name") })
        // A status added after the save must stay next to CHỜ BÁO GIÁ, giving two documents. This
        // shows that nothing from the save goes on deleting statuses.
        status.add(hashMapOf<String, Any>("name" to "CHƯA ĐẶT CỌC", "sort" to 2))
        idle()
        assertEquals(2, status.get().also { idle() }.result.size())
        // Saving also copies the new address onto the signed-in user that MyAppication holds.
        assertEquals("7 Bạch Đằng", MyAppication.instance!!.user!!.address)

        // tvDatCoc opens the order detail with the same id and a serialized order that contains
        // the new address, and finishes the edit screen.
        sheet.requireView().findViewById<View>(R.id.tvDatCoc).performClick()
        idle()
        val detail = shadowOf(edit).nextStartedActivity
        assertEquals(ChiTietDonHangActivity::class.java.name, detail.component!!.className)
        assertEquals(id, detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
        assertTrue(detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_TAG)!!.contains("7 Bạch Đằng"))
        assertTrue(edit.isFinishing)
    }

    @Test
    fun savingKeepsEachProductInItsOwnDocumentAndLaterChangesStay() {
        customer()
        // backOfficeOrder provides order DH-1. After an unchanged save, product document a must
        // hold SP2 and b must hold SP1, so each product keeps its own document id.
        backOfficeOrder()
        val edit = editOrder("DH-1")
        edit.click(R.id.tvDatHang)
        assertTrue(edit.supportFragmentManager.findFragmentByTag("dialog") is DatHangThanhCongBottomSheetFragment)
        val products = db.collection("OrderProduct").document("DH-1").collection("Product")
        assertEquals(listOf("SP2", "SP1"), listOf("a", "b").map { products.document(it).get().also { idle() }.result.get("code") })
        // A later change to a saved product must still read back, so the save leaves nothing
        // behind that writes the old product over it.
        products.document("a").update("name", "Giày da")
        idle()
        assertEquals("Giày da", products.document("a").get().also { idle() }.result.get("name"))
    }

    @Test
    fun theSavedSheetComesBackAfterTheScreenIsRecreatedAndOpensTheOrder() {
        customer()
        val id = placeOrder()
        val order = db.collection("OrderProduct").document(id).get().also { idle() }.result.toObject(OrderProduct::class.java)
        // Built with Robolectric.buildActivity instead of start, so that the controller can
        // recreate the activity after saving.
        val edit = Robolectric.buildActivity(ChinhSuaDonHangActivity::class.java, Intent()
            .putExtra(HoTroActivity.ORDER_PRODUCT_TAG, order.toString()).putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, id)).setup().also { idle() }
        edit.get().click(R.id.tvDatHang)
        // After recreation the sheet must be restored under the same tag on the new instance, and
        // its button must still open the order and finish that instance.
        edit.recreate()
        idle()
        val sheet = edit.get().supportFragmentManager.findFragmentByTag("dialog") as DatHangThanhCongBottomSheetFragment
        assertEquals("Đổi thông tin thành công", sheet.requireView().text(R.id.tvTitle))
        sheet.requireView().findViewById<View>(R.id.tvDatCoc).performClick()
        idle()
        assertEquals(id, shadowOf(edit.get()).nextStartedActivity.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
        assertTrue(edit.get().isFinishing)
    }
}
