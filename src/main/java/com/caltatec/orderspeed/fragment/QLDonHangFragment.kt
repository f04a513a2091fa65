/*
 * Shows the signed-in user's orders from the Firestore order collection in a RecyclerView, either
 * all of them or those with one status. The list's adapter reads listOrders directly. getDonHang
 * attaches a snapshot listener to the order query. Each snapshot empties listOrders and calls
 * getProducts for every non-deleted order. Each of those listeners watches the order's Product
 * subcollection, adds the order to listOrders and re-sorts it. All registrations are kept, so a
 * new query, a new snapshot or the end of the view removes the old ones first.
 */
package com.caltatec.orderspeed.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.BaseFragment
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietDonHangActivity
import com.caltatec.orderspeed.activity.ChinhSuaDonHangActivity
import com.caltatec.orderspeed.activity.HoTroActivity
import com.caltatec.orderspeed.activity.MainActivity
import com.caltatec.orderspeed.activity.TaoDonHangActivity
import com.caltatec.orderspeed.adapter.CategoryAdapter
import com.caltatec.orderspeed.adapter.OrderAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CreateOrderEventsBus
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomOrderAdapterListener
import com.caltatec.orderspeed.custom.OnVerticalScrollListener
import com.caltatec.orderspeed.model.OrderProduct
import com.caltatec.orderspeed.model.OrderProductWithPath
import com.caltatec.orderspeed.model.Product
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlin.math.ceil

/**
 * Fragment listing the user's orders. A status picked from the popup restarts the query, and an
 * order-created event from CreateOrderEventsBus clicks a view in MainActivity.
 */
class QLDonHangFragment : BaseFragment() {

    /**
     * Set in onCreateView and returned as the fragment's view. The other methods reach views
     * through requireView() or view instead.
     */
    private var rootView: View? = null
    var offset = 0
    var litmit: Long = 20
    /**
     * The same list object is passed to OrderAdapter, so every clear, add and sort here changes
     * what the adapter shows once notifyDataSetChanged runs. Only getProducts listeners add to it.
     */
    val listOrders = ArrayList<OrderProductWithPath>()
    /**
     * Empty when the first popup entry (all orders) is chosen, otherwise the chosen status name.
     * selectCategory sets it.
     */
    var status = ""
    // The order query now listening; it is removed before the next one is attached and with
    // the view.
    private var ordersRegistration: ListenerRegistration? = null
    // The Product listeners of the orders that query listed; removed with it and on its next
    // snapshot, so an order it no longer lists is not brought back.
    private val productRegistrations = ArrayList<ListenerRegistration>()

    companion object {
        fun newInstance(): QLDonHangFragment {
            return QLDonHangFragment()
        }

    }

    /**
     * Only inflates the layout. initUI runs later in onViewCreated, because requireView() works
     * only after this method has returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_ql_donhang, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    /**
     * Both kinds of listener are removed here, so no snapshot refills listOrders or notifies the
     * adapter after the view is gone.
     */
    override fun onDestroyView() {
        ordersRegistration?.remove()
        removeProductListeners()
        super.onDestroyView()
    }

    /**
     * Clearing after remove() keeps the list from growing across snapshots and keeps a later call
     * from removing the same registrations again.
     */
    private fun removeProductListeners() {
        productRegistrations.forEach { it.remove() }
        productRegistrations.clear()
    }

    /**
     * The adapter is attached before getDonHang runs, so the first snapshot's notifyDataSetChanged
     * already reaches it.
     */
    private fun initUI() {
        requireView().findViewById<LinearLayout>(R.id.layoutTaoDonHang).background = AppCompatResources.getDrawable(
            activity as BaseActivity,
            R.drawable.bg_add_order
        )

        // SwipeRefreshLayout
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
        // top margin: status bar height (24dp) plus 15dp
        val actionBarHeight = ceil((24 * resources.displayMetrics.density)).toInt()
        // At density 1.5 the first part is ceil(36.0) = 36 px, and the converted 15dp is added to
        // it.
        val heightStatusBar = actionBarHeight + Utils.convertDpIntoPx(activity as BaseActivity, 15F)
        (requireView().findViewById<RelativeLayout>(R.id.layoutTop).layoutParams as RelativeLayout.LayoutParams).topMargin =
            heightStatusBar
        // mRecyclerView
        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewOrder).layoutManager =
            LinearLayoutManager(activity as BaseActivity)
        // The list does not pass nested scroll events to a scrolling parent.
        ViewCompat.setNestedScrollingEnabled(
            requireView().findViewById<RecyclerView>(R.id.mRecyclerViewOrder),
            false
        )
        // Each position the adapter reports is used as an index into listOrders.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewOrder).adapter = OrderAdapter(
            activity as BaseActivity,
            listOrders,
            object : CustomOrderAdapterListener {
                // All three handlers send the order's toString() and its path, which is the
                // Firestore document id, under the same two HoTroActivity keys. The opened
                // activities therefore read the same extras.
                override fun clickItem(position: Int) {
                    val intent =
                        Intent(
                            activity,
                            ChiTietDonHangActivity::class.java
                        )
                    intent.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, listOrders[position].toString())
                    intent.putExtra(
                        HoTroActivity.ORDER_PRODUCT_ID_TAG,
                        listOrders[position].path
                    )
                    startActivity(intent)
                }

                override fun clickSupportItem(position: Int) {
                    val intent =
                        Intent(
                            activity, HoTroActivity::class.java
                        )
                    intent.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, listOrders[position].toString())
                    intent.putExtra(
                        HoTroActivity.ORDER_PRODUCT_ID_TAG,
                        listOrders[position].path
                    )
                    startActivity(intent)
                }

                override fun clickEditItem(position: Int) {
                    val intent =
                        Intent(
                            activity,
                            ChinhSuaDonHangActivity::class.java
                        )
                    intent.putExtra(HoTroActivity.ORDER_PRODUCT_TAG, listOrders[position].toString())
                    intent.putExtra(
                        HoTroActivity.ORDER_PRODUCT_ID_TAG,
                        listOrders[position].path
                    )
                    startActivity(intent)
                }
            })
        // OnVerticalScrollListener
        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewOrder).addOnScrollListener(
            object :
                OnVerticalScrollListener() {
                override fun onScrolledToBottom() {
                    super.onScrolledToBottom()
                }
            })

        requireView().findViewById<RelativeLayout>(R.id.layoutStatus).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The popup opens only when the app already holds at least one order status.
                if (MyAppication.getInstance()?.listOrderStatus?.isNotEmpty()!!) {
                    val listOrderStatus =
                        MyAppication.getInstance()?.listOrderStatus?.map { it.name }
                    val listNames = ArrayList<String>()
                    // This entry sits at position 0, which selectCategory treats as no filter.
                    // With statuses [A, B] the popup lists [this, A, B], and tapping position 2
                    // queries status B.
                    listNames.add("Tất cả đơn hàng")
                    listNames.addAll(listOrderStatus as ArrayList<String>)
                    selectCategory(
                        listNames,
                        requireView().findViewById(R.id.viewStatus)
                    )
                }
            }
        })

        requireView().findViewById<LinearLayout>(R.id.layoutTaoDonHang).setOnClickListener(object :
            View.OnClickListener {
            // Opens the order-creation screen. This fragment does not wait for a result; new
            // orders arrive through the snapshot listener or the event bus.
            override fun onClick(v: View?) {
                val intent = Intent(
                    activity, TaoDonHangActivity::class.java
                )
                startActivity(intent)
            }
        })
        // The view starts with the unfiltered query.
        getDonHang()
        // The event stream is subscribed on a new thread and observed on the main thread, so
        // doOnNext can touch views.
        // The subscription ends with the activity, as BaseFragment's do.
        (activity as BaseActivity).mCompositeDisposable?.add(CreateOrderEventsBus.instance.createOrderObservable.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :
            Consumer<OrderProduct> {
            override fun accept(t: OrderProduct) {
                doOnNext(t)
            }
        }, object :
            Consumer<Throwable>
        {
            // An error in the event stream leads to the same click as a normal event.
            override fun accept(t: Throwable) {
                doOnNext(null)
            }
        }))
    }
    /**
     * The event itself is ignored. When an activity is attached and, on API 17 and up, not
     * destroyed, the host's layoutQLDonhang view gets a click. isDestroyed only exists from API
     * 17, so older devices do nothing here.
     */
    private fun doOnNext(t: OrderProduct?) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= 17) {
                if (!activity?.isDestroyed!!) {
                    (activity as MainActivity).findViewById<RelativeLayout>(R.id.layoutQLDonhang).performClick()
                }
            }
        }
    }

    /**
     * Without a path no listener is attached, and the order never reaches listOrders. The
     * registration is kept in productRegistrations.
     */
    fun getProducts(orderProduct: OrderProductWithPath) {
        val pathId = orderProduct.path
        if (!pathId.isNullOrEmpty()) {
            MyAppication.getInstance()?.db?.collection((Define.COLLECTION_ORDER_PRODUCT))
                ?.document(pathId)?.collection("Product")?.addSnapshotListener(object :
                    EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                        // A null snapshot (an error) changes nothing. The listed order object
                        // itself is updated, so later snapshots refresh its products in place.
                        if (value != null) {
                            orderProduct.listProducts.clear()
                            orderProduct.listProducts.addAll(value.toObjects(Product::class.java))
                            // The path check stops repeated snapshots from adding the order twice.
                            // If order X's products change twice, X stays once in the list with
                            // the newest products.
                            if (listOrders.none { it.path == orderProduct.path }) listOrders.add(orderProduct)
                            if (listOrders.size > 1) {
                                // Each snapshot of the order's "Product" subcollection replaces
                                // the order's products and adds the order to listOrders if it is
                                // not there yet. Orders reach the list only here, once that
                                // snapshot has arrived, and the list is re-sorted newest first by
                                // created_at.
                                listOrders.sortByDescending { it.created_at }
                            }
                            // The view may already be gone, so a null view makes this a no-op.
                            view?.findViewById<RecyclerView>(R.id.mRecyclerViewOrder)?.adapter?.notifyDataSetChanged()
                        }
                    }

                })?.let { productRegistrations.add(it) }
        }
    }

    /**
     * Old registrations are removed before the new query attaches, so two queries never write into
     * listOrders at once.
     */
    fun getDonHang() {
        // The spinner is the only loading sign, since the swipe gesture is off. The first
        // snapshot, or an error, turns it off.
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        ordersRegistration?.remove()
        removeProductListeners()
        ordersRegistration = MyAppication.getInstance()?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.whereEqualTo("user_id", MyAppication.getInstance()?.user?.uid)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing =
                        false
                    // A failed query keeps the orders shown and reports the failure.
                    if (error != null) {
                        (activity as BaseActivity?)?.showToast(getString(R.string.title_load_data_error))
                        return
                    }
                    // The list is emptied on every snapshot. Orders come back one by one through
                    // getProducts, whose listeners notify again as each order arrives.
                    listOrders.clear()
                    removeProductListeners()
                    // An empty or null result leaves listOrders empty, and the notify below shows
                    // an empty list.
                    if (value != null && !value.isEmpty) {
                        for (item in value) {
                            Utils.Log("getDonHang: " + item.data)
                            val orderProduct = item.toObject(OrderProductWithPath::class.java)
                            // The document id becomes the path that getProducts and the click
                            // intents rely on.
                            orderProduct.path = item.id
                            if (!orderProduct.deleted) {
                                getProducts(orderProduct)
                            }
                        }
                    }
                    // Notifying right after the clear removes the old rows at once, before any
                    // products snapshot has come in.
                    view?.findViewById<RecyclerView>(R.id.mRecyclerViewOrder)?.adapter?.notifyDataSetChanged()
                }
            })
    }
    /**
     * Same flow as getDonHang() with an equality filter on "status". The value is the name shown
     * in the popup, so only orders whose status field holds that exact text match.
     */
    fun getDonHang(status: String) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = true
        ordersRegistration?.remove()
        removeProductListeners()
        ordersRegistration = MyAppication.getInstance()?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.whereEqualTo("user_id", MyAppication.getInstance()?.user?.uid)
            ?.whereEqualTo("status", status)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing =
                        false
                    if (error != null) {
                        (activity as BaseActivity?)?.showToast(getString(R.string.title_load_data_error))
                        return
                    }
                    listOrders.clear()
                    removeProductListeners()
                    if (value != null && !value.isEmpty) {
                        for (item in value) {
                            val orderProduct = item.toObject(OrderProductWithPath::class.java)
                            orderProduct.path = item.id
                            if (!orderProduct.deleted) {
                                getProducts(orderProduct)
                            }
                        }
                    }
                    view?.findViewById<RecyclerView>(R.id.mRecyclerViewOrder)?.adapter?.notifyDataSetChanged()
                }
            })
    }

    /**
     * Shows a popup anchored below view and lists datas through CategoryAdapter. A picked entry
     * sets the label and reloads orders.
     */
    private fun selectCategory(datas: List<String>, view: View) {
        val popupView = LayoutInflater.from(activity)
            .inflate(R.layout.popup_project_categories, null)
        // The height covers at most 15 rows. With 20 entries, 15 rows of 40dp plus 15 px are shown
        // and the rest scroll.
        val maxViewShow = if (datas.size > 15) 15 else datas.size
        // Two thirds of the screen width, for example 720 px on a 1080 px screen.
        val width: Int = resources.displayMetrics.widthPixels * 2 / 3
        val heightView = Utils.convertDpIntoPx(activity as BaseActivity, 40) * maxViewShow + 15
        val popupWindow = PopupWindow(popupView, width, heightView, true)
        popupWindow.isTouchable = true
        popupWindow.isFocusable = true
        val mRecyclerViewCategory: RecyclerView =
            popupView.findViewById(R.id.mRecyclerViewCategory)
        mRecyclerViewCategory.layoutManager = LinearLayoutManager(activity)
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewCategory, false)
        mRecyclerViewCategory.adapter =
            CategoryAdapter(activity as BaseActivity,
                datas.toTypedArray<String>(),
                object : CustomAdapterListener {
                    // The list is cleared and redrawn before the new query starts, so orders from
                    // the old filter are not shown while the new one loads.
                    override fun clickItem(position: Int) {
                        popupWindow.dismiss()
                        requireView().findViewById<TextView>(R.id.tvStatus).text = datas[position]
                        listOrders.clear()
                        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewOrder).adapter?.notifyDataSetChanged()
                        if (position == 0) {
                            status = ""
                            getDonHang()
                        } else {
                            status = datas[position]
                            getDonHang(datas[position])
                        }
                    }

                }
            )
        // The popup opens just below the anchor view that was passed in (viewStatus).
        popupWindow.showAsDropDown(view)
    }
}
