/*
 * Shows the signed-in user's notifications, newest first by create_at, in a list that updates live
 * from Firestore. getThongBao attaches a snapshot listener that rebuilds listThongBao and listIDs
 * in step on every event and stores the registration in listenerRegistrations. A tap first sets an
 * unread item's watched field to 1. If the item has an order_id, the tap then loads that order
 * document and opens ChiTietDonHangActivity with the order's string form and its id, showing a
 * toast if the load fails or the document is missing.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.ThongBaoAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.Notification
import com.caltatec.orderspeed.model.OrderProduct
import kotlinx.android.synthetic.main.activity_thongbao.*
import kotlin.math.ceil

class ThongBaoActivity : BaseActivity() {

    /**
     * Rebuilt on every snapshot event; index i must describe the same document as listIDs[i],
     * which the click handler depends on.
     */
    val listThongBao = arrayListOf<Notification>()
    /**
     * Firestore document ids of the notifications, kept index-aligned with listThongBao so a
     * tapped row can be addressed for the watched update.
     */
    val listIDs = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thongbao)
        initUI()
    }

    private fun initUI() {
        // Converts 24dp to pixels and rounds up for the top bar's margin, e.g. density 2.75 gives
        // 66.0 → 66 px, and density 1.5 gives 36 px.
        val margin_top = ceil(24 * resources.displayMetrics.density).toInt()
        val layoutParamsTop = layoutTop.layoutParams as LinearLayout.LayoutParams
        layoutParamsTop.topMargin = margin_top

        mRecyclerViewThongBao.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewThongBao, false)
        mRecyclerViewThongBao.adapter = ThongBaoAdapter(this, listThongBao, object : CustomAdapterListener {
            override fun clickItem(position: Int) {
                // watched 0 means unread. The update is not awaited, and the snapshot listener
                // then delivers the changed document and refreshes the list.
                val isRead = listThongBao[position].watched
                if (isRead == 0) {
                    val uid = MyAppication.instance?.user?.uid
                    // uid!! throws if no user is set on the application instance.
                    MyAppication.instance?.db?.collection(Define.COLLECTION_USER)?.document(uid!!)
                        ?.collection("Notification")?.document(listIDs[position])?.update("watched", 1)
                }
                val order_id = listThongBao[position].order_id
                // A notification without an order is only marked read, with no navigation.
                if (order_id.isNullOrEmpty()) return
                // Shows the spinner while the order loads; the success and failure paths both turn
                // it off.
                mSwipeRefreshLayout.isRefreshing = true
                MyAppication.instance?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
                    ?.document(order_id)?.get()?.addOnSuccessListener {
                        mSwipeRefreshLayout.isRefreshing = false
                        // A missing order document gets the same toast as a failed request.
                        if (it != null && it.exists()) {
                            val order = it.toObject(OrderProduct::class.java)
                            val intent = Intent(this@ThongBaoActivity, ChiTietDonHangActivity::class.java)
                            intent.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, order.toString())
                            intent.putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, listThongBao[position].order_id)
                            startActivity(intent)
                        } else showToast("Không lấy được thông tin đơn hàng")
                    }?.addOnFailureListener {
                        mSwipeRefreshLayout.isRefreshing = false
                        showToast("Không lấy được thông tin đơn hàng")
                    }
            }
        })

        imvBack.setOnClickListener {
            onBackPressed()
        }

        getThongBao()

    }

    fun getThongBao() {
        val uid = MyAppication.instance?.user?.uid
        // The query covers only the current user's Notification subcollection. uid!! throws when
        // no user is set.
        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)?.document(uid!!)
            ?.collection("Notification")?.orderBy("create_at", Query.Direction.DESCENDING)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    // Both lists are cleared on every event, so an event with a null or empty
                    // snapshot leaves the screen empty.
                    listIDs.clear()
                    listThongBao.clear()
                    if (value != null && !value.isEmpty) {
                        for (document in value) {
                            listIDs.add(document.id)
                            listThongBao.add(document.toObject(Notification::class.java))
                        }
                    }
                    // The whole list is replaced, so the adapter is told that all of its data
                    // changed.
                    mRecyclerViewThongBao.adapter?.notifyDataSetChanged()
                }
            })?.let { listenerRegistrations.add(it) }
    }

}
