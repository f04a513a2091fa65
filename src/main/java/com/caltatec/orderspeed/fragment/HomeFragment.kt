/*
 * Builds the home screen: a horizontal list of product sites, paged groups of banks and of support
 * entries, a news card, a notification icon and an order search field. initUI creates the adapters
 * over lists that the Firestore snapshot listeners later clear and refill in place, calling
 * notifyDataSetChanged after each refill. The shared lists live on MyAppication.instance, while
 * the bank and support pages are regrouped into this fragment's own lists. Each snapshot
 * registration is added to listenerRegistrations. Order search is a one-shot query that opens the
 * detail screen for the first of the user's orders whose code contains the typed text.
 */
package com.caltatec.orderspeed.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.QuerySnapshot
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.BaseFragment
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChiTietTinTucActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.activity.ThongBaoActivity
import com.caltatec.orderspeed.adapter.BankPagerAdapter
import com.caltatec.orderspeed.adapter.HoTroPagerAdapter
import com.caltatec.orderspeed.adapter.OrderHomeAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.Bank
import com.caltatec.orderspeed.model.GroupBank
import com.caltatec.orderspeed.model.GroupSupport
import com.caltatec.orderspeed.model.News
import com.caltatec.orderspeed.model.OrderProduct
import com.caltatec.orderspeed.model.ProductSite
import com.caltatec.orderspeed.model.Support
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {

    private var rootView: View? = null

    // Pages for the support pager. getSupports rebuilds this list on every snapshot with up to
    // three supports per group, and the same list object is handed to HoTroPagerAdapter.
    val listGroupHoTro = ArrayList<GroupSupport>()
    // Pages for the bank pager. getBanks fills it with up to two banks per group.
    val listGroupBank = ArrayList<GroupBank>()

    // Stays true until the popup notice has been shown once by this fragment instance. getNews
    // sets it to false after showing the sheet, so later snapshots of the news collection do not
    // open it again.
    var showPopup: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs here rather than in onCreateView because the synthetic view references resolve
        // through the fragment's view, which exists only once onCreateView has returned it.
        initUI()
    }

    private fun initUI() {
        layoutTopTintuc.background =
            AppCompatResources.getDrawable(activity as BaseActivity, R.drawable.bg_top_tintuc)

        // The pull gesture is turned off. The layout serves only as a progress spinner, which
        // searchOrder switches through isRefreshing.
        mSwipeRefreshLayout.isEnabled = false

        mRecyclerViewOrder.layoutManager = LinearLayoutManager(
            activity as BaseActivity,
            LinearLayoutManager.HORIZONTAL, false
        )
        mRecyclerViewOrder.isNestedScrollingEnabled = false
        // The adapter gets the shared listProductSite. getProductSite keeps a blank ProductSite at
        // index 0, so adapter positions line up with list indexes.
        mRecyclerViewOrder.adapter =
            OrderHomeAdapter(activity as BaseActivity, MyAppication.instance?.listProductSite,
                object : CustomAdapterListener {
                    override fun clickItem(position: Int) {
                        if (position == 0) {
                            startActivity(Intent(activity, TaoDonHangActivity::class.java))
                        } else {
                            // This is null when the fragment is not attached, and then the click
                            // does nothing.
                            val fragmentManager = fragmentManager
                            if (fragmentManager != null) {
                                val title =
                                    MyAppication.instance?.listProductSite?.get(position)?.link?.replace(
                                        "https://", ""
                                    )

                                val url =
                                    MyAppication.instance?.listProductSite?.get(position)?.link

                                // Both title and url come from the same link, so a site whose
                                // link is null throws here.
                                val bottomSheetDialogFragment =
                                    ViewOrderBottomSheetFragment(title!!, url!!)
                                bottomSheetDialogFragment.show(fragmentManager, "order")
                            }
                        }
                    }
                })

        vpBank.adapter =
            BankPagerAdapter(activity as BaseActivity, listGroupBank, object : CustomAdapterListener {
                override fun clickItem(position: Int) {

                }
            })

        vpHotro.adapter =
            HoTroPagerAdapter(activity as BaseActivity, listGroupHoTro, object : CustomAdapterListener {
                override fun clickItem(position: Int) {

                }
            })

        imvNotification.setOnClickListener {
            startActivity(Intent(activity, ThongBaoActivity::class.java))
        }

        edtInputSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // && binds tighter than ||, so this fires on an Enter key press (its down event
                // only, not the up event that follows) or on the Done action even when event is
                // null. Returning false leaves the editor's default handling in place.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Perform custom action on Enter key press
                    val query = edtInputSearch.text.toString()
                    // Trimming keeps stray leading or trailing spaces from spoiling the substring
                    // match in searchOrder.
                    searchOrder(query.trim())
                }
                return false
            }
        })

        // The five loaders each fill their own lists and views, so no order between them is
        // needed. The news card click below depends on getNews having delivered data.
        getNews()

        getSupports()

        getBanks()

        getProductSite()

        getThongBao()

        cardNews.setOnClickListener {
            // Clicks are ignored until getNews has stored at least one news item. The first item,
            // the one shown on the card, is passed on as a string.
            if (MyAppication.instance?.listNews.isNullOrEmpty()) return@setOnClickListener
            val intent = Intent(activity, ChiTietTinTucActivity::class.java)
            intent.putExtra(ChiTietTinTucActivity.NEWS_TAG, MyAppication.instance?.listNews?.get(0)?.toString())
            intent.putExtra(ChiTietTinTucActivity.NEWS_TITLE, "Tin tức")
            startActivity(intent)
        }
    }

    // Fetches every order whose user_id equals the signed-in uid, then scans them for a code
    // containing key, case-sensitively. For example, key "12" matches both "A123" and "B912", and
    // whichever comes first in the snapshot is opened. An empty key matches the first order that
    // has a non-null code.
    private fun searchOrder(key: String) {
        val listOrders = ArrayList<OrderProduct?>()
        val listOrderID = ArrayList<String?>()

        // Both the success and the failure handler switch the spinner off again.
        mSwipeRefreshLayout.isRefreshing = true

        MyAppication.instance?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.whereEqualTo("user_id", MyAppication.instance?.user?.uid)?.get()
            ?.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(snapshot: QuerySnapshot?) {
                    mSwipeRefreshLayout.isRefreshing = false
                    if (snapshot != null && !snapshot.isEmpty) {
                        for (document in snapshot) {
                            val orderID = document.id
                            val order: OrderProduct? = document.toObject(OrderProduct::class.java)
                            // IDs and orders are appended together, so listOrderID[i] is the
                            // document ID of listOrders[i].
                            listOrderID.add(orderID)
                            listOrders.add(order)
                        }

                        var found = false
                        if (listOrders.isNotEmpty()) {
                            for (order in listOrders) {

                                if (order?.code?.contains(key) == true) {
                                    // The index found here is used to fetch the ID stored at the
                                    // same position in listOrderID.
                                    val indexOrder = listOrders.indexOf(order)
                                    val i = Intent(activity, ChiTietDonHangActivity::class.java)
                                    // The detail screen receives the order as its toString form,
                                    // along with its document ID, under the keys defined on
                                    // HoTroActivity.
                                    i.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, listOrders[indexOrder].toString())
                                    i.putExtra(HoTroActivity.ORDER_PRODUCT_ID_TAG, listOrderID[indexOrder])
                                    startActivity(i)

                                    found = true
                                    break
                                }
                            }
                        }

                        // With no match, a toast is shown and the return skips the log line below.
                        if (!found) {
                            (activity as BaseActivity).showToast("Không tìm thấy đơn hàng")
                            return
                        }
                    } else {
                        (activity as BaseActivity).showToast("Không tìm thấy đơn hàng")
                    }

                    Utils.Log("search order: ${snapshot?.size()}")
                }
            })
            ?.addOnFailureListener {
                mSwipeRefreshLayout?.isRefreshing = false
                (activity as BaseActivity?)?.showToast(getString(R.string.title_load_data_error))
            }
    }

    // Listens to enabled news and, on each snapshot, splits the documents into three shared lists
    // by type: 1 goes to listNews, 2 to listHuongDan and 3 to listThongBao. Documents of any other
    // type are dropped. It then fills the news card and may show one popup notice.
    fun getNews() {
        MyAppication.instance?.db?.collection(Define.COLLECTION_NEWS)
            ?.whereEqualTo("isEnable", true)
            ?.addSnapshotListener { value, e ->
                if (value != null) {
                    // Clearing first makes each snapshot replace the earlier contents rather than
                    // add to them.
                    MyAppication.instance?.listNews?.clear()
                    MyAppication.instance?.listHuongDan?.clear()
                    MyAppication.instance?.listThongBao?.clear()

                    for (document in value.documents) {
                        val news = document.toObject(News::class.java)
                        // isPopUp is read straight from the document's isPopUp field instead of
                        // relying on the toObject mapping.
                        news?.isPopUp = document.getBoolean("isPopUp")

                        if (news?.type == 1) {
                            MyAppication.instance?.listNews?.add(news)
                        } else if (news?.type == 2) {
                            MyAppication.instance?.listHuongDan?.add(news)
                        } else if (news?.type == 3) {
                            MyAppication.instance?.listThongBao?.add(news)
                        }
                    }

                    // The card shows the first news item. With no items the text is set to null,
                    // which leaves the view empty.
                    tvNewsTitle.text = MyAppication.instance?.listNews?.firstOrNull()?.title
                    tvNewsDescription.text =
                        MyAppication.instance?.listNews?.firstOrNull()?.description

                    // A popup is shown only for the first notice whose isPopUp is true.
                    if (MyAppication.instance?.listThongBao?.isNotEmpty()!!) {
                        val news = MyAppication.instance?.listThongBao?.find {
                            it.isPopUp == true
                        }

                        if (news != null && showPopup) {
                            // isDestroyed exists only from API 17, so older devices skip this
                            // check. Returning here ends only the current snapshot callback, and
                            // because showPopup stays true a later snapshot can still show the
                            // notice.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                if (activity?.isDestroyed!! || activity?.isFinishing!!) {
                                    return@addSnapshotListener
                                }
                            }

                            val fragmentManager = fragmentManager
                            if (fragmentManager != null) {
                                // This is the same lookup as above. The listener re-runs on
                                // every snapshot, so showPopup keeps the notice to one showing.
                                val message : String? = MyAppication.instance?.listThongBao?.find {
                                    it.isPopUp == true
                                }?.content
                                // The sheet gets an empty title, with the notice's content as its
                                // message.
                                val bottomSheetDialogFragment = ThongBaoBottomSheetFragment("", message!!)
                                bottomSheetDialogFragment.show(fragmentManager, "thongbao")
                                showPopup = false
                            }
                        }
                    }
                }
            }?.let { listenerRegistrations.add(it) }
    }

    // Replaces the shared listSupports on each snapshot and splits it into pages of three. For
    // example, 7 supports give pages of 3, 3 and 1, so the pager has three pages.
    fun getSupports() {
        MyAppication.instance?.db?.collection(Define.COLLECTION_SUPPORT)
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listSupports?.clear()
                    MyAppication.instance?.listSupports?.addAll(value.toObjects(Support::class.java))
                    val chunks = MyAppication.instance?.listSupports?.chunked(3)
                    if (chunks != null) {
                        listGroupHoTro.clear()
                        for (chunk in chunks) {
                            val supportGroup = GroupSupport()
                            supportGroup.listSupports.addAll(chunk)
                            listGroupHoTro.add(supportGroup)
                        }
                    }

                    // The indicator is re-attached after the notify so its dot count follows the
                    // new page count.
                    vpHotro.adapter?.notifyDataSetChanged()
                    pageIndicatorHotro.setViewPager(vpHotro)
                }
            }?.let { listenerRegistrations.add(it) }
    }

    // Loads banks ordered by sort and splits them into pages of two. For example, 5 banks give
    // pages of 2, 2 and 1.
    fun getBanks() {
        MyAppication.instance?.db?.collection(Define.COLLECTION_BANK)?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listBanks?.clear()
                    MyAppication.instance?.listBanks?.addAll(value.toObjects(Bank::class.java))
                    val chunkBanks = MyAppication.instance?.listBanks?.chunked(2)
                    if (chunkBanks != null) {
                        listGroupBank.clear()
                        for (chunk in chunkBanks) {
                            val grBank = GroupBank()
                            grBank.listBank.addAll(chunk)
                            listGroupBank.add(grBank)
                        }
                    }

                    vpBank.adapter?.notifyDataSetChanged()
                    pageIndicator.setViewPager(vpBank)
                }
            }?.let { listenerRegistrations.add(it) }
    }

    // Loads sites with type_show 0 and sort above 0, ordered by sort. Firestore requires the first
    // orderBy to be on the inequality field, and sort meets that. Sites with sort 0 or below are
    // left out.
    fun getProductSite() {
        MyAppication.instance?.db?.collection(Define.COLLECTION_PRODUCT_SITE)
            ?.whereEqualTo("type_show", 0)
            ?.whereGreaterThan("sort", 0)?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listProductSite?.clear()
                    // Empty entry for the "create order" item at position 0
                    MyAppication.instance?.listProductSite?.add(ProductSite())
                    // The fetched sites come after the placeholder, so the site at adapter
                    // position n is snapshot document n - 1.
                    MyAppication.instance?.listProductSite?.addAll(value.toObjects(ProductSite::class.java))

                    mRecyclerViewOrder?.adapter?.notifyDataSetChanged()
                }
            }?.let { listenerRegistrations.add(it) }
    }

    // Does nothing without a signed-in uid. Otherwise it watches the user's Notification
    // subcollection for documents with watched equal to 0 and shows the badge icon while any
    // exist. A null snapshot, as on error, falls back to the plain icon.
    fun getThongBao() {
        if (MyAppication.instance?.user?.uid != null) {
            MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
                ?.document(MyAppication.instance?.user?.uid!!)
                ?.collection("Notification")?.whereEqualTo("watched", 0)
                ?.addSnapshotListener { value, error ->
                    if (value != null) {
                        if(value.isEmpty) {
                            imvNotification?.setImageResource(R.drawable.ic_notification)
                        } else {
                            imvNotification?.setImageResource(R.drawable.ic_notification_badge)
                        }
                    } else {
                        imvNotification?.setImageResource(R.drawable.ic_notification)
                    }
                }?.let { listenerRegistrations.add(it) }
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments, since it reads everything it needs from
         * MyAppication.instance.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }
}
