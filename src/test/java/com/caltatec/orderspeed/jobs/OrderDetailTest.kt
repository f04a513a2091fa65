/*
 * Robolectric tests that drive the order detail screen and the order support screen against
 * Firestore. Each test starts from a registered customer whose wallet and email are set in the
 * Users document before the splash screen opens the tab host. The helpers build that state in a
 * fixed order: register, update the user, start the splash, reach MainActivity, then write the
 * quoted order DH-1, so the order reaches the orders list as a later change. openRow then clicks a
 * link in a list row and returns the screen it started. Firestore reads used by assertions call
 * idle() before taking the task result, and the money fields from backOfficeOrder flow into the
 * displayed amounts and into the payment written to Transactions.
 */
package com.caltatec.orderspeed.jobs

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.SplashActivity
import com.caltatec.orderspeed.adapter.ProductDetailAdapter
import com.caltatec.orderspeed.model.Product
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

class OrderDetailTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Evaluated on every use, because the signed-in user only exists after register runs; a value
     * computed when the test object is built would hit a null in the !! chain.
     */
    private val uid get() = MyAppication.instance!!.user!!.uid!!

    /** A customer whose wallet the back office credited with [money], on the orders tab with the quoted order DH-1. */
    private fun ordersWith(money: Double, status: String = "CHƯA ĐẶT CỌC", deposit: Double = 0.0, email: String = "a@example.com"): MainActivity {
        register("Nguyễn Văn A", "a@example.com")
        // Wallet and email are written before the splash starts, so the app reads them when it
        // loads the user; an empty email here is how one test reaches the missing-email branch.
        db.collection("Users").document(uid).update(mapOf("total_money" to money, "email" to email))
        idle()
        val splash = start(SplashActivity::class.java)
        // Advances the main looper clock by one second, so work the splash posts with a delay runs
        // before next looks for MainActivity.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val main = next(splash, MainActivity::class.java)
        // Written after the tab host is open, so the row only appears if the orders list picks up
        // later changes.
        backOfficeOrder(status = status, deposit = deposit)
        return main
    }

    /**
     * Clicks view [link] in the orders row at [position] and returns the [type] screen that the
     * click started. Rows are newest order first, so when a later DH-2 exists it is position 0 and
     * DH-1 is position 1.
     */
    private fun <T : Activity> MainActivity.openRow(link: Int, type: Class<T>, position: Int = 0): T {
        orders().row(position).findViewById<View>(link).performClick()
        idle()
        return next(this, type)
    }

    /**
     * Opens the detail screen of DH-1 through its journey link, with a default wallet of 1.000.000
     * that covers the 597.500 total.
     */
    private fun detail(money: Double = 1000000.0, status: String = "CHƯA ĐẶT CỌC", deposit: Double = 0.0) =
        ordersWith(money, status, deposit).openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java)

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Null when the field has no error, which the assertNull checks rely on.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()
    private fun Activity.list(id: Int) = findViewById<RecyclerView>(id)

    /**
     * Presses button [which] of the alert shown under the fragment tag dialog; the cast fails if
     * no such fragment is showing.
     */
    private fun FragmentActivity.answerDialog(which: Int) {
        ((supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).dialog as AlertDialog).getButton(which).performClick()
        idle()
    }


    /**
     * idle() lets the Firestore task finish before result is read, because Task.getResult throws
     * on a task that has not completed.
     */
    private fun order() = db.collection("OrderProduct").document("DH-1").get().also { idle() }.result!!
    /**
     * Payments of the signed-in customer, matched by user_id.
     */
    private fun transactions() = db.collection("Transactions").whereEqualTo("user_id", uid).get().also { idle() }.result!!.documents
    /**
     * Support requests filed against DH-1 only.
     */
    private fun supportRequests() = db.collection("RequestSupport").whereEqualTo("order_id", "DH-1").get().also { idle() }.result!!.documents

    @Test
    fun detailShowsTheOrdersAmountsAndOffersToCancelBeforeADeposit() {
        val detail = detail()
        assertEquals("CHƯA ĐẶT CỌC", detail.text(R.id.tvStatus))
        assertEquals("Người nhận: Nguyễn Văn A - 0901234567\nSố 1 Kim Mã, Ba Đình, Hà Nội", detail.text(R.id.tvHinhThucNhanHang))
        assertEquals("Thanh toán DH0001", detail.text(R.id.tvCodeThanhToan))
        // Goods amount is sub_total, (2 × 70 + 1 × 10) ¥ × 3650 = 547.500, shown with dots as
        // thousand separators.
        assertEquals("547.500 đ", detail.text(R.id.tvTienSP))
        assertEquals("30.000 đ", detail.text(R.id.tvTienPhi))
        // shipping_china_cost is 0, and it shows as a text instead of 0 đ.
        assertEquals("Đang cập nhật", detail.text(R.id.tvPhiChina))
        assertEquals("20.000 đ", detail.text(R.id.tvTienPhiVanChuyenNoiDia))
        // Total is 547.500 + 30.000 service + 20.000 domestic shipping = 597.500.
        assertEquals("597.500 đ", detail.text(R.id.tvTongTien))
        // 478.000 is four fifths of the 597.500 total.
        assertEquals("478.000 đ", detail.text(R.id.tvTienCocDuKien))
        assertEquals("0 đ", detail.text(R.id.tvTienCoc))
        // Remaining is total minus deposit_money, here 597.500 − 0.
        assertEquals("597.500 đ", detail.text(R.id.tvSoTienConLai))
        assertEquals("2.5 kg", detail.text(R.id.tvCanNang))
        // The wallet balance has no currency suffix, unlike the order amounts.
        assertEquals("1.000.000", detail.text(R.id.tvSoDuVi))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tvHuyDonHang).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.tvHuyDonHang1).visibility)
    }

    @Test
    fun noCancelOnceDepositedOrCancelled() {
        val main = ordersWith(0.0, status = "Đã Hủy")
        // DH-2 is deposited and created after DH-1, so it takes row 0 and the cancelled DH-1 takes
        // row 1.
        backOfficeOrder("DH-2", "DH0002", deposit = 100000.0, createdAt = "2024-05-03 08:00:00")
        val deposited = main.openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java)
        assertEquals(View.GONE, deposited.findViewById<View>(R.id.tvHuyDonHang).visibility)
        // Row 1 is DH-1 in its cancelled state, where the second cancel button must be gone as
        // well.
        val cancelled = main.openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java, 1)
        assertEquals("Đã Hủy", cancelled.text(R.id.tvStatus))
        assertEquals(View.GONE, cancelled.findViewById<View>(R.id.tvHuyDonHang1).visibility)
    }

    @Test
    fun detailShowsTheJourneyTheProductsByCodeAndTheOrdersSupportThread() {
        // r3 belongs to DH-2 and must not appear in DH-1's thread.
        db.collection("RequestSupport").document("r1").set(mapOf("title" to "Hỏi giá", "content" to "Giá đã gồm phí chưa?",
            "create_at" to "2024-05-02 10:00:00", "order_id" to "DH-1"))
        db.collection("RequestSupport").document("r2").set(mapOf("title" to "Giao hàng", "content" to "Khi nào giao?",
            "create_at" to "2024-05-03 10:00:00", "order_id" to "DH-1"))
        db.collection("RequestSupport").document("r3").set(mapOf("title" to "Khác", "content" to "Đơn khác",
            "create_at" to "2024-05-04 10:00:00", "order_id" to "DH-2"))
        val detail = detail()
        val journey = detail.list(R.id.mRecyclerViewOrderStatus)
        // Journey entries follow sort, not document id: document b (sort 1) comes first although
        // document a was written first.
        assertEquals(2, journey.adapter!!.itemCount)
        assertEquals("CHỜ BÁO GIÁ", journey.row(0).text(R.id.tvStatusName))
        assertEquals("Đơn hàng đang chờ báo giá", journey.row(0).text(R.id.tvMessage))
        // create_at is shown as hour:minute followed by day/month/year.
        assertEquals("08:00 01/05/2024", journey.row(0).text(R.id.tvCreateAt))
        assertEquals("CHƯA ĐẶT CỌC", journey.row(1).text(R.id.tvStatusName))
        // Row 0 is the SP1 product, stored as document b. tvTenSP holds a numbered label, while
        // tvTenSP2 holds the product name.
        val product = detail.list(R.id.mRecyclerViewProduct).row(0)
        assertEquals("Sản phẩm 1", product.text(R.id.tvTenSP))
        assertEquals("Áo khoác", product.text(R.id.tvTenSP2))
        assertEquals("https://item.taobao.com/1", product.text(R.id.tvLinkSP))
        assertEquals("Đỏ", product.text(R.id.tvOption))
        assertEquals("2", product.text(R.id.tvSoLuong))
        assertEquals("70 ¥", product.text(R.id.tvGia))
        // 70 ¥ × 3650 = 255.500, which is the unit price converted and not multiplied by the
        // amount of 2.
        assertEquals("255.500 vnd", product.text(R.id.tvGiaVND))
        assertEquals("size L", product.text(R.id.tvNote))
        assertEquals("MĐV: VD123", product.text(R.id.tvMaDonVan))
        // delivery_status 2 is shown as this text.
        assertEquals("Shop đã gửi hàng", product.text(R.id.tvStatus))
        assertEquals("Giày", detail.list(R.id.mRecyclerViewProduct).row(1).text(R.id.tvTenSP2))
        val thread = detail.list(R.id.mRecyclerViewHoTro)
        assertEquals(2, thread.adapter!!.itemCount)
        // Newest request first, because r2 is later than r1.
        assertEquals("Giao hàng", thread.row(0).text(R.id.tvTitle))
        assertEquals("Khi nào giao?", thread.row(0).text(R.id.tvContent))
        assertEquals("10:00 03/05/2024", thread.row(0).text(R.id.tvCreateAt))
    }

    @Test
    fun tabsSwitchBetweenJourneyPaymentAndSupportAndBackCloses() {
        val detail = detail()
        // Each tab shows its own panel and hides the others.
        detail.click(R.id.tvThanhToan)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.layoutThanhToan).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layoutStatus).visibility)
        detail.click(R.id.tvHoTro)
        // The support tab shows mSwipeRefreshLayout and hides mSwipeRefreshLayout2.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.mSwipeRefreshLayout).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.mSwipeRefreshLayout2).visibility)
        detail.click(R.id.tvHanhTrinh)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.layoutStatus).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.layoutThanhToan).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.mSwipeRefreshLayout).visibility)
        detail.click(R.id.imvBack)
        assertTrue(detail.isFinishing)
    }

    @Test
    fun cancelAfterConfirmingMarksTheOrderCancelled() {
        val detail = detail()
        // The first dialog only asks; the status is written only after the positive button is
        // pressed.
        detail.click(R.id.tvHuyDonHang)
        assertEquals("Bạn chắc chắn muốn hủy đơn hàng này", detail.dialogMessage())
        detail.answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Bạn đã hủy đơn hàng", detail.dialogMessage())
        assertEquals("Đã Hủy", order().get("status"))
    }

    @Test
    fun paymentCodeIsMailedToTheCustomer() {
        val detail = detail()
        // Requests a six-character code mailed to the customer's email, which is read back through
        // otpserver.OtpServer.
        detail.click(R.id.tvLayMaXacThuc)
        assertEquals("Gửi OTP thành công, vui lòng kiểm tra email của bạn", detail.awaitDialog())
        assertEquals(6, otpserver.OtpServer.lastCodeFor("a@example.com")!!.length)
    }

    @Test
    fun paymentCodeNeedsAnEmailAndSendsTheCustomerWithoutOneToTheAccountTab() {
        // An empty email sends the code request into the missing-email branch.
        val main = ordersWith(1000000.0, email = "")
        val detail = main.openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java)
        detail.click(R.id.tvLayMaXacThuc)
        assertEquals("Cập nhật email để thực hiện chức năng này", detail.dialogMessage())
        detail.answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(detail.isFinishing)
        // Confirming closes the detail screen and turns the tab host's pager to page 4.
        assertEquals(4, main.findViewById<ViewPager>(R.id.vpCategory).currentItem)
    }

    @Test
    fun payingWithTheMailedCodeTakesTheDepositFromTheWallet() {
        val detail = detail()
        detail.click(R.id.tvLayMaXacThuc)
        detail.awaitDialog()
        // Types the same code that was mailed.
        detail.type(R.id.edMaXacThuc, otpserver.OtpServer.lastCodeFor("a@example.com")!!)
        detail.click(R.id.tvThanhToanDonHang)
        assertEquals("Thanh toán đơn hàng thành công", detail.dialogMessage())
        // Exactly one payment, for the full 597.500, since the deposit was 0.
        val payment = transactions().single()
        assertEquals("Thanh toán đơn hàng #DH0001", payment.get("content"))
        assertEquals(597500.0, payment.getDouble("money")!!, 0.0)
        // balance records the wallet before paying (1.000.000), while the user document drops to
        // 1.000.000 − 597.500 = 402.500.
        assertEquals(1000000.0, payment.getDouble("balance")!!, 0.0)
        assertEquals(402500.0, db.collection("Users").document(uid).get().also { idle() }.result!!.getDouble("total_money")!!, 0.0)
        assertEquals("402.500", detail.text(R.id.tvSoDuVi))
        assertEquals("ĐÃ ĐẶT CỌC", order().get("status"))
        assertEquals(597500.0, order().getDouble("deposit_money")!!, 0.0)
        // Paying appends a third journey entry.
        assertEquals("ĐÃ ĐẶT CỌC", detail.list(R.id.mRecyclerViewOrderStatus).row(2).text(R.id.tvStatusName))
        assertEquals("0 đ", detail.text(R.id.tvSoTienConLai))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tvHuyDonHang).visibility)
        // A second payment on the now deposited order is refused with a dialog.
        detail.click(R.id.tvThanhToanDonHang)
        assertEquals("Đơn hàng đã được thanh toán", detail.dialogMessage())
    }

    @Test
    fun payingTheRestAddsItToTheEarlierDeposit() {
        val detail = detail(deposit = 100000.0)
        // Sets the code the screen will accept without mailing one.
        storeCode(uid, "123456")
        detail.type(R.id.edMaXacThuc, "123456")
        detail.click(R.id.tvThanhToanDonHang)
        // Only the remainder is charged, 597.500 − 100.000 = 497.500, and deposit_money becomes
        // 100.000 + 497.500 = 597.500.
        assertEquals(497500.0, transactions().single().getDouble("money")!!, 0.0)
        assertEquals(597500.0, order().getDouble("deposit_money")!!, 0.0)
    }

    @Test
    fun walletShortOfTheAmountGetsNoCodeAndPaysNothing() {
        // 500.000 is below the 597.500 total.
        val detail = detail(money = 500000.0)
        // The last mailed code before the click, possibly null, kept to show that no new code is
        // sent.
        val mailed = otpserver.OtpServer.lastCodeFor("a@example.com")
        detail.click(R.id.tvLayMaXacThuc)
        assertEquals("Ví không đủ tiền", ShadowToast.getTextOfLatestToast())
        // Gives any send started off the main thread time to land before the looper is idled, so
        // an unchanged code means nothing was mailed.
        Thread.sleep(300)
        idle()
        assertEquals(mailed, otpserver.OtpServer.lastCodeFor("a@example.com"))
        detail.type(R.id.edMaXacThuc, "123456")
        detail.click(R.id.tvThanhToanDonHang)
        // Payment also checks the wallet, even with a code typed.
        assertEquals("Ví không đủ tiền", detail.dialogMessage())
        assertTrue(transactions().isEmpty())
    }

    @Test
    fun shortWrongOrExpiredCodePaysNothing() {
        val detail = detail()
        // Five characters fail the length check on the field itself, before any code is compared.
        detail.type(R.id.edMaXacThuc, "12345")
        detail.click(R.id.tvThanhToanDonHang)
        assertEquals("Vui lòng nhập đúng mã xác thực gồm 6 ký tự", detail.error(R.id.edMaXacThuc))
        storeCode(uid, "123456")
        // Six characters, but not the stored code.
        detail.type(R.id.edMaXacThuc, "654321")
        detail.click(R.id.tvThanhToanDonHang)
        assertEquals("Sai mã xác thực, vui lòng kiểm tra và thử lại", detail.dialogMessage())
        // Stores the same code again with a third argument that makes it read as expired. The
        // field still holds 654321, so the click retries that code.
        storeCode(uid, "654321", 180000)
        detail.click(R.id.tvThanhToanDonHang)
        assertEquals("Mã xác thực hết hạn, lấy mã xác thực mới và thử lại", detail.dialogMessage())
        assertTrue(transactions().isEmpty())
        assertEquals("CHƯA ĐẶT CỌC", order().get("status"))
    }

    @Test
    fun cancelledOrCompletedOrderIsNotPaid() {
        // DH-1 is cancelled and sits at row 1; DH-2, created later and completed, is row 0.
        val main = ordersWith(1000000.0, status = "ĐÃ HỦY")
        backOfficeOrder("DH-2", "DH0002", status = "ĐÃ HOÀN THÀNH", createdAt = "2024-05-03 08:00:00")
        val cancelled = main.openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java, 1)
        cancelled.click(R.id.tvThanhToanDonHang)
        assertEquals("Đơn hàng đã hủy", cancelled.dialogMessage())
        val completed = main.openRow(R.id.tvHanhTrinh, ChiTietDonHangActivity::class.java)
        completed.click(R.id.tvThanhToanDonHang)
        assertEquals("Đơn hàng đã hoàn thành", completed.dialogMessage())
        assertTrue(transactions().isEmpty())
    }

    @Test
    fun supportRequestNeedsTitleAndContentThenJoinsTheThread() {
        val main = ordersWith(1000000.0)
        // Clicked by hand rather than through openRow, so the test holds the ActivityController
        // and can drive the lifecycle below.
        main.orders().row(0).findViewById<View>(R.id.tvHanhTrinh).performClick()
        idle()
        val screen = Robolectric.buildActivity(ChiTietDonHangActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val detail = screen.get()
        detail.click(R.id.tvHoTro)
        detail.click(R.id.tvSend)
        assertEquals("Vui lòng nhập tiêu đề", detail.error(R.id.edTitle))
        assertEquals("Vui lòng nhập nội dung", detail.error(R.id.edContent))
        assertTrue(supportRequests().isEmpty())
        detail.type(R.id.edTitle, "Đổi màu")
        detail.type(R.id.edContent, "Cho tôi đổi sang màu xanh")
        // performClick without idling, so the Firestore write is still outstanding when the screen
        // goes to the background.
        detail.findViewById<View>(R.id.tvSend).performClick()
        // The customer leaves the screen before the store answers, then comes back.
        screen.pause().saveInstanceState(Bundle()).stop()
        // The write completes while the screen is stopped, and its result must still show once the
        // screen resumes.
        idle()
        screen.restart().resume()
        idle()
        assertEquals("Gửi yêu cầu thành công", detail.dialogMessage())
        val request = supportRequests().single()
        assertEquals("Đổi màu", request.get("title"))
        assertEquals("Cho tôi đổi sang màu xanh", request.get("content"))
        assertEquals(uid, request.get("user_id"))
        assertEquals("Nguyễn Văn A", request.get("user_name"))
        // The title field is cleared after a successful send.
        assertEquals("", detail.text(R.id.edTitle))
        assertEquals("Đổi màu", detail.list(R.id.mRecyclerViewHoTro).row(0).text(R.id.tvTitle))
    }

    @Test
    fun supportScreenShowsTheOrderAndTheContactsAndBackCloses() {
        val support = ordersWith(0.0).openRow(R.id.tvSupport, HoTroActivity::class.java)
        assertEquals("#DH0001", support.text(R.id.tvCode))
        assertEquals("CHƯA ĐẶT CỌC", support.text(R.id.tvStatus))
        // This is update_at of the order, formatted like the journey times.
        assertEquals("09:15 02/05/2024", support.text(R.id.tvUpdateAt))
        assertEquals("0 đ", support.text(R.id.tvDepositMoney))
        assertEquals("Nguyễn Văn A - 0901234567\nSố 1 Kim Mã, Ba Đình, Hà Nội", support.text(R.id.tvRecive))
        // The support screen's pager holds one page.
        assertEquals(1, support.findViewById<ViewPager>(R.id.vpHotro).adapter!!.count)
        support.click(R.id.imvBack)
        assertTrue(support.isFinishing)
    }

    @Test
    fun supportScreenSendsTheRequestAndClosesAfterTheConfirmation() {
        val support = ordersWith(0.0).openRow(R.id.tvSupport, HoTroActivity::class.java)
        support.type(R.id.edContent, "Hàng bị lỗi")
        // Only the title is missing, so only its field gets an error and nothing is written.
        support.click(R.id.tvSend)
        assertEquals("Vui lòng nhập tiêu đề", support.error(R.id.edTitle))
        assertNull(support.error(R.id.edContent))
        assertTrue(supportRequests().isEmpty())
        support.type(R.id.edTitle, "Đổi trả")
        support.click(R.id.tvSend)
        assertEquals("Gửi yêu cầu thành công", support.dialogMessage())
        assertEquals("Hàng bị lỗi", supportRequests().single().get("content"))
        // The negative button of the success dialog closes the screen.
        support.answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(support.isFinishing)
    }

    @Test
    fun leavingTheOrderDetailOrSupportScreenStopsTheirListeners() {
        val main = ordersWith(0.0)
        // Both links open a screen, and each is rebuilt from its intent and passed to
        // assertLeavesNoListener.
        for (link in listOf(R.id.tvHanhTrinh, R.id.tvSupport)) {
            main.orders().row(0).findViewById<View>(link).performClick()
            idle()
            val intent = shadowOf(main).nextStartedActivity
            // The cast is needed because Class.forName returns Class<*>.
            assertLeavesNoListener(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        }
    }

    @Test
    fun aReusedProductRowShowsNothingOfTheProductBefore() {
        val detail = detail()
        // Only the pictures of product a are stored; b1.png never is.
        storeProductPicture("a1.png")
        storeProductPicture("a2.png")
        // a fills every optional field that b leaves empty.
        val a = Product().apply { option = "Đỏ"; delivery_code = "VD123"; images = arrayListOf("a1.png", "a2.png") }
        val b = Product().apply { images = arrayListOf("b1.png") }
        val adapter = ProductDetailAdapter(detail, listOf(a, b), noClicks)
        // Binds one row to a, then to b, as a scrolling list would.
        val row = adapter.reusedRow(FrameLayout(detail), 0, 1)
        idle()
        assertEquals("", row.itemView.text(R.id.tvOption))
        assertEquals("", row.itemView.text(R.id.tvMaDonVan))
        // After binding to b, neither the texts nor the first picture slot keep anything from a.
        assertNull(row.itemView.glideLoad(R.id.imageView1))
        adapter.onBindViewHolder(row, 0)
        idle()
        // The load started into the second picture slot for a.
        val second = row.itemView.glideLoad(R.id.imageView2)
        adapter.onBindViewHolder(row, 1)
        // Rebinding to b, which has only one picture, must not leave a's load in place.
        assertNotSame(second, row.itemView.glideLoad(R.id.imageView2))
    }
}
