/*
 * Shared fixtures for the order tests, plus Robolectric tests of the orders tab. backOfficeOrder
 * writes an order with its products and journey straight to Firestore, and the tab's list is
 * expected to follow such changes live. orders() finds that list inside the tab fragment, and
 * reusedRow, storeProductPicture, glideLoad and noClicks let an adapter be bound twice to check a
 * recycled row. The tests cover which orders the list keeps (own, not deleted, matching the picked
 * status), where each row link leads, and that later changes never bring back an order the list
 * left out.
 */
package com.caltatec.orderspeed.jobs

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChinhSuaDonHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.adapter.ProductInOrderAdapter
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.fragment.QLDonHangFragment
import com.caltatec.orderspeed.model.Product
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream

/**
 * An order of the signed-in customer as the back office holds it once quoted: the document (fields as
 * SubmitOrderClickListener writes them), its two products and its journey. Returns the document id.
 */
fun AppTest.backOfficeOrder(id: String = "DH-1", code: String = "DH0001", status: String = "CHƯA ĐẶT CỌC",
                            deposit: Double = 0.0, uid: String = MyAppication.instance!!.user!!.uid!!,
                            createdAt: String = "2024-05-01 08:00:00", deleted: Boolean = false): String {
    val order = FirebaseFirestore.getInstance().collection("OrderProduct").document(id)
    // Document ids run against product codes: a holds SP2 and b holds SP1. sub_total below equals
    // (1 × 10 + 2 × 70) ¥ × 3650 = 547.500.
    order.collection("Product").document("a").set(mapOf("code" to "SP2", "name" to "Giày", "link" to "https://item.taobao.com/2",
        "amount" to 1.0, "price" to 10.0, "delivery_status" to 0.0))
    order.collection("Product").document("b").set(mapOf("code" to "SP1", "name" to "Áo khoác", "link" to "https://item.taobao.com/1",
        "option" to "Đỏ", "amount" to 2.0, "price" to 70.0, "note" to "size L", "delivery_code" to "VD123", "delivery_status" to 2.0))
    // Journey ids run against sort in the same way: a has sort 2 and b has sort 1.
    order.collection("Status").document("a").set(mapOf("name" to "CHƯA ĐẶT CỌC", "message" to "Đơn hàng đã được báo giá",
        "slug" to "chua-dat-coc", "sort" to 2, "create_at" to "2024-05-02 09:15:00"))
    order.collection("Status").document("b").set(mapOf("name" to "CHỜ BÁO GIÁ", "message" to "Đơn hàng đang chờ báo giá",
        "slug" to "cho-bao-gia", "sort" to 1, "create_at" to "2024-05-01 08:00:00"))
    // The order document is written last, after its sub-collections. Its total is sub_total +
    // service_cost + shipping_cost = 597.500, and status, deposit, owner, creation time and
    // deleted come from the parameters.
    order.set(mapOf("code" to code, "user_id" to uid, "status" to status, "deleted" to deleted, "shipping_method" to "Tại nhà",
        "receiver_name" to "Nguyễn Văn A", "receiver_phone" to "0901234567", "receiver_address" to "Số 1 Kim Mã",
        "district_name" to "Ba Đình", "city_name" to "Hà Nội", "warehouse_address" to "", "currency_label" to "VND",
        "currency_rate" to 3650.0, "sub_total" to 547500.0, "service_cost" to 30000.0, "shipping_cost" to 20000.0,
        "shipping_china_cost" to 0.0, "deposit_money" to deposit, "product_count" to 2.0, "weight" to 2.5,
        "created_at" to createdAt, "update_at" to "2024-05-02 09:15:00"))
    // Lets the writes complete before the caller asserts.
    idle()
    return id
}

/** Stores a small picture as Images/[name], where product rows download their pictures from. */
fun storeProductPicture(name: String) {
    // A 4 × 4 bitmap encoded as PNG at quality 100.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    // The upload is not awaited here; callers idle afterwards.
    FirebaseStorage.getInstance().reference.child("Images/$name").putStream(png.toByteArray().inputStream())
}

/** The picture load Glide last started into view [id], or null if none was. */
fun View.glideLoad(id: Int): Any? = findViewById<View>(id).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)

/**
 * A listener that ignores clicks, for adapters built outside a screen.
 */
val noClicks = object : CustomAdapterListener { override fun clickItem(position: Int) {} }

/** One row of this adapter bound to [positions] in turn, as a list reuses a row while it scrolls. */
fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.reusedRow(parent: ViewGroup, vararg positions: Int): VH =
    onCreateViewHolder(parent, 0).also { row -> positions.forEach { onBindViewHolder(row, it) } }

/**
 * Returns the order list of the first QLDonHangFragment in the tab host; requireView throws if
 * that fragment has no view yet.
 */
fun MainActivity.orders(): RecyclerView =
    supportFragmentManager.fragments.filterIsInstance<QLDonHangFragment>().first().requireView().findViewById(R.id.mRecyclerViewOrder)

private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

class OrdersTest : AppTest() {
    // Clicks view [id] in the first order row and lets the resulting work run.
    private fun MainActivity.clickRow(id: Int) {
        orders().row(0).findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun myOrdersShowTheirProductsAndTheAmountLeft() {
        val main = customer()
        backOfficeOrder()
        // Of the three orders only DH-1 is listed, because DH-9 belongs to another uid and DH-8 is
        // marked deleted.
        backOfficeOrder("DH-9", "DH0009", uid = "someone-else")
        backOfficeOrder("DH-8", "DH0008", deleted = true)
        assertEquals(1, main.orders().adapter!!.itemCount)
        val row = main.orders().row(0)
        assertEquals("#DH0001", row.text(R.id.tvCode))
        assertEquals("CHƯA ĐẶT CỌC", row.text(R.id.tvStatus))
        assertEquals("09:15 02/05/2024", row.text(R.id.tvUpdateAt))
        assertEquals("597.500 đ", row.text(R.id.tvSoTienConLai))
        // In this list the SP1 product (document b) is the second product row.
        val product = row.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).row(1)
        assertEquals(2, row.findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter!!.itemCount)
        assertEquals("Áo khoác", product.text(R.id.tvTenSP))
        // The amount and the option are joined with a comma, and the amount 2.0 shows as 2.
        assertEquals("2, Đỏ", product.text(R.id.tvOption))
        assertEquals("70 ¥", product.text(R.id.tvGia))
        assertEquals("255.500 vnd", product.text(R.id.tvGiaVND))
        assertEquals("MĐV: VD123", product.text(R.id.tvMaDonVan))
        assertEquals("Shop đã gửi hàng", product.text(R.id.tvStatus))
    }

    @Test
    fun statusFilterShowsOnlyTheOrdersOfThePickedStatus() {
        val main = customer()
        backOfficeOrder()
        // DH-2 was created later, so it heads the list before filtering.
        backOfficeOrder("DH-2", "DH0002", status = "ĐÃ ĐẶT CỌC", deposit = 577500.0, createdAt = "2024-05-03 08:00:00")
        assertEquals("#DH0002", main.orders().row(0).text(R.id.tvCode))
        val tab = main.supportFragmentManager.fragments.filterIsInstance<QLDonHangFragment>().first().requireView()
        tab.findViewById<View>(R.id.layoutStatus).performClick()
        // The status picker is a popup window, found through the application shadow.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val statuses = popup.contentView.findViewById<RecyclerView>(R.id.mRecyclerViewCategory)
        assertEquals(6, statuses.adapter!!.itemCount)
        // Row 2 of the six statuses selects CHƯA ĐẶT CỌC.
        statuses.row(2).performClick()
        idle()
        assertEquals("CHƯA ĐẶT CỌC", tab.text(R.id.tvStatus))
        // A live change to the filtered-out DH-2 must not put it back in the list.
        FirebaseFirestore.getInstance().collection("OrderProduct").document("DH-2").update("update_at", "2024-05-04 10:00:00")
        idle()
        assertEquals(1, main.orders().adapter!!.itemCount)
        assertEquals("#DH0001", main.orders().row(0).text(R.id.tvCode))
        // Row 0 lifts the filter, and both orders return.
        popup.contentView.findViewById<RecyclerView>(R.id.mRecyclerViewCategory).row(0).performClick()
        idle()
        assertEquals(2, main.orders().adapter!!.itemCount)
    }

    @Test
    fun createOrderButtonOpensTheOrderForm() {
        val main = customer()
        main.supportFragmentManager.fragments.filterIsInstance<QLDonHangFragment>().first().requireView()
            .findViewById<View>(R.id.layoutTaoDonHang).performClick()
        next(main, TaoDonHangActivity::class.java)
    }

    @Test
    fun journeyOpensTheOrderDetail() {
        val main = customer()
        backOfficeOrder()
        main.clickRow(R.id.tvHanhTrinh)
        val detail = next(main, ChiTietDonHangActivity::class.java)
        assertEquals("#DH0001", detail.findViewById<TextView>(R.id.tvCode).text.toString())
        // orderID holds the document id DH-1, not the display code DH0001.
        assertEquals("DH-1", detail.orderID)
    }

    @Test
    fun supportOpensTheOrdersSupportScreen() {
        val main = customer()
        backOfficeOrder()
        main.clickRow(R.id.tvSupport)
        val support = next(main, HoTroActivity::class.java)
        assertEquals("#DH0001", support.findViewById<TextView>(R.id.tvCode).text.toString())
        assertEquals("DH-1", support.orderID)
    }

    @Test
    fun editOpensTheEditorOnlyWhileTheOrderIsNotPaid() {
        val main = customer()
        backOfficeOrder()
        // Edit is enabled while the order still waits for a deposit.
        assertTrue(main.orders().row(0).findViewById<View>(R.id.tvEdit).isEnabled)
        main.clickRow(R.id.tvEdit)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ChinhSuaDonHangActivity::class.java.name, intent.component!!.className)
        // The editor receives the document id under HoTroActivity's extra key.
        assertEquals("DH-1", intent.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
        // Once the status changes in Firestore, the row disables edit without the tab being
        // reopened.
        FirebaseFirestore.getInstance().collection("OrderProduct").document("DH-1").update("status", "ĐÃ ĐẶT CỌC")
        idle()
        assertFalse(main.orders().row(0).findViewById<View>(R.id.tvEdit).isEnabled)
    }

    @Test
    fun placingAnOrderSwitchesToTheOrdersTab() {
        val main = customer()
        placeOrder()
        idle()
        // placeOrder leaves the tab host on page 1, where the new order is listed.
        assertEquals(1, main.findViewById<ViewPager>(R.id.vpCategory).currentItem)
        assertEquals(1, main.orders().adapter!!.itemCount)
    }

    @Test
    fun aReusedProductRowShowsNothingOfTheProductBefore() {
        val main = customer()
        storeProductPicture("a1.png")
        // a fills option, amount and delivery code; b leaves them empty, and its picture b1.png is
        // never stored.
        val a = Product().apply { option = "Đỏ"; amount = 2.0; delivery_code = "VD123"; images = arrayListOf("a1.png") }
        val b = Product().apply { images = arrayListOf("b1.png") }
        val row = ProductInOrderAdapter(main, listOf(a, b), noClicks).reusedRow(FrameLayout(main), 0, 1).itemView
        idle()
        // After the row is rebound to b, nothing of a remains.
        assertEquals("", row.text(R.id.tvOption))
        assertEquals("", row.text(R.id.tvMaDonVan))
        assertNull(row.glideLoad(R.id.imageView1))
    }

    @Test
    fun productChangesBringBackNoOrderTheListLeftOut() {
        val main = customer()
        backOfficeOrder()
        // DH-2 is left out by the status picked below, and DH-3 is then marked deleted, so only
        // DH-1 stays.
        backOfficeOrder("DH-2", "DH0002", status = "ĐÃ ĐẶT CỌC")
        backOfficeOrder("DH-3", "DH0003")
        val orders = FirebaseFirestore.getInstance().collection("OrderProduct")
        orders.document("DH-3").update("deleted", true)
        idle()
        main.supportFragmentManager.fragments.filterIsInstance<QLDonHangFragment>().first().requireView().findViewById<View>(R.id.layoutStatus).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.mRecyclerViewCategory).row(2).performClick()
        idle()
        // Changes a product in every order, including the two left out.
        for (id in listOf("DH-1", "DH-2", "DH-3")) orders.document(id).collection("Product").document("a").update("price", 12.0)
        idle()
        assertEquals(1, main.orders().adapter!!.itemCount)
        // The kept order still lists its two products, each once.
        assertEquals(2, main.orders().row(0).findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter!!.itemCount)
    }
}
