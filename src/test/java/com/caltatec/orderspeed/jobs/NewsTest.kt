/*
 * Tests the information tab's news, guide, bank and support pagers, the news list TinTucActivity
 * for a given type, and the article screen ChiTietTinTucActivity. information() registers a user,
 * switches MainActivity to the information tab, and returns both the activity and the
 * ThongTinFragment view. Pager helpers walk the pager's children and compare them as a sorted list
 * or find a page by its text, so the order in which pages were created does not matter. The list
 * helpers lay the RecyclerView out by hand so that view holders exist for the rows being checked.
 */
package com.caltatec.orderspeed.jobs

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietTinTucActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.TinTucActivity
import com.caltatec.orderspeed.adapter.TinTucAdapter
import com.caltatec.orderspeed.fragment.ThongTinFragment
import com.google.firebase.firestore.FirebaseFirestore
import com.caltatec.orderspeed.model.News
import com.rd.PageIndicatorView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.Robolectric

class NewsTest : AppTest() {
    /**
     * The user is registered with a name and an email, and layoutThongTin switches to the
     * information tab.
     */
    private fun information(): Pair<MainActivity, View> {
        val main = register("Phạm Tin", "tin@example.com")
        main.click(R.id.layoutThongTin)
        return main to main.supportFragmentManager.fragments.filterIsInstance<ThongTinFragment>().first().requireView()
    }

    /** The page of [pager] whose view [id] shows [text]. */
    private fun page(pager: ViewPager, id: Int, text: String): View =
        (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.findViewById<TextView>(id)?.text.toString() == text }

    /**
     * Sorted, so that the assertion does not depend on the order in which the pager created its
     * children.
     */
    private fun texts(pager: ViewPager, id: Int) =
        (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(id).text.toString() }.sorted()

    /**
     * Asserts that the indicator has as many dots as the pager's adapter has pages, then returns
     * that count.
     */
    private fun pages(view: View, pager: Int, indicator: Int): Int {
        assertEquals(view.findViewById<ViewPager>(pager).adapter!!.count, view.findViewById<PageIndicatorView>(indicator).count)
        return view.findViewById<PageIndicatorView>(indicator).count
    }

    /**
     * Opens the news list for one type, passed under TYPE_NEWS.
     */
    private fun list(type: Int): TinTucActivity =
        start(TinTucActivity::class.java, Intent().putExtra(TinTucActivity.TYPE_NEWS, type))

    /**
     * measure(0, 0) passes unspecified specs, and the 1000 by 3000 layout leaves room for the
     * rows, so holders exist for findViewHolderForAdapterPosition.
     */
    private fun rows(screen: TinTucActivity): RecyclerView =
        screen.findViewById<RecyclerView>(R.id.mRecyclerViewTinTuc).apply { measure(0, 0); layout(0, 0, 1000, 3000) }

    /**
     * Throws if position i has no bound holder, since findViewHolderForAdapterPosition then
     * returns null.
     */
    private fun RecyclerView.title(i: Int) = findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvNewsTitle).text.toString()

    @Test
    fun informationTabShowsEnabledNewsAndGuides() {
        val (_, view) = information()
        // Two enabled items of each kind give two pages and two indicator dots for both pagers.
        assertEquals(2, pages(view, R.id.vpNews1, R.id.pageIndicatorNews1))
        assertEquals(2, pages(view, R.id.vpHuongDan, R.id.pageIndicatorNews2))
        assertEquals(listOf("Mở rộng kho nhận hàng tại Đà Nẵng", "Tỷ giá nhân dân tệ tuần này"), texts(view.findViewById(R.id.vpNews1), R.id.tvTitle))
        assertEquals("Hướng dẫn nạp tiền vào ví", page(view.findViewById(R.id.vpHuongDan), R.id.tvNewsTitle, "Hướng dẫn nạp tiền vào ví")
            .findViewById<TextView>(R.id.tvNewsTitle).text.toString())
    }

    @Test
    fun tappingAGuideCardOpensThatArticle() {
        val (main, view) = information()
        page(view.findViewById(R.id.vpHuongDan), R.id.tvNewsTitle, "Hướng dẫn nạp tiền vào ví").findViewById<View>(R.id.cardview).performClick()
        val article = next(main, ChiTietTinTucActivity::class.java)
        assertEquals("Hướng dẫn nạp tiền vào ví", article.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun moreOpensTheListOfThatType() {
        val (main, view) = information()
        view.findViewById<View>(R.id.imvMoreHuongDan).performClick()
        assertEquals("Hướng dẫn", next(main, TinTucActivity::class.java).findViewById<TextView>(R.id.tvTitle).text.toString())
        view.findViewById<View>(R.id.imvMoreNews).performClick()
        assertEquals("Tin tức", next(main, TinTucActivity::class.java).findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun informationTabShowsBankAccountsAndSupportContacts() {
        val (_, view) = information()
        assertEquals(2, pages(view, R.id.vpBank, R.id.pageIndicator))
        assertEquals(1, pages(view, R.id.vpHotro, R.id.pageIndicatorHotro))
        val banks = view.findViewById<ViewPager>(R.id.vpBank)
        assertEquals("BIDV", page(banks, R.id.tvBankName1, "BIDV").findViewById<TextView>(R.id.tvBankName1).text.toString())
        val support = view.findViewById<ViewPager>(R.id.vpHotro).getChildAt(0)
        assertEquals("0987654321", support.findViewById<TextView>(R.id.tvPhone2).text.toString())
        assertEquals(View.GONE, support.findViewById<View>(R.id.layoutHoTro3).visibility)
    }

    @Test
    fun noticeListShowsOnlyEnabledNoticesAndOpensOne() {
        // Type 3 is the notice list titled Thông báo. It lists only enabled notices, and one is
        // expected here.
        val screen = list(3)
        assertEquals("Thông báo", screen.findViewById<TextView>(R.id.tvTitle).text.toString())
        val rows = rows(screen)
        assertEquals(1, rows.adapter!!.itemCount)
        assertEquals("Lịch nghỉ lễ", rows.title(0))
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        next(screen, ChiTietTinTucActivity::class.java)
    }

    @Test
    fun noticeWithoutContentOpensWithItsTitle() {
        // A notice with only a title, written before the list opens. It must still open in the
        // article screen, where its title is shown. The row is searched among the first two
        // positions.
        FirebaseFirestore.getInstance().collection("News").document("ngan").set(mapOf("type" to 3, "isEnable" to true, "title" to "Tin ngắn"))
        val screen = list(3)
        val rows = rows(screen)
        rows.findViewHolderForAdapterPosition((0..1).first { rows.title(it) == "Tin ngắn" })!!.itemView.performClick()
        val article = next(screen, ChiTietTinTucActivity::class.java)
        assertEquals("Tin ngắn", article.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun articleShowsItsHtmlAndTitle() {
        val screen = list(1)
        val rows = rows(screen)
        val i = (0 until rows.adapter!!.itemCount).first { rows.title(it) == "Tỷ giá nhân dân tệ tuần này" }
        rows.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
        val article = next(screen, ChiTietTinTucActivity::class.java)
        assertEquals("Tỷ giá nhân dân tệ tuần này", article.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The article body reaches the WebView through loadDataWithBaseURL and is read back from
        // the WebView's shadow.
        assertEquals("<p>Tỷ giá áp dụng cho các đơn hàng tạo từ hôm nay là <b>3.650 đ/¥</b>.</p>",
            shadowOf(article.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun leavingTheNewsListStopsItsListener() = assertLeavesNoListener(TinTucActivity::class.java, Intent().putExtra(TinTucActivity.TYPE_NEWS, 1))

    @Test
    fun aReusedNewsRowShowsNoDescriptionOfTheArticleBefore() {
        val screen = list(1)
        val a = News().apply { title = "Lịch nghỉ lễ"; description = "Nghỉ từ 30/4" }
        val b = News().apply { title = "Bảng giá" }
        // reusedRow is given positions 0 and then 1, so the row ends up bound to b, which has no
        // description. Its description must read empty instead of keeping a's text.
        val row = TinTucAdapter(screen, listOf(a, b), noClicks).reusedRow(FrameLayout(screen), 0, 1).itemView
        assertEquals("", row.findViewById<TextView>(R.id.tvNewsDescription).text.toString())
    }

    @Test
    fun aClosedTabHostStopsFollowingTheInformation() {
        val (_, view) = information()
        // A second MainActivity is created and destroyed while the first one's information view
        // stays open.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        FirebaseFirestore.getInstance().collection("Support").document("ho-tro-1").update("name", "Trang")
        FirebaseFirestore.getInstance().collection("Bank").document("vcb").update("name", "VCB")
        FirebaseFirestore.getInstance().collection("News").document("tin-2").update("isEnable", false)
        idle()
        // Disabling tin-2 must still drop the news pager to one page, so this view's listeners
        // outlive the other host being destroyed.
        assertEquals(1, pages(view, R.id.vpNews1, R.id.pageIndicatorNews1))
    }
}
