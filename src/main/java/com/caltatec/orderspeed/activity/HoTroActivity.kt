/*
 * Shows one order's summary from JSON intent extras, pages the support topics read live from the
 * app's db, and sends a new support request tied to that order. initUI fills the header, attaches
 * the pager adapter, starts getSupports and wires the send button. getSupports replaces the shared
 * listSupports on each snapshot and regroups it into listGroupHoTro, the list handed to the
 * adapter, so that list is cleared and refilled in place. Sending runs checkInput first, then adds
 * a RequestSupport document and shows a dialog on success or a toast on failure.
 */
package com.caltatec.orderspeed.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.HoTroPagerAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.GroupSupport
import com.caltatec.orderspeed.model.OrderProduct
import com.caltatec.orderspeed.model.RequestSupport
import com.caltatec.orderspeed.model.Support
import kotlinx.android.synthetic.main.activity_hotro.*
import java.text.SimpleDateFormat

class HoTroActivity : BaseActivity() {

    /**
     * Parsed from the ORDER_PRODUCT_TAG extra; stays null without extras or when that extra is
     * null, and each use below goes through ?.
     */
    var orderProduct: OrderProduct? = null
    /**
     * Copied into order_id of every sent request; stays empty when the activity starts without
     * extras.
     */
    var orderID: String = ""
    /**
     * One GroupSupport per pager page, rebuilt by getSupports.
     */
    val listGroupHoTro = arrayListOf<GroupSupport>()

    /**
     * Intent extra keys: the order as a JSON string and its id.
     */
    companion object {
        val ORDER_PRODUCT_TAG = "orderproduct"
        val ORDER_PRODUCT_ID_TAG = "orderid"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotro)
        initUI()
    }

    private fun initUI() {
        tvSend.background = AppCompatResources.getDrawable(this,R.drawable.ic_dang_ky)
        mSwipeRefreshLayout.isEnabled = false
        val scale: Float = this.resources.displayMetrics.density

        // Converts 24 dp to pixels, rounding up: density 1.33 gives 31.92, so 32.
        val topMargin = Math.ceil((24 * scale).toDouble()).toInt()
        val params = layoutTop.layoutParams as LinearLayout.LayoutParams
        // This changes the view's existing LayoutParams object, and it happens in onCreate before
        // the first layout pass.
        params.topMargin = topMargin

        if (intent != null && intent.extras != null) {
            val gson = Gson()
            orderProduct = gson.fromJson<OrderProduct>(
                intent.extras!!.getString(ORDER_PRODUCT_TAG),
                OrderProduct::class.java
            )
            // Callers that pass extras must include this key, because !! throws when it is
            // missing.
            orderID = intent.extras!!.getString(ORDER_PRODUCT_ID_TAG)!!

            tvCode.text = "#${orderProduct?.code}"
            tvStatus.text = orderProduct?.status
            // update_at must match yyyy-MM-dd HH:mm:ss, or parse throws; it is shown with the time
            // first, then day/month/year.
            tvUpdateAt.text = SimpleDateFormat("HH:mm dd/MM/yyyy").format(
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .parse(orderProduct?.update_at)
            )
            tvDepositMoney.text = "${Utils.getPriceFormatter().format(orderProduct?.deposit_money)} đ"
            tvRecive.text = "${orderProduct?.receiver_name} - ${orderProduct?.receiver_phone}" +
                    "\n${orderProduct?.receiver_address}, ${orderProduct?.district_name}, ${orderProduct?.city_name}"
        }

        imvBack.setOnClickListener {
            onBackPressed()
        }

        // The adapter starts with an empty list; pages appear once getSupports fills it.
        vpHotro.adapter = HoTroPagerAdapter(this, listGroupHoTro, object :
            CustomAdapterListener {
            override fun clickItem(pos: Int) {

            }
        })

        // This must follow the adapter assignment, because the snapshot callback calls
        // notifyDataSetChanged on vpHotro.adapter.
        getSupports()

        tvSend.setOnClickListener {
            if (checkInput()) {
                val title = edTitle.text.toString().trim()
                val content = edContent.text.toString().trim()

                val support = RequestSupport()
                support.content = content
                support.title = title
                // The creation time is the device's local clock, in the same pattern that
                // update_at is parsed with.
                support.create_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    .format(java.util.Date())
                support.request = true
                support.status = 0
                support.user_name = MyAppication.getInstance()?.user?.user_name
                // Phone and uid are set only when present, otherwise the RequestSupport values are
                // left as they are.
                if (MyAppication.getInstance()?.user?.phone != null)
                    support.user_phone = MyAppication.getInstance()?.user?.phone
                if (MyAppication.getInstance()?.user?.uid != null)
                    support.user_id = MyAppication.getInstance()?.user?.uid
                support.order_id = orderID

                Utils.Log("support: $support")

                // The spinner stays on during the add; both the success and failure listeners turn
                // it off.
                mSwipeRefreshLayout.isRefreshing = true
                hideVK()
                MyAppication.getInstance()?.db
                    ?.collection(Define.COLLECTION_REQUEST_SUPPORT)
                    ?.add(support)
                    ?.addOnSuccessListener {
                        Utils.Log("support add: ${it.id}")
                        mSwipeRefreshLayout.isRefreshing = false
                        val simpleDialogFragment =
                            MFDialogFragment
                                .newInstance(
                                    "",
                                    "Gửi yêu cầu thành công",
                                    "", getString(R.string.title_close)
                                )
                        // Only negativeClick acts: it finishes the activity after a successful
                        // send.
                        simpleDialogFragment.setESDialogFragmentListener(object :
                            MFDialogFragment.MFDialogFragmentListener {
                            override fun positiveClick() {
                            }

                            override fun negativeClick() {
                                finish()
                            }

                        })
                        simpleDialogFragment.show(
                            supportFragmentManager,
                            "dialog"
                        )
                    }
                    ?.addOnFailureListener {
                        mSwipeRefreshLayout.isRefreshing = false
                        showToast("Gửi yêu cầu thất bại")
                    }
            }
        }
    }

    /**
     * Returns true only when both trimmed fields are non-empty, so whitespace alone fails. Both
     * fields are checked, so every error shows at once, and errors are cleared once a field is
     * filled.
     */
    fun checkInput(): Boolean {
        var check = true
        val title = edTitle.text.toString().trim()
        val content = edContent.text.toString().trim()
        if (title.isEmpty()) {
            edTitle.error = "Vui lòng nhập tiêu đề"
            check = false
        } else
            edTitle.error = null
        if (content.isEmpty()) {
            edContent.error = "Vui lòng nhập nội dung"
            check = false
        } else
            edContent.error = null
        return check
    }

    /**
     * The listener runs once with current data and again on every change; a null value leaves the
     * pages as they were. Its registration is kept in the inherited listenerRegistrations.
     */
    fun getSupports() {
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_SUPPORT)
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.getInstance()?.listSupports?.clear()
                    MyAppication.getInstance()?.listSupports?.addAll(
                        value.toObjects(Support::class.java)
                    )
                    // Pages of three supports each
                    val listHotro = MyAppication.getInstance()?.listSupports?.chunked(3)
                    listGroupHoTro.clear()
                    listHotro?.forEach {
                        val groupSupport = GroupSupport()
                        groupSupport.listSupports.addAll(it)
                        listGroupHoTro.add(groupSupport)
                    }
                    vpHotro.adapter?.notifyDataSetChanged()
                    // This is called again on every snapshot so the indicator follows the new page
                    // count.
                    pageIndicatorHotro.setViewPager(vpHotro)
                }
            }?.let { listenerRegistrations.add(it) }
    }


}
