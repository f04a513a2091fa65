/*
 * Robolectric tests of the wallet tab (ViFragment), the top-up screen, the withdrawal screen and
 * its bank picker. customerWith sets total_money straight in the Users document, then reopens the
 * app through SplashActivity so the screens start from that balance. Tests then check the
 * formatted amounts on screen and the Firestore documents the app writes: UserOTP/<uid> for mailed
 * codes and Transactions for withdrawals. A withdrawal needs a complete form, an amount within the
 * balance, an email on the user, and a six-digit code that matches and has not expired.
 */
package com.caltatec.orderspeed.jobs

import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChonNganHangActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.NapTienActivity
import com.caltatec.orderspeed.activity.RutTienActivity
import com.caltatec.orderspeed.activity.SplashActivity
import com.caltatec.orderspeed.fragment.ViFragment
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

class WalletTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Throws when no user is signed in, so it is only read after register or customerWith.
     */
    private val uid get() = MyAppication.instance!!.user!!.uid!!

    /** Registers, lets the back office credit [money] to the wallet, and opens the app again. */
    private fun customerWith(money: Double): MainActivity {
        register("Lê Thị Ví", "vi@example.com")
        db.collection("Users").document(uid).update("total_money", money)
        idle()
        val splash = start(SplashActivity::class.java)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return next(splash, MainActivity::class.java)
    }

    private fun MainActivity.wallet() = supportFragmentManager.fragments.filterIsInstance<ViFragment>().first().requireView()

    private fun withdrawal(money: Double): RutTienActivity {
        val main = customerWith(money)
        main.wallet().findViewById<android.view.View>(R.id.layoutRutTien).performClick()
        return next(main, RutTienActivity::class.java)
    }

    /**
     * Fills the four fields the withdrawal requires. edChiNhanh is left empty because no error is
     * ever expected for it.
     */
    private fun RutTienActivity.fill(amount: String = "200000") {
        type(R.id.edTenNganHang, "Vietcombank")
        type(R.id.edTenChuTK, "LE THI VI")
        type(R.id.edSoTaiKhoan, "0123456789")
        type(R.id.edSoTien, amount)
    }

    /** Opens the bank picker, lets [choose] work in it, goes back and hands its result to the withdrawal. */
    private fun RutTienActivity.pickBank(choose: (ChonNganHangActivity) -> Unit) {
        click(R.id.edTenNganHang)
        // peek, unlike the get variant, leaves the intent in the shadow's queue. The request is
        // kept so the picker's reply can be delivered against it.
        val request = shadowOf(this).peekNextStartedActivityForResult().intent
        val picker = next(this, ChonNganHangActivity::class.java)
        choose(picker)
        picker.click(R.id.imvBack)
        // The picker's own result code and intent are forwarded as they stand. When nothing was
        // chosen, the code is RESULT_CANCELED and the intent null, and the field stays empty.
        shadowOf(this).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /**
     * Returns null when the field has no error, which the assertNull checks rely on.
     */
    private fun Activity.error(id: Int) = findViewById<EditText>(id).error?.toString()


    /**
     * data is null when no code has ever been stored for this user.
     */
    private fun otp() = db.collection("UserOTP").document(uid).get().also { idle() }.result!!

    /**
     * Filtered by user_id, so other users' transactions do not count.
     */
    private fun transactions() = db.collection("Transactions").whereEqualTo("user_id", uid).get().also { idle() }.result!!.documents

    @Test
    fun walletShowsNameAndBalanceTheBackOfficeCredited() {
        val wallet = customerWith(1500000.0).wallet()
        assertEquals("Lê Thị Ví", wallet.findViewById<TextView>(R.id.tvUserName).text.toString())
        // Amounts use dots as thousands separators and end in " đ": 1500000.0 becomes "1.500.000
        // đ".
        assertEquals("1.500.000 đ", wallet.findViewById<TextView>(R.id.tvSoDuVi).text.toString())
    }

    @Test
    fun walletHistoryFollowsTheUsersTransactions() {
        val wallet = register("Lê Thị Ví", "vi@example.com").wallet()
        assertEquals("Chưa có giao dịch nào", wallet.findViewById<TextView>(R.id.tvTitle).text.toString())
        db.collection("Transactions").add(mapOf("user_id" to uid, "type" to 0, "money" to 300000.0,
            "content" to "Nạp tiền", "created_at" to "2024-05-01 09:30:00"))
        db.collection("Transactions").add(mapOf("user_id" to "someone-else", "type" to 0, "money" to 1.0))
        idle()
        assertEquals("Lịch sử giao dịch", wallet.findViewById<TextView>(R.id.tvTitle).text.toString())
        val list = wallet.findViewById<RecyclerView>(R.id.mRecyclerViewTransaction)
        // Without measure and layout, the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Nạp tiền", row.findViewById<TextView>(R.id.tvContent).text.toString())
        // A created_at stored as "yyyy-MM-dd HH:mm:ss" is shown as "HH:mm dd/MM/yyyy". A type 0
        // amount gets a leading "+".
        assertEquals("09:30 01/05/2024", row.findViewById<TextView>(R.id.tvCreateAt).text.toString())
        assertEquals("+300.000 đ", row.findViewById<TextView>(R.id.tvMoney).text.toString())
    }

    @Test
    fun topUpFromTheWalletShowsTheBanksAndTheTransferMemo() {
        val main = customerWith(0.0)
        main.wallet().findViewById<android.view.View>(R.id.layoutNapTien).performClick()
        val topUp = next(main, NapTienActivity::class.java)
        val banks = topUp.findViewById<ViewPager>(R.id.vpBank)
        assertEquals(2, banks.adapter!!.count)
        assertEquals(2, topUp.findViewById<com.rd.PageIndicatorView>(R.id.pageIndicator).count)
        // The ViewPager's children need not follow adapter order, so the page is found by the name
        // shown in its first slot.
        val first = (0 until banks.childCount).map { banks.getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tvBankName1).text.toString() == "Vietcombank" }
        assertEquals("Techcombank", first.findViewById<TextView>(R.id.tvBankName2).text.toString())
        val code = MyAppication.instance!!.user!!.code
        // The transfer memo is the user's code followed by " nap tien".
        assertEquals("$code nap tien", topUp.findViewById<TextView>(R.id.tvMaNaptien).text.toString())
        topUp.click(R.id.imvBack)
        assertTrue(topUp.isFinishing)
    }

    @Test
    fun withdrawalFromTheWalletShowsTheBalanceAndGroupsTheAmount() {
        val rut = withdrawal(750000.0)
        assertEquals("750.000 đ", rut.findViewById<TextView>(R.id.tvSoDuVi).text.toString())
        rut.type(R.id.edSoTien, "1234567")
        // Typed digits are regrouped as the user types: 1234567 becomes "1.234.567".
        assertEquals("1.234.567", rut.findViewById<EditText>(R.id.edSoTien).text.toString())
        rut.click(R.id.imvBack)
        assertTrue(rut.isFinishing)
    }

    @Test
    fun bankPickerSearchFillsTheBank() {
        val rut = withdrawal(750000.0)
        rut.pickBank { picker ->
            assertEquals("Chọn ngân hàng", picker.findViewById<TextView>(R.id.tvTitle).text.toString())
            val search = picker.findViewById<android.widget.AutoCompleteTextView>(R.id.edSearch)
            search.setText("Techcom")
            repeat(50) { idle(); if (search.adapter.count > 0) return@repeat; Thread.sleep(50) }
            // "Techcom" matches a single bank. Picking it fills the bank's full name rather than
            // the search text.
            assertEquals(1, search.adapter.count)
            search.onItemClickListener.onItemClick(null, null, 0, 0)
        }
        assertEquals("Ngân hàng TMCP Kỹ thương Việt Nam (Techcombank)", rut.findViewById<EditText>(R.id.edTenNganHang).text.toString())
    }

    @Test
    fun leavingTheBankPickerWithoutAChoiceKeepsTheWithdrawal() {
        val rut = withdrawal(750000.0)
        rut.pickBank { }
        assertEquals("", rut.findViewById<EditText>(R.id.edTenNganHang).text.toString())
    }

    @Test
    fun resetClearsTheWithdrawalButTheOwner() {
        val rut = withdrawal(750000.0)
        rut.fill()
        rut.type(R.id.edChiNhanh, "Hà Nội")
        rut.click(R.id.tvReset)
        for (id in listOf(R.id.edTenNganHang, R.id.edChiNhanh, R.id.edSoTaiKhoan, R.id.edSoTien))
            assertEquals("", rut.findViewById<EditText>(id).text.toString())
        // Reset clears every field except edTenChuTK.
        assertEquals("LE THI VI", rut.findViewById<EditText>(R.id.edTenChuTK).text.toString())
    }

    @Test
    fun codeIsMailedOnlyForACompleteAffordableWithdrawal() {
        // The balance of 150000 lies between the two amounts tried below.
        val rut = withdrawal(150000.0)
        rut.click(R.id.tvLayMaXacThuc)
        assertEquals("Nhập ngân hàng cần rút tiền", rut.error(R.id.edTenNganHang))
        assertEquals("Nhập chủ tài khoản", rut.error(R.id.edTenChuTK))
        assertEquals("Nhập số tài khoản", rut.error(R.id.edSoTaiKhoan))
        assertEquals("Nhập số tiền", rut.error(R.id.edSoTien))
        rut.fill("200000")
        rut.click(R.id.tvLayMaXacThuc)
        // 200000 is more than 150000, so only the amount is flagged, the other errors are cleared,
        // and no code is stored.
        assertEquals("Ví không đủ tiền", rut.error(R.id.edSoTien))
        assertNull(rut.error(R.id.edTenNganHang))
        assertNull(otp().data)
        // 100000 fits within 150000, so a code is mailed and also stored as "token" in
        // UserOTP/<uid>.
        rut.type(R.id.edSoTien, "100000")
        rut.click(R.id.tvLayMaXacThuc)
        assertEquals("Gửi OTP thành công, vui lòng kiểm tra email của bạn", rut.awaitDialog())
        assertEquals(otpserver.OtpServer.lastCodeFor("vi@example.com"), otp().get("token"))
    }

    @Test
    fun withoutAnEmailTheCodeAsksForOne() {
        val rut = withdrawal(750000.0)
        // Only the in-memory user loses its email. The check reads that user, not Firestore.
        MyAppication.instance!!.user!!.email = ""
        rut.fill()
        rut.click(R.id.tvLayMaXacThuc)
        assertEquals("Cập nhật email để thực hiện chức năng này", rut.dialogMessage())
        assertNull(otp().data)
        ((rut.supportFragmentManager.findFragmentByTag("dialog") as androidx.fragment.app.DialogFragment).dialog as androidx.appcompat.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(rut.isFinishing)
    }

    @Test
    fun mailedCodeWithdrawsAndLowersTheBalance() {
        val rut = withdrawal(750000.0)
        rut.fill("200000")
        rut.click(R.id.tvLayMaXacThuc)
        rut.awaitDialog()
        rut.type(R.id.edMaXacThuc, otpserver.OtpServer.lastCodeFor("vi@example.com")!!)
        rut.click(R.id.tvContinue)
        assertEquals("Gửi yêu cầu rút tiền thành công", rut.dialogMessage())
        val written = transactions().single()
        // A withdrawal is stored with type 1, while the deposit in the history test used type 0.
        assertEquals(1L, (written.get("type") as Number).toLong())
        assertEquals(200000.0, (written.get("money") as Number).toDouble(), 0.0)
        assertEquals("Rút tiền: rút 200.000 đ về tài khoản 0123456789 - LE THI VI, ngân hàng Vietcombank", written.get("content"))
        val user = db.collection("Users").document(uid).get().also { idle() }.result!!
        // 750000 − 200000 = 550000, both in the Users document and on screen. This screen shows
        // the new balance without the " đ" suffix.
        assertEquals(550000.0, user.getDouble("total_money")!!, 0.0)
        assertEquals("550.000", rut.findViewById<TextView>(R.id.tvSoDuVi).text.toString())
    }

    @Test
    fun wrongOrExpiredCodeWithdrawsNothing() {
        val rut = withdrawal(750000.0)
        rut.fill("200000")
        // Five characters are refused by the length check before any stored code is compared.
        rut.type(R.id.edMaXacThuc, "12345")
        rut.click(R.id.tvContinue)
        assertEquals("Vui lòng nhập đúng mã xác thực gồm 6 ký tự", rut.error(R.id.edMaXacThuc))
        storeCode(uid, "123456")
        rut.type(R.id.edMaXacThuc, "654321")
        rut.click(R.id.tvContinue)
        assertEquals("Sai mã xác thực, vui lòng kiểm tra và thử lại", rut.dialogMessage())
        // The stored code now matches the typed "654321" but is written with 180000 as its third
        // argument, so the app reports it as expired instead of wrong.
        storeCode(uid, "654321", 180000)
        rut.click(R.id.tvContinue)
        assertEquals("Mã xác thực hết hạn, lấy mã xác thực mới và thử lại", rut.dialogMessage())
        assertTrue(transactions().isEmpty())
    }

    @Test
    fun leavingTheTopUpStopsTheBanksListener() {
        // The top-up screen reads the signed-in user, so a customer is set up before the listener
        // check opens it.
        customer()
        assertLeavesNoListener(NapTienActivity::class.java)
    }
}
