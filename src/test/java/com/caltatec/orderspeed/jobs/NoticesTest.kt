/*
 * Checks the notice list ThongBaoActivity, opened from the home bell, the pop-up notice sheet
 * posted through NotificationEventBus, and the reuse of notice rows. noticesOf() uses order DH-1,
 * writes two notices under the signed-in user's Notification subcollection (one unread and tied to
 * DH-1), and then opens the list from the bell. The tests read row text, title colours and the
 * stored watched field.
 */
package com.caltatec.orderspeed.jobs

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caltatec.orderspeed.AppTest
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.ThongBaoActivity
import com.caltatec.orderspeed.adapter.ThongBaoAdapter
import com.caltatec.orderspeed.custom.NotificationEventBus
import com.caltatec.orderspeed.fragment.HomeFragment
import com.caltatec.orderspeed.fragment.ThongBaoBottomSheetFragment
import com.caltatec.orderspeed.model.Notification
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticesTest : AppTest() {
    /**
     * Rebuilt on every access from the current user's uid. customer() must have run first, because
     * the !! chain throws otherwise.
     */
    private val notices get() = FirebaseFirestore.getInstance().collection("Users").document(MyAppication.instance!!.user!!.uid!!).collection("Notification")

    /** The back office's two notices: an unread one about order DH-1 and an older one already read. */
    private fun noticesOf(main: MainActivity): ThongBaoActivity {
        backOfficeOrder()
        // The create_at values put n1 after n0 in time, so newest-first order shows n1 in row 0.
        // watched 0 marks a notice unread and 1 marks it read.
        notices.document("n1").set(mapOf("title" to "Đã có báo giá", "message" to "Đơn DH0001 đã được báo giá",
            "create_at" to "2024-05-02 09:15:00", "watched" to 0, "order_id" to "DH-1"))
        notices.document("n0").set(mapOf("title" to "Chào mừng", "message" to "Chào mừng bạn",
            "create_at" to "2024-05-01 08:00:00", "watched" to 1))
        idle()
        main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().requireView()
            .findViewById<View>(R.id.imvNotification).performClick()
        return next(main, ThongBaoActivity::class.java)
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ThongBaoActivity.list() = findViewById<RecyclerView>(R.id.mRecyclerViewThongBao)

    @Test
    fun noticesAreListedNewestFirstWithTheUnreadInBlack() {
        val list = noticesOf(customer()).list()
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("Đã có báo giá", list.row(0).text(R.id.tvTitle))
        assertEquals("Đơn DH0001 đã được báo giá", list.row(0).text(R.id.tvContent))
        // create_at is shown reformatted: the time first, then day/month/year.
        assertEquals("09:15 02/05/2024", list.row(0).text(R.id.tvCreateAt))
        // Unread titles are black, and read ones are #8B8B8B.
        assertEquals(Color.BLACK, list.row(0).findViewById<TextView>(R.id.tvTitle).currentTextColor)
        assertEquals(Color.parseColor("#8B8B8B"), list.row(1).findViewById<TextView>(R.id.tvTitle).currentTextColor)
    }

    @Test
    fun removedNoticesLeaveTheList() {
        val list = noticesOf(customer()).list()
        // Reaching row 1 first means both rows existed before the deletes. After a fresh layout,
        // no child may remain.
        list.row(1)
        notices.document("n1").delete()
        notices.document("n0").delete()
        idle()
        list.layout(0, 0, 1080, 4000)
        assertEquals(0, list.childCount)
    }

    @Test
    fun openingANoticeMarksItReadAndOpensItsOrderAndBackCloses() {
        val screen = noticesOf(customer())
        screen.list().row(0).performClick()
        idle()
        // Firestore hands back the stored integer as a Long, hence 1L.
        assertEquals(1L, notices.document("n1").get().also { idle() }.result!!.get("watched"))
        val detail = next(screen, ChiTietDonHangActivity::class.java)
        assertEquals("#DH0001", detail.findViewById<TextView>(R.id.tvCode).text.toString())
        assertEquals("DH-1", detail.orderID)
        // The tapped row turns grey once its notice is marked read.
        assertEquals(Color.parseColor("#8B8B8B"), screen.list().row(0).findViewById<TextView>(R.id.tvTitle).currentTextColor)
        screen.click(R.id.imvBack)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun noticeSheetOfAnOrderOpensTheOrder() {
        val main = customer()
        backOfficeOrder()
        // After __ comes the order id DH-1, which the sheet's button opens. The text before it is
        // shown without the b tags.
        NotificationEventBus.getInstance().postChangeNotificationAction("Đơn <b>DH0001</b> đã được báo giá__DH-1")
        idle()
        val sheet = main.supportFragmentManager.findFragmentByTag("thongbao") as ThongBaoBottomSheetFragment
        assertEquals("Đơn DH0001 đã được báo giá", sheet.requireView().text(R.id.tvContent))
        // With an order attached, the close button is hidden.
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.tvClose).visibility)
        sheet.requireView().findViewById<View>(R.id.tvDatCoc).performClick()
        idle()
        val detail = next(main, ChiTietDonHangActivity::class.java)
        assertEquals("#DH0001", detail.findViewById<TextView>(R.id.tvCode).text.toString())
        assertEquals("DH-1", detail.orderID)
        // After the order is opened, the sheet is either being removed or already detached.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun leavingTheNoticesStopsTheirListener() {
        customer()
        assertLeavesNoListener(ThongBaoActivity::class.java)
    }

    @Test
    fun aReusedNoticeRowShowsNoMessageOfTheNoticeBefore() {
        val main = customer()
        val a = Notification().apply { title = "Đã có báo giá"; message = "Đơn DH0001 đã được báo giá" }
        val b = Notification().apply { title = "Chào mừng" }
        // Positions 0 and then 1 leave the row bound to b, which has no message, so tvContent must
        // read empty instead of keeping a's message.
        val row = ThongBaoAdapter(main, listOf(a, b), noClicks).reusedRow(FrameLayout(main), 0, 1).itemView
        assertEquals("", row.text(R.id.tvContent))
    }
}
