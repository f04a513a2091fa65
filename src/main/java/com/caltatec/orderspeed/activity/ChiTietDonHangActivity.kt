/*
 * Shows one order's details, keeps its status history, products and support requests live from
 * Firestore, and lets the user cancel it or pay the balance from the in-app wallet. The order
 * arrives as JSON in the intent extras with its document id, and the cost lines are worked out
 * from its fields. Three snapshot listeners refill the lists that the three RecyclerView adapters
 * read. Paying is a chain of steps: local checks on the pay button, then checkOTP reads the user's
 * OTP document, then thanhToanDonhang writes a transaction. The request callbacks from
 * BaseActivity cover the step that sends an OTP.
 */
package com.caltatec.orderspeed.activity

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.HoTroDonHangAdapter
import com.caltatec.orderspeed.adapter.OrderStatusAdapter
import com.caltatec.orderspeed.adapter.ProductDetailAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.OTP
import com.caltatec.orderspeed.model.OrderProductWithPath
import com.caltatec.orderspeed.model.Product
import com.caltatec.orderspeed.model.RequestSupport
import com.caltatec.orderspeed.model.Status
import com.caltatec.orderspeed.model.Transaction
import kotlinx.android.synthetic.main.activity_chitiet_donhang.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Three header tabs switch between two swipe layouts: mSwipeRefreshLayout2 holds the status and
 * payment panels, mSwipeRefreshLayout holds the support panel.
 */
class ChiTietDonHangActivity : BaseActivity() {
    /**
     * Decoded from the intent JSON; stays null when there are no extras or the JSON gives nothing,
     * and the later `?.` chains then yield null.
     */
    var orderProduct: OrderProductWithPath? = null
    /**
     * Firestore document id of the order; while it is empty, none of the three snapshot listeners
     * is registered.
     */
    var orderID = ""
    /**
     * The adapters keep these list objects, so the listeners clear and refill them in place rather
     * than replacing them.
     */
    val listStatus: ArrayList<Status> = ArrayList()
    val listProducts: ArrayList<Product> = ArrayList()
    val listSupports: ArrayList<RequestSupport> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chitiet_donhang)
        initUI()
    }

    /**
     * Order matters: the order fields and listeners are set first, then the adapters, tabs, cancel
     * visibility and pay handler.
     */
    private fun initUI() {

        tvHuyDonHang.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)
        tvThanhToanDonHang.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)
        tvSend.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)

        // Both layouts only act as loading spinners, switched on and off through isRefreshing, so
        // pull-to-refresh is turned off.
        mSwipeRefreshLayout.isEnabled = false
        mSwipeRefreshLayout2.isEnabled = false
        // Converts 24dp to whole pixels, rounding up: density 2.75 gives 66.0, so 66 px; density
        // 1.5 gives 36 px.
        val spacePixels = Math.ceil((24 * resources?.displayMetrics?.density!!).toDouble()).toInt()
        (layoutTop.layoutParams as LinearLayout.LayoutParams).topMargin = spacePixels

        if (intent?.extras != null) {
            val gson = Gson()
            val productJson = intent?.extras?.getString(HoTroActivity.ORDER_PRODUCT_TAG)
            // Gson maps the extra's JSON onto OrderProductWithPath; a missing extra gives null,
            // which the branch below handles.
            orderProduct = gson.fromJson(productJson, OrderProductWithPath::class.java)
            Utils.Log("chi tiet don hang: $orderProduct")

            orderID = intent?.extras?.getString(HoTroActivity.ORDER_PRODUCT_ID_TAG)!!
            // With no order, a close-only dialog is shown and initUI returns here, so adapters,
            // tabs and button handlers are never set.
            if (orderProduct == null) {
                val title = getString(R.string.title_close)
                val dialog = MFDialogFragment.newInstance("", "Không tìm thấy thông tin đơn hàng", "", title)
                dialog.setESDialogFragmentListener(object : MFDialogFragment.MFDialogFragmentListener {
                    override fun positiveClick() {
                    }
                    override fun negativeClick() {
                    }
                })
                dialog.show(supportFragmentManager, "dialog")
                return
            }

            tvStatus.text = orderProduct?.status
            // Compared case-insensitively; any other shipping method shows the warehouse address
            // instead of the receiver.
            if (orderProduct?.shipping_method.equals("Tại nhà", true)) {
                tvHinhThucNhanHang.text = "Người nhận: ${orderProduct?.receiver_name} - ${orderProduct?.receiver_phone}\n${orderProduct?.receiver_address}, ${orderProduct?.district_name}, ${orderProduct?.city_name}"
            } else {
                tvHinhThucNhanHang.text = "Kho hàng tại ${orderProduct?.warehouse_address}"
            }
            tvCode.text = "#${orderProduct?.code}"
            tvCodeThanhToan.text = "Thanh toán ${orderProduct?.code}"
            tvTienSP.text = "${Utils.getPriceFormatter().format(orderProduct?.sub_total)} đ"
            tvTienPhi.text = "${Utils.getPriceFormatter().format(orderProduct?.service_cost)} đ"
            // A China shipping cost of exactly 0.0 shows the "still updating" text rather than "0
            // đ".
            if (orderProduct?.shipping_china_cost == 0.0) {
                tvPhiChina.text = "Đang cập nhật"
            } else {
                tvPhiChina.text = "${Utils.getPriceFormatter().format(orderProduct?.shipping_china_cost)} đ"
            }
            tvTienPhiVanChuyenNoiDia.text = "${Utils.getPriceFormatter().format(orderProduct?.shipping_cost)} đ"
            // The total adds service_cost, sub_total and shipping_cost only, e.g. 50,000 +
            // 1,000,000 + 30,000 = 1,080,000.
            tvTongTien.text = "${Utils.getPriceFormatter().format(orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!!)} đ"
            // Expected deposit is 80% of that total, rounded: 1,080,000 × 0.8 = 864,000.
            tvTienCocDuKien.text = "${Utils.getPriceFormatter().format((Math.round((orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!!) * 0.8)))} đ"
            tvTienCoc.text = "${Utils.getPriceFormatter().format(orderProduct?.deposit_money)} đ"
            // Remaining amount is the total minus deposit_money, e.g. 1,080,000 − 864,000 =
            // 216,000; the pay button later compares this label's text with "0 đ".
            tvSoTienConLai.text = "${Utils.getPriceFormatter().format((orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!! - orderProduct?.deposit_money!!))} đ"
            // Same amount without the currency suffix, for the payment panel.
            tvSoTienTT.text = Utils.getPriceFormatter().format((orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!! - orderProduct?.deposit_money!!))
            // Null and 0.0 weight both fall back to the "still updating" text.
            if (orderProduct?.weight != null) {
                if (orderProduct?.weight != 0.0) {
                    tvCanNang.text = "${orderProduct?.weight} kg"
                } else {
                    tvCanNang.text = "Đang cập nhật"
                }
            } else {
                tvCanNang.text = "Đang cập nhật"
            }
            // The wallet balance label keeps its layout text when the signed-in user or its
            // total_money is null.
            if (MyAppication.getInstance()?.user?.total_money != null) {
                tvSoDuVi.text = Utils.getPriceFormatter().format(MyAppication.getInstance()?.user?.total_money)
            }

            // Each call registers a snapshot listener, so the lists load after initUI returns and
            // refresh on every server change.
            getStatus()
            getProducts()
            getRequestSupport()

            // Sending a support request is handed to SendSupportClickListener with this activity;
            // checkInput below validates the title and content fields.
            findViewById<TextView>(R.id.tvSend).setOnClickListener(SendSupportClickListener(this))
        }
        // Nested scrolling is turned off on all three lists, so they scroll with the surrounding
        // page instead of on their own.
        mRecyclerViewOrderStatus.setLayoutManager(LinearLayoutManager(this))
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewOrderStatus, false)
        mRecyclerViewOrderStatus.setAdapter(OrderStatusAdapter(this, listStatus, NoOpAdapterListener()))

        mRecyclerViewProduct.setLayoutManager(LinearLayoutManager(this))
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewProduct, false)
        mRecyclerViewProduct.setAdapter(ProductDetailAdapter(this, listProducts, NoOpAdapterListener()))

        mRecyclerViewHoTro.setLayoutManager(LinearLayoutManager(this))
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewHoTro, false)
        mRecyclerViewHoTro.setAdapter(HoTroDonHangAdapter(this, listSupports, NoOpAdapterListener()))

        imvBack.setOnClickListener {
            onBackPressed()
        }

        // Journey tab: shows the status panel in mSwipeRefreshLayout2, hides payment, and marks
        // this tab active by background and white text.
        tvHanhTrinh.setOnClickListener {
            mSwipeRefreshLayout2.visibility = View.VISIBLE
            mSwipeRefreshLayout.visibility = View.GONE
            layoutStatus.visibility = View.VISIBLE
            mRecyclerViewOrderStatus.visibility = View.VISIBLE
            layoutThanhToan.visibility = View.GONE
            tvHanhTrinh.setBackgroundResource(R.drawable.bg_chi_tiet_don_hang_left_active)
            tvHanhTrinh.setTextColor(Color.WHITE)
            tvHoTro.setBackgroundResource(R.drawable.ic_transparent_button)
            tvHoTro.setTextColor(Color.BLACK)
            tvThanhToan.setBackgroundResource(R.drawable.ic_transparent_button)
            tvThanhToan.setTextColor(Color.BLACK)
        }

        // Payment tab: same container as the journey tab, with the status views hidden and
        // layoutThanhToan shown.
        tvThanhToan.setOnClickListener {
            mSwipeRefreshLayout2.visibility = View.VISIBLE
            mSwipeRefreshLayout.visibility = View.GONE
            layoutStatus.visibility = View.GONE
            mRecyclerViewOrderStatus.visibility = View.GONE
            layoutThanhToan.visibility = View.VISIBLE
            tvThanhToan.setBackgroundResource(R.drawable.bg_chi_tiet_don_hang_center_active)
            tvThanhToan.setTextColor(Color.WHITE)
            tvHanhTrinh.setBackgroundResource(R.drawable.ic_transparent_button)
            tvHanhTrinh.setTextColor(Color.BLACK)
            tvHoTro.setBackgroundResource(R.drawable.ic_transparent_button)
            tvHoTro.setTextColor(Color.BLACK)
        }

        // Support tab only swaps the two swipe layouts; layoutStatus and layoutThanhToan keep
        // whatever state they had.
        tvHoTro.setOnClickListener {
            mSwipeRefreshLayout2.visibility = View.GONE
            mSwipeRefreshLayout.visibility = View.VISIBLE
            tvHoTro.setBackgroundResource(R.drawable.bg_chi_tiet_don_hang_right_active)
            tvHoTro.setTextColor(Color.WHITE)
            tvHanhTrinh.setBackgroundResource(R.drawable.ic_transparent_button)
            tvHanhTrinh.setTextColor(Color.BLACK)
            tvThanhToan.setBackgroundResource(R.drawable.ic_transparent_button)
            tvThanhToan.setTextColor(Color.BLACK)
        }

        // Nếu đơn hàng đã hủy
        if (orderProduct?.status.equals("Đã Hủy", true)) {
            tvHuyDonHang.visibility = View.GONE
            tvHuyDonHang1.visibility = View.GONE
        } else {
            // Cancelling is offered only when the order is not cancelled and deposit_money is null
            // or at most 0; with a 500 đ deposit both cancel buttons are hidden.
            if (orderProduct?.deposit_money != null && orderProduct?.deposit_money!! > 0) {// Đã cọc
                tvHuyDonHang.visibility = View.GONE
                tvHuyDonHang1.visibility = View.GONE
            } else { // Chưa cọc
                tvHuyDonHang.visibility = View.VISIBLE
                tvHuyDonHang1.visibility = View.VISIBLE
            }
        }

        tvHuyDonHang.setOnClickListener {
            huyDonHang()
        }
        tvHuyDonHang1.setOnClickListener {
            huyDonHang()
        }

        // Requests a new verification code; the result comes back through startRequest, getError
        // and getResponse below.
        tvLayMaXacThuc.setOnClickListener(PayOrderClickListener(this))

        // Checks run in this order and stop at the first match: already paid ("0 đ" label),
        // cancelled, completed, empty wallet, wallet short, code length not 6; only then is
        // checkOTP called.
        tvThanhToanDonHang.setOnClickListener {
            if (tvSoTienConLai.text.toString().equals("0 đ")) {
                val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                MFDialogFragment.newInstance("", "Đơn hàng đã được thanh toán", "", title)
                        .show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")

            }
            // Đơn hàng đã hủy
            else if (orderProduct?.status.equals("ĐÃ HỦY", true)) {
                val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                MFDialogFragment.newInstance("", "Đơn hàng đã hủy", "", title)
                        .show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
            } else if (orderProduct?.status.equals("ĐÃ HOÀN THÀNH", true)) {
                val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                MFDialogFragment.newInstance("", "Đơn hàng đã hoàn thành", "", title)
                      .show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
            } else {
                // Recomputed from the order fields rather than read from the label; wallet 200,000
                // against 216,000 due shows the not-enough-money dialog.
                var soTienConLai = orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!! - orderProduct?.deposit_money!!
                // A missing user or balance counts as 0.0, which takes the empty-wallet branch.
                val totalMoney = MyAppication.getInstance()?.user?.total_money ?: 0.0
                // Số dư ví = 0
                if (totalMoney == 0.0) {
                    val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                    MFDialogFragment.newInstance("", "Ví không đủ tiền", "", title)
                            .show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
                    return@setOnClickListener
                }

                // Nếu số tiền thiếu / tổng tiền lớn hơn số tiền trong ví
                if (soTienConLai > totalMoney) {
                    val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                    MFDialogFragment.newInstance("", "Ví không đủ tiền", "", title)
                            .show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
                    return@setOnClickListener
                }
                val maXacThuc = edMaXacThuc.text.toString()
                // Only the trimmed length is checked here; whether the code is correct is decided
                // by checkOTP.
                if (maXacThuc.trim().length != 6) {
                    edMaXacThuc.error = "Vui lòng nhập đúng mã xác thực gồm 6 ký tự"
                } else {
                    edMaXacThuc.error = null
                    checkOTP(edMaXacThuc.text.toString().trim())
                }
            }
        }
    }

    /**
     * Without a network connection only an error dialog is shown; otherwise a confirmation dialog
     * goes to HuyDonHangListener, which handles the confirm click.
     */
    private fun huyDonHang() {
        if (!Utils.checkNetworkConnection(this@ChiTietDonHangActivity)) {
            val message = this@ChiTietDonHangActivity.getString(R.string.message_connection_fail)
            val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
            MFDialogFragment.newInstance("", message, "", title).show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
            return
        }
        val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
        val dialog = MFDialogFragment.newInstance("", "Bạn chắc chắn muốn hủy đơn hàng này", "Hủy đơn", title)
        dialog.setESDialogFragmentListener(HuyDonHangListener(this@ChiTietDonHangActivity))
        dialog.show(this@ChiTietDonHangActivity.supportFragmentManager, "dialog")
    }

    /**
     * Status entries are ordered by their "sort" field; the registration is stored in
     * BaseActivity's listenerRegistrations.
     */
    fun getStatus() {
        if (orderID.isNotEmpty()) {
            MyAppication.getInstance()?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)?.document(orderID)?.collection("Status")
                    ?.orderBy("sort")
                    ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                            // A null snapshot, such as on a listener error, leaves the current
                            // list and display unchanged.
                            if (value != null) {
                                listStatus.clear()
                                listStatus.addAll(value.toObjects(Status::class.java))
                                mRecyclerViewOrderStatus.adapter?.notifyDataSetChanged()
                            }
                        }
                    })?.let { listenerRegistrations.add(it) }
        }
    }

    /**
     * Products come from the order's "Product" subcollection with no server ordering.
     */
    fun getProducts() {
        if (orderID.isNotEmpty()) {
            MyAppication.getInstance()?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)?.document(orderID)?.collection("Product")
                    ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                            if (value != null) {
                                listProducts.clear()
                                listProducts.addAll(value.toObjects(Product::class.java))
                                // Sorting is done on the device with ProductCodeComparator and
                                // skipped for zero or one product.
                                if (listProducts.size > 1) {
                                    listProducts.sortWith(ProductCodeComparator())
                                }
                                mRecyclerViewProduct.adapter?.notifyDataSetChanged()
                            }
                        }
                    })?.let { listenerRegistrations.add(it) }
        }
    }

    /**
     * Support requests are matched by order_id and listed newest first by create_at.
     */
    fun getRequestSupport() {
        if (orderID.isNotEmpty()) {
            // Filtering on one field and ordering by another can require a Firestore composite
            // index; without one the listener gets an error and a null value.
            MyAppication.getInstance()?.db?.collection(Define.COLLECTION_REQUEST_SUPPORT)
                    ?.whereEqualTo("order_id", orderID)
                    ?.orderBy("create_at", Query.Direction.DESCENDING)
                    ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                        override fun onEvent(value: QuerySnapshot?, e: FirebaseFirestoreException?) {
                            if (value != null) {
                                listSupports.clear()
                                listSupports.addAll(value.toObjects(RequestSupport::class.java))
                                mRecyclerViewHoTro.adapter?.notifyDataSetChanged()
                            }
                        }
                    })?.let { listenerRegistrations.add(it) }
        }
    }

    /**
     * Both fields are always checked, so each empty one gets its own error; returns true only when
     * title and content are both non-blank.
     */
    fun checkInput(): Boolean {
        var result = true
        if (edTitle.text.toString().trim().isEmpty()) {
            result = false
            edTitle.error = "Vui lòng nhập tiêu đề"
        } else {
            edTitle.error = null
        }
        if (edContent.text.toString().trim().isEmpty()) {
            result = false
            edContent.error = "Vui lòng nhập nội dung"
        } else {
            edContent.error = null
        }

        return result
    }

    /**
     * Reads the OTP document stored under the signed-in user's uid and compares it with the
     * entered code.
     */
    fun checkOTP(maXacThuc: String) {
        hideVK()
        // The spinner is shown until the read completes or fails.
        mSwipeRefreshLayout2.isRefreshing = true
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_USER_OTP)?.document(MyAppication.getInstance()?.user?.uid!!)
                ?.get()
                ?.addOnCompleteListener(object : OnCompleteListener<DocumentSnapshot> {
                    override fun onComplete(task: Task<DocumentSnapshot>) {
                        mSwipeRefreshLayout2.isRefreshing = false
                        if (task.isSuccessful) {
                            // Every path that does not reach the OTP comparison (failed task, null
                            // result, document with no data) ends at the load-error toast below.
                            if (task.result != null) {
                                if (task.result.data != null) {
                                    val otp = task.result.toObject(OTP::class.java)
                                    val calendar = Calendar.getInstance()
                                    // created_at must match "yyyy-MM-dd HH:mm:ss"; two minutes are
                                    // added to get the expiry time.
                                    calendar.time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(otp?.created_at)
                                    calendar.add(Calendar.MINUTE, 2)
                                    // The token is compared first; a code created at 10:00:00 is
                                    // accepted only while the device clock is before 10:02:00.
                                    if (otp?.token.equals(maXacThuc)) {
                                        if (Calendar.getInstance().before(calendar)) {
                                            thanhToanDonhang()
                                        } else {
                                            val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                                            MFDialogFragment.newInstance("", "Mã xác thực hết hạn, lấy mã xác thực mới và thử lại", "", title)
                                                    .show(supportFragmentManager, "dialog")
                                        }
                                    } else {
                                        val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
                                        MFDialogFragment.newInstance("", "Sai mã xác thực, vui lòng kiểm tra và thử lại", "", title)
                                                .show(supportFragmentManager, "dialog")
                                    }
                                    // Returns so the load-error toast is not shown after a match
                                    // or mismatch dialog.
                                    return
                                }
                            }
                        }
                        showToast(getString(R.string.title_load_data_error))
                    }
                })
                ?.addOnFailureListener(object : OnFailureListener {
                    // The complete listener also runs for a failed task, so a failure can show the
                    // toast twice.
                    override fun onFailure(exception: Exception) {
                        mSwipeRefreshLayout2.isRefreshing = false
                        showToast(getString(R.string.title_load_data_error))
                    }
                })
    }

    /**
     * Writes a payment record to the transactions collection; the wallet change is handed to
     * ThanhToanDonhangSuccessListener.
     */
    private fun thanhToanDonhang() {
        mSwipeRefreshLayout2.isRefreshing = true
        val transaction = Transaction()
        transaction.change = false
        // The transaction code is a random 10-character string from Utils.
        transaction.code = Utils.getRandomString(10)
        transaction.content = "Thanh toán đơn hàng #${orderProduct?.code}"
        transaction.created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        transaction.updated_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
        // Amount charged equals the remaining amount shown on screen: total minus deposit.
        val moneyToTransaction = orderProduct?.service_cost!! + orderProduct?.sub_total!! + orderProduct?.shipping_cost!! - orderProduct?.deposit_money!!
        val currentMoney = MyAppication.getInstance()?.user?.total_money ?: 0.0
        transaction.money = moneyToTransaction
        // balance records the wallet amount read before payment; the success listener gets both
        // that and the amount charged.
        transaction.balance = currentMoney
        // status 1 and type 2 are stored as given.
        transaction.status = 1
        transaction.type = 2
        transaction.user_id = MyAppication.getInstance()?.user?.uid
        transaction.user_code = MyAppication.getInstance()?.user?.code
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_TRANSACTIONS)?.add(transaction)
            ?.addOnSuccessListener(ThanhToanDonhangSuccessListener(this, currentMoney, moneyToTransaction))
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    mSwipeRefreshLayout2.isRefreshing = false
                    showToast("Thanh toán thất bại, vui lòng kiểm tra và thử lại")
                }
            })
    }

    /**
     * Called from BaseActivity when a request starts; both spinners are shown because the request
     * can begin from either panel.
     */
    override fun startRequest(url: String) {
        super.startRequest(url)
        mSwipeRefreshLayout.isRefreshing = true
        mSwipeRefreshLayout2.isRefreshing = true
    }

    /**
     * Shows the error message as a toast and stops both spinners.
     */
    override fun getError(url: String, errorMessage: String, code: Int) {
        super.getError(url, errorMessage, code)
        showToast(errorMessage)
        mSwipeRefreshLayout.isRefreshing = false
        mSwipeRefreshLayout2.isRefreshing = false
    }

    /**
     * Shows the OTP-sent dialog for every successful request, whatever url it was for.
     */
    override fun getResponse(url: String, data: String, msgContent: String) {
        super.getResponse(url, data, msgContent)
        mSwipeRefreshLayout.isRefreshing = false
        mSwipeRefreshLayout2.isRefreshing = false
        val title = this@ChiTietDonHangActivity.getString(R.string.title_close)
        MFDialogFragment.newInstance("", "Gửi OTP thành công, vui lòng kiểm tra email của bạn", "", title).show(supportFragmentManager, "dialog")
    }
}
