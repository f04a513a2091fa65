/*
 * Drives the home tab of MainActivity: the product-site list, order search by code, the
 * notification bell, the news card with its pop-up notice, and the bank and support pagers. Each
 * test signs in through customer(), which returns the MainActivity, and reaches the HomeFragment
 * view through home(). It then checks views, started intents, toasts and the clipboard. Firestore
 * writes made during a test are followed by idle() before asserting. The last tests check that
 * destroying a second MainActivity leaves the first one's data updating, and that the home sheets
 * come back after recreation.
 */
package com.caltatec.orderspeed.jobs

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChiTietTinTucActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.activity.ThongBaoActivity
import com.caltatec.orderspeed.fragment.HomeFragment
import com.caltatec.orderspeed.fragment.ThongBaoBottomSheetFragment
import com.caltatec.orderspeed.fragment.ViewOrderBottomSheetFragment
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.Robolectric

class HomeTest : AppTest() {
    /**
     * Takes the first HomeFragment among the activity's fragments. requireView throws if that
     * fragment has no view yet.
     */
    private fun MainActivity.home() = supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().requireView()

    /** The page of a pager that is on screen. */
    private fun ViewPager.shownPage(): View {
        // Pages have no position until the pager is measured and laid out, so both are done at a
        // fixed 1080 by 600. The shown page is then the child whose left edge equals the scroll
        // offset, and first throws if no child matches.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 600)
        return children.first { it.left == scrollX }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun productSitesOpenTheOrderFormOrTheSiteWithItsLinkForTheForm() {
        val main = customer()
        val sites = main.home().findViewById<RecyclerView>(R.id.mRecyclerViewOrder)
        // Row 0 is the app's own order form, and row 1 is Taobao, out of four items.
        assertEquals("Tạo đơn hàng", sites.row(0).text(R.id.tvName))
        assertEquals("Taobao", sites.row(1).text(R.id.tvName))
        assertEquals(4, sites.adapter!!.itemCount)

        sites.row(0).performClick()
        next(main, TaoDonHangActivity::class.java)

        // A site row opens ViewOrderBottomSheetFragment, tagged order, rather than an activity.
        // Its order button then opens the form with the site's https link filled in.
        sites.row(1).performClick()
        idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("order") as ViewOrderBottomSheetFragment
        assertEquals("www.taobao.com", sheet.requireView().text(R.id.tvTitle))
        sheet.requireView().findViewById<View>(R.id.tvDatHang).performClick()
        idle()
        val form = next(main, TaoDonHangActivity::class.java)
        assertEquals("https://www.taobao.com", form.findViewById<EditText>(R.id.edLinkSanPham).text.toString())
    }

    @Test
    fun searchOpensTheOrderWhoseCodeMatchesOrSaysNoneFound() {
        val main = customer()
        val orderId = placeOrder()
        val code = FirebaseFirestore.getInstance().collection("OrderProduct").document(orderId).get().also { idle() }.result.get("code") as String
        val search = main.home().findViewById<EditText>(R.id.edtInputSearch)

        // A code that no order has ends in the not-found toast.
        search.setText("DH000000x")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Không tìm thấy đơn hàng", ShadowToast.getTextOfLatestToast())

        // The code without its first two characters must still find the order. The detail screen
        // gets the order's id and a serialized order that contains the code.
        search.setText(code.substring(2))
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(ChiTietDonHangActivity::class.java.name, detail.component!!.className)
        assertEquals(orderId, detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG))
        assertTrue(detail.getStringExtra(HoTroActivity.ORDER_PRODUCT_TAG)!!.contains(code))
    }

    @Test
    fun bellShowsABadgeForUnreadNoticesAndOpensTheNotices() {
        val main = customer()
        val bell = main.home().findViewById<ImageView>(R.id.imvNotification)
        // createdFromResId tells which drawable resource the bell shows. With no unread notice, it
        // is the plain icon.
        assertEquals(R.drawable.ic_notification, shadowOf(bell.drawable).createdFromResId)
        val uid = MyAppication.instance!!.user!!.uid!!
        // A notice with watched 0 counts as unread. Once idle() lets the write arrive, the bell
        // must switch to the badge icon.
        FirebaseFirestore.getInstance().collection("Users").document(uid).collection("Notification")
            .add(hashMapOf<String, Any>("title" to "Đơn hàng đã được báo giá", "watched" to 0))
        idle()
        assertEquals(R.drawable.ic_notification_badge, shadowOf(bell.drawable).createdFromResId)

        bell.performClick()
        next(main, ThongBaoActivity::class.java)
    }

    @Test
    fun newsCardShowsTheFirstNewsAndOpensItAndTheNoticeMarkedPopUpIsShown() {
        val main = customer()
        val home = main.home()
        assertEquals("Mở rộng kho nhận hàng tại Đà Nẵng", home.text(R.id.tvNewsTitle))
        // The pop-up notice is a ThongBaoBottomSheetFragment tagged thongbao, which is already
        // showing when the home tab is up.
        val popUp = main.supportFragmentManager.findFragmentByTag("thongbao") as ThongBaoBottomSheetFragment
        assertTrue(popUp.requireView().text(R.id.tvContent).startsWith("Các kho hàng nghỉ lễ"))

        home.findViewById<View>(R.id.cardNews).performClick()
        // The card opens the news detail with the title Tin tức and with the news item serialized
        // under NEWS_TAG.
        val news = shadowOf(main).nextStartedActivity
        assertEquals(ChiTietTinTucActivity::class.java.name, news.component!!.className)
        assertEquals("Tin tức", news.getStringExtra(ChiTietTinTucActivity.NEWS_TITLE))
        assertTrue(news.getStringExtra(ChiTietTinTucActivity.NEWS_TAG)!!.contains("Mở rộng kho nhận hàng"))
    }

    @Test
    fun bankPagerShowsTwoAccountsAPageAndCopiesAnAccountNumber() {
        val main = customer()
        val pager = main.home().findViewById<ViewPager>(R.id.vpBank)
        // Two pages, each holding two accounts in tvBankName1 and tvBankName2.
        assertEquals(2, pager.adapter!!.count)
        val page = pager.shownPage()
        assertEquals("Vietcombank", page.text(R.id.tvBankName1))
        assertEquals("Techcombank", page.text(R.id.tvBankName2))

        // The copy icon of the second account puts its number on the clipboard and shows the toast
        // Copied.
        page.findViewById<View>(R.id.imvEdit2).performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("19033445566017", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun supportPagerCallsOrOpensZaloOrMessengerForAContact() {
        val main = customer()
        val page = main.home().findViewById<ViewPager>(R.id.vpHotro).shownPage()
        assertEquals("Trần Minh Đức", page.text(R.id.tvType2))
        // The third contact slot, layoutHoTro3, is hidden on this page.
        assertEquals(View.GONE, page.findViewById<View>(R.id.layoutHoTro3).visibility)

        page.findViewById<View>(R.id.imvPhone2).performClick()
        // These intents are read from the application's shadow. The phone icon uses ACTION_DIAL
        // with a tel: URI, which opens the dialer rather than calling.
        val call = shadowOf(main.application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        assertEquals("tel:0987654321", call.dataString)

        page.findViewById<View>(R.id.imvZalo1).performClick()
        assertEquals("https://zalo.me/0912345678", shadowOf(main.application).nextStartedActivity.dataString)

        page.findViewById<View>(R.id.imvMessenger1).performClick()
        val messenger = shadowOf(main.application).nextStartedActivity
        assertEquals("https://m.me/trang.hotro", messenger.dataString)
        // The Messenger link is pinned to the package com.facebook.orca.
        assertEquals("com.facebook.orca", messenger.`package`)
    }

    @Test
    fun newsCardEmptiesWhenNoNewsIsEnabled() {
        val main = customer()
        // Disabling both news items leaves the card with an empty title instead of the last one
        // shown.
        FirebaseFirestore.getInstance().collection("News").document("tin-1").update("isEnable", false)
        FirebaseFirestore.getInstance().collection("News").document("tin-2").update("isEnable", false)
        idle()
        assertEquals("", main.home().text(R.id.tvNewsTitle))
    }

    @Test
    fun searchPassesOverAnOrderWithoutACode() {
        val main = customer()
        // An order whose code is null must be passed over instead of breaking the search, so even
        // the query DH finds nothing.
        FirebaseFirestore.getInstance().collection("OrderProduct").document(backOfficeOrder()).update("code", null)
        val search = main.home().findViewById<EditText>(R.id.edtInputSearch)
        search.setText("DH")
        search.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertEquals("Không tìm thấy đơn hàng", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aClosedTabHostStopsFollowingNewsBanksAndSupport() {
        val main = customer()
        // A second MainActivity is created and destroyed. The first one's home must still pick up
        // the new title, so destroying one host must not stop another host's listeners.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        val db = FirebaseFirestore.getInstance()
        db.collection("News").document("tin-1").update("title", "Kho mới")
        db.collection("Bank").document("vcb").update("name", "VCB")
        db.collection("Support").document("ho-tro-1").update("name", "Trang")
        idle()
        assertEquals("Kho mới", main.home().text(R.id.tvNewsTitle))
    }

    @Test
    fun homeSheetsComeBackAfterTheScreenIsRecreated() {
        customer()
        val tabs = Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
        // The site sheet is opened before recreating, so that both the thongbao and the order
        // sheets can be checked on the new instance.
        tabs.get().home().findViewById<RecyclerView>(R.id.mRecyclerViewOrder).row(1).performClick()
        idle()
        tabs.recreate()
        idle()
        val popUp = tabs.get().supportFragmentManager.findFragmentByTag("thongbao") as ThongBaoBottomSheetFragment
        assertTrue(popUp.requireView().text(R.id.tvContent).startsWith("Các kho hàng nghỉ lễ"))
        val site = tabs.get().supportFragmentManager.findFragmentByTag("order") as ViewOrderBottomSheetFragment
        assertEquals("www.taobao.com", site.requireView().text(R.id.tvTitle))
    }
}
