/*
 * Edits an existing order. The order arrives as JSON with its document id in the launching intent.
 * The delivery and payment form is filled from the order, falling back to the app-wide user
 * profile, and the order's products come from a live Firestore listener on the order's Product
 * subcollection. The product list is the same instance the RecyclerView adapter holds, so snapshot
 * updates and product edits returned through onActivityResult change it in place and then refresh
 * the adapter. updateProduct writes products back after uploading local images, updateStatus hands
 * the order's Status documents to ResetOrderStatusListener, and checkInput validates the form
 * according to the delivery method.
 */
package com.caltatec.orderspeed.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.ProductAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.City
import com.caltatec.orderspeed.model.OrderProduct
import com.caltatec.orderspeed.model.Product
import java.io.File
import java.io.FileInputStream
import kotlin.math.ceil

/**
 * Screen state lives in the fields below and in the views. initUI must run before any listener or
 * result callback, because those callbacks read views and fields that initUI fills.
 */
class ChinhSuaDonHangActivity : BaseActivity() {
    /**
     * Passed by reference to ProductAdapter, so it is only ever cleared, refilled or updated in
     * place, never reassigned. Whole-list replacement comes from the snapshot listener and
     * single-item replacement from the product edit result.
     */
    val listProducts = ArrayList<Product>()
    /**
     * 0 means delivery at home (layoutTaiNha shown) and 1 means pickup at a warehouse
     * (layoutTaiKho shown). checkInput uses it to decide which fields are required.
     */
    var hinhThucNhanHang = 0
    /**
     * Stays null when the stored city name matches no entry in listCities, until the city picker
     * returns a value.
     */
    var city: City? = null
    /**
     * Null when the activity starts without extras. Every prefill read is null-safe, so the form
     * then falls back to the user profile.
     */
    var orderProduct: OrderProduct? = null
    /**
     * 0.0 for the layoutVCThuong choice and 1.0 for layoutVCNhanh. It is set only by those two
     * rows' click listeners or by the order's stored value.
     */
    var shipping_type = 0.0
    /**
     * Document id of the order in the order collection. While it is empty, getProducts attaches no
     * listener.
     */
    var orderID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thongtin_donhang)
        initUI()
    }

    private fun initUI() {
        // Reuses the order-details layout and changes the action button's background and text for
        // editing.
        findViewById<TextView>(R.id.tvDatHang)?.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)
        // Pull-to-refresh is disabled, so the refresh indicator only appears when code sets
        // isRefreshing.
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isEnabled = false
        findViewById<TextView>(R.id.tvDatHang)?.text = "Sửa"

        // Converts 24dp to whole pixels, rounding up. For example, density 2.75 gives 24 × 2.75 =
        // 66px, and density 1.33 gives 31.92, which rounds up to 32px.
        val top = ceil(24 * resources?.displayMetrics?.density!!).toInt()
        (findViewById<LinearLayout>(R.id.layoutTop)?.layoutParams as LinearLayout.LayoutParams).topMargin = top

        // If extras exist, the order id extra must be present too, otherwise the !! on the id
        // throws.
        if (intent?.extras != null) {
            val gson = Gson()
            orderProduct = gson.fromJson(intent.extras?.getString(HoTroActivity.ORDER_PRODUCT_TAG), OrderProduct::class.java)
            orderID = intent.extras?.getString(HoTroActivity.ORDER_PRODUCT_ID_TAG)!!
            // The listener only fills listProducts when Firestore delivers a snapshot. At that
            // point it refreshes whatever adapter is attached to the RecyclerView, which is set
            // further down in this method.
            getProducts()
        }

        // Read once here for the initial description. Each row click reads it again, so the latest
        // app-wide value is shown.
        var noteDelivery = MyAppication.instance?.noteDelivery
        findViewById<TextView>(R.id.tvDescription)?.text = noteDelivery?.thuong
        findViewById<LinearLayout>(R.id.layoutVCThuong)?.setOnClickListener(){
            noteDelivery = MyAppication.instance?.noteDelivery
            findViewById<TextView>(R.id.tvDescription)?.text = noteDelivery?.thuong
            findViewById<ImageView>(R.id.imvVCThuong)?.setImageResource(R.drawable.ic_checked)
            findViewById<ImageView>(R.id.imvVCNhanh)?.setImageResource(R.drawable.ic_uncheck)
            // The two click handlers below also run programmatically through performClick further
            // down. Keeping field, icons and description in one place keeps them consistent.
            shipping_type = 0.0
        }
        findViewById<LinearLayout>(R.id.layoutVCNhanh)?.setOnClickListener(){
            noteDelivery = MyAppication.instance?.noteDelivery
            findViewById<TextView>(R.id.tvDescription)?.text = noteDelivery?.nhanh
            findViewById<ImageView>(R.id.imvVCThuong)?.setImageResource(R.drawable.ic_uncheck)
            findViewById<ImageView>(R.id.imvVCNhanh)?.setImageResource(R.drawable.ic_checked)
            shipping_type = 1.0
        }

        findViewById<RecyclerView>(R.id.mRecyclerViewProduct)?.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is turned off so the product list scrolls with the surrounding page
        // instead of on its own.
        ViewCompat.setNestedScrollingEnabled(findViewById<RecyclerView>(R.id.mRecyclerViewProduct), false)
        findViewById<RecyclerView>(R.id.mRecyclerViewProduct)?.adapter = ProductAdapter(this, listProducts, object : CustomAdapterListener{
            override fun clickItem(pos: Int) {
                val intent = Intent(this@ChinhSuaDonHangActivity, SuaSanPhamActivity::class.java)
                // The product is passed as its toString form along with its position. The result
                // handler uses the returned position to replace the same list slot.
                intent.putExtra(SuaSanPhamActivity.SAN_PHAM_TAG, listProducts[pos].toString())
                intent.putExtra(SuaSanPhamActivity.SAN_PHAM_POSITION_TAG, pos)
                startActivityForResult(intent, SuaSanPhamActivity.SAM_PHAM_REQUEST_CODE)
            }
        })

        // Each field below prefers the order's value and falls back to the user profile. If both
        // are empty, the view keeps whatever text the layout gives it.
        if (!orderProduct?.city_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edCity)?.setText(orderProduct?.city_name)
            // Resolves the City object by exact name match. If no entry matches, city becomes null
            // even though the field shows the name.
            city = MyAppication.instance?.listCities?.find { it.name == orderProduct?.city_name }
        } else if (!MyAppication.instance?.user?.city_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edCity)?.setText(MyAppication.instance?.user?.city_name)
            city = MyAppication.instance?.listCities?.find { it.name == MyAppication.instance?.user?.city_name }
        }

        if (!orderProduct?.district_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edDistrict)?.setText(orderProduct?.district_name)
        } else if (!MyAppication.instance?.user?.district_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edDistrict)?.setText(MyAppication.instance?.user?.district_name)
        }

        if (!orderProduct?.receiver_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceiveName)?.setText(orderProduct?.receiver_name)
        } else if (!MyAppication.instance?.user?.receiver_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceiveName)?.setText(MyAppication.instance?.user?.receiver_name)
        }

        if (!orderProduct?.receiver_phone.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceivePhone)?.setText(orderProduct?.receiver_phone)
        } else if (!MyAppication.instance?.user?.receiver_phone.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceivePhone)?.setText(MyAppication.instance?.user?.receiver_phone)
        }

        if (!orderProduct?.receiver_address.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceiveAddress)?.setText(orderProduct?.receiver_address)
        } else if (!MyAppication.instance?.user?.address.isNullOrEmpty()){
            findViewById<EditText>(R.id.edReceiveAddress)?.setText(MyAppication.instance?.user?.address)
        }

        if (!orderProduct?.payment_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edPaymentName)?.setText(orderProduct?.payment_name)
        } else if (!MyAppication.instance?.user?.user_name.isNullOrEmpty()){
            findViewById<EditText>(R.id.edPaymentName)?.setText(MyAppication.instance?.user?.user_name)
        }

        if (!orderProduct?.payment_phone.isNullOrEmpty()){
            findViewById<EditText>(R.id.edPaymentPhone)?.setText(orderProduct?.payment_phone)
        } else if (!MyAppication.instance?.user?.phone.isNullOrEmpty()){
            findViewById<EditText>(R.id.edPaymentPhone)?.setText(MyAppication.instance?.user?.phone)
        }
        findViewById<EditText>(R.id.edNote)?.setText(orderProduct?.note)

        // Kotlin's nullable equals returns false for a null shipping_method, so an order without
        // one opens in warehouse mode (1).
        hinhThucNhanHang = if (orderProduct?.shipping_method.equals("Tại nhà", ignoreCase = true)) 0 else 1
        // performClick runs the listeners set above. These reset shipping_type to the same value
        // and update icons and description, so they must already be attached. With no stored
        // value, shipping_type stays 0.0 and the icons keep their layout state.
        if (orderProduct?.shipping_type != null) {
            shipping_type = orderProduct?.shipping_type!!
            if (shipping_type == 1.0){
                findViewById<LinearLayout>(R.id.layoutVCNhanh)?.performClick()
            } else findViewById<LinearLayout>(R.id.layoutVCThuong)?.performClick()
        }

        if (hinhThucNhanHang == 0) {
            findViewById<LinearLayout>(R.id.layoutTaiNha)?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutTaiKho)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvHinhThucNhanHang)?.text = "Tại nhà"
        } else {
            findViewById<TextView>(R.id.tvHinhThucNhanHang)?.text = "Tại kho hàng"
            findViewById<LinearLayout>(R.id.layoutTaiNha)?.visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutTaiKho)?.visibility = View.VISIBLE
            // Prefilled from the order's stored warehouse address. A later warehouse choice
            // overwrites this text in onActivityResult.
            findViewById<EditText>(R.id.edKhoHang)?.setText("Kho hàng tại ${orderProduct?.warehouse_address}")
        }

        findViewById<RelativeLayout>(R.id.layoutHinhThucNhanHang)?.setOnClickListener(){
            val intent = Intent(this@ChinhSuaDonHangActivity, HinhThucNhanHangActivity::class.java)
            startActivityForResult(intent, HinhThucNhanHangActivity.HINH_TUC_NHAN_HANG_CODE)
        }
        findViewById<EditText>(R.id.edCity)?.setOnClickListener(){
            val intent = Intent(this@ChinhSuaDonHangActivity, ChonTinhThanhActivity::class.java)
            startActivityForResult(intent, ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE)
        }
        findViewById<EditText>(R.id.edDistrict)?.setOnClickListener(DistrictFieldClickListener(this))
        findViewById<ImageView>(R.id.imvBack)?.setOnClickListener(){
            onBackPressed()
        }
        // The submit action is delegated to SubmitOrderClickListener, which receives this
        // activity.
        findViewById<TextView>(R.id.tvDatHang)?.setOnClickListener(SubmitOrderClickListener(this))
    }

    /**
     * Reads the Product subcollection once, not as a live listener. Each document is overwritten
     * with the whole in-memory product object that has the same code. Documents with no matching
     * code are left untouched.
     */
    fun updateProduct(){
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.document(orderID)
            ?.collection("Product")
            ?.get()
            ?.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(value: QuerySnapshot?) {
                    if (value != null && !value.isEmpty){
                        // Each document is paired with the product of the same code in listProducts.
                        for (res in value.withIndex()){
                            val product = listProducts.find { it.code == res.value.get("code") } ?: continue
                            if (!product.images.isNullOrEmpty()){
                                for (image in product.images!!.withIndex()){
                                    // Local files are uploaded and replaced by their storage name
                                    if (File(image.value).exists()){
                                        // The name is built from the document id and a 1-based
                                        // image index. For example, the second image of document
                                        // "abc" becomes "abc_2.jpg", stored under
                                        // "Images/abc_2.jpg".
                                        val name = "${res.value.id}_${(image.index).plus(1)}.jpg"
                                        uploadImage(image.value, name)
                                        // Paths that are not existing local files are kept as they
                                        // are, so entries already holding a storage name are not
                                        // uploaded again.
                                        product.images!![image.index] = name
                                    }
                                }
                            }
                            // The upload is only started above, so this write does not wait for
                            // it. The document stores the new name immediately.
                            res.value.reference.set(product)
                        }

                    }

                }
            })
            ?.addOnFailureListener(SubmitOrderFailureListener(this))
    }

    /**
     * Fetches the Status subcollection once and passes the snapshot to
     * ResetOrderStatusListener.onEvent with a null error. The failure path uses the same listener
     * as updateProduct.
     */
    fun updateStatus(){
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.document(orderID)
            ?.collection("Status")
            ?.get()
            ?.addOnSuccessListener { ResetOrderStatusListener.onEvent(it, null) }
            ?.addOnFailureListener(SubmitOrderFailureListener(this))
    }

    /**
     * The caller checks File(path).exists() first. Without that check, FileInputStream would throw
     * for a missing path.
     */
    fun uploadImage(path: String, name: String){
        // The stream is opened here and handed to Storage, which reads the file from it; it is
        // closed when the upload ends.
        val stream = FileInputStream(File(path))
        // The completion listener fires on both success and failure, so the stream is closed in
        // either case.
        mStorageRef?.child("Images/$name")?.putStream(stream)?.addOnCompleteListener { stream.close() }
    }

    fun genMaDonHang(): String {
        // The range is inclusive, so the code is always "DH" followed by six digits, for example
        // "DH482913".
        val randomNumber = (100000..999999).random()
        var code = "DH$randomNumber"
        // The spinner is switched off in both the success and failure callbacks below.
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = true
        // A new code is generated if this one is already used by an order
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.whereEqualTo("code", code)
            ?.get()
            ?.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot> {
                override fun onSuccess(snapshot: QuerySnapshot?) {
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = false
                    if (snapshot != null && !snapshot.isEmpty) {
                        code = genMaDonHang()
                    }
                }
            })
            ?.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = false
                }
            })
        return code
    }

    /**
     * Every earlier check runs and sets its own error, so several fields can be flagged at once.
     * The address and warehouse checks come last in their branches and return directly.
     */
    fun checkInput(): Boolean{
        val receiveName = findViewById<EditText>(R.id.edReceiveName)?.text.toString().trim()
        val receivePhone = findViewById<EditText>(R.id.edReceivePhone)?.text.toString().trim()
        // Removing the placeholder makes an unchanged picker count as empty. For example, "Chọn
        // thành phố" becomes "" and shows tvCityError.
        val city = findViewById<EditText>(R.id.edCity)?.text.toString().trim().replace("Chọn thành phố","")
        val district = findViewById<EditText>(R.id.edDistrict)?.text.toString().trim().replace("Chọn quận huyện","")
        val receiveAddress = findViewById<EditText>(R.id.edReceiveAddress)?.text.toString().trim()
        val note = findViewById<EditText>(R.id.edNote)?.text.toString().trim()
        val paymentName = findViewById<EditText>(R.id.edPaymentName)?.text.toString().trim()
        val paymentPhone = findViewById<EditText>(R.id.edPaymentPhone)?.text.toString().trim()
        val khoHang = findViewById<EditText>(R.id.edKhoHang)?.text.toString().trim()

        var result = true

        if (paymentName.isEmpty()){
            findViewById<EditText>(R.id.edPaymentName)?.error = "Nhập họ tên người thanh toán"
            result = false
        } else findViewById<EditText>(R.id.edPaymentName)?.error = null

        if (paymentPhone.isEmpty()){
            findViewById<EditText>(R.id.edPaymentPhone)?.error = "Nhập số điện thoại người thanh toán"
            result = false
        } else findViewById<EditText>(R.id.edPaymentPhone)?.error = null

        // Receiver name, phone, city, district and address are required only for home delivery.
        // For warehouse pickup, only the warehouse text is required.
        if (hinhThucNhanHang == 0) {
            if (receiveName.isEmpty()){
                findViewById<EditText>(R.id.edReceiveName)?.error = "Nhập họ tên người nhận hàng"
                result = false
            } else findViewById<EditText>(R.id.edReceiveName)?.error = null

            if (receivePhone.isEmpty()){
                findViewById<EditText>(R.id.edReceivePhone)?.error = "Nhập số điện thoại người nhận"
                result = false
            } else findViewById<EditText>(R.id.edReceivePhone)?.error = null

            if (city.isEmpty()){
                // City and district show a separate error label instead of EditText.error, because
                // these fields open pickers on click.
                findViewById<TextView>(R.id.tvCityError)?.visibility = View.VISIBLE
                result = false
            } else findViewById<TextView>(R.id.tvCityError)?.visibility = View.GONE

            if (district.isEmpty()){
                findViewById<TextView>(R.id.tvDistrictError)?.visibility = View.VISIBLE
                result = false
            } else findViewById<TextView>(R.id.tvDistrictError)?.visibility = View.GONE

            if (receiveAddress.isEmpty()){
                findViewById<EditText>(R.id.edReceiveAddress)?.error = "Nhập địa chỉ người nhận"
                return false
            } else {
                findViewById<EditText>(R.id.edReceiveAddress)?.error = null
            }
        } else {
            if (khoHang.isEmpty()){
                findViewById<EditText>(R.id.edKhoHang)?.error = "Vui lòng chọn kho nhận hàng"
                return false
            } else {
                findViewById<EditText>(R.id.edKhoHang)?.error = null
            }
        }

        return result
    }

    /**
     * Attaches a live listener, so every change in the subcollection replaces the whole list. A
     * snapshot with an error (value null) leaves the list as it is.
     */
    fun getProducts(){
        if (orderID.isNotEmpty()){
            MyAppication.instance?.db
                ?.collection(Define.COLLECTION_ORDER_PRODUCT)
                ?.document(orderID)
                ?.collection("Product")
                ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                        if (value != null){
                            listProducts.clear()
                            listProducts.addAll(value.toObjects(Product::class.java))
                            // Sorting is skipped for zero or one item. Larger lists are ordered by
                            // ProductCodeComparator before the adapter refreshes.
                            if (listProducts.size > 1) listProducts.sortWith(ProductCodeComparator())
                            findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter?.notifyDataSetChanged()
                        }
                    }
                })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == HinhThucNhanHangActivity.HINH_TUC_NHAN_HANG_CODE && resultCode == Activity.RESULT_OK){
            data?.let {
                // A missing "data" extra defaults to 0, meaning home delivery.
                hinhThucNhanHang =  data.getIntExtra("data", 0)
                if (hinhThucNhanHang == 0){
                    findViewById<LinearLayout>(R.id.layoutTaiNha)?.visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layoutTaiKho)?.visibility = View.GONE
                    findViewById<TextView>(R.id.tvHinhThucNhanHang)?.text = "Tại nhà"
                } else {
                    findViewById<TextView>(R.id.tvHinhThucNhanHang)?.text = "Tại kho hàng"
                    findViewById<LinearLayout>(R.id.layoutTaiNha)?.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutTaiKho)?.visibility = View.VISIBLE
                    // Takes the first delivery entry marked check. If none is marked, the
                    // warehouse field keeps its previous text.
                    val khoHang = MyAppication.instance?.listDelivery?.find { it.check }
                    khoHang?.let {
                        findViewById<EditText>(R.id.edKhoHang)?.setText("Kho hàng tại ${it.description}")
                    }
                }
            }
        } else if (requestCode == ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // Only a non-empty JSON result changes city. It also hides the city error that
            // checkInput may have shown.
            if (!data?.getStringExtra("data").isNullOrEmpty()){
                city = Gson().fromJson(data?.getStringExtra("data"), City::class.java)
                findViewById<EditText>(R.id.edCity)?.setText(city?.name)
                findViewById<TextView>(R.id.tvCityError)?.visibility = View.GONE
            }
        } else if (requestCode == SuaSanPhamActivity.SAM_PHAM_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            if (!data?.getStringExtra("data").isNullOrEmpty()){
                val product = Gson().fromJson(data?.getStringExtra("data"), Product::class.java)
                // A missing "position" extra defaults to 0, so the first product would be
                // replaced.
                val position = data?.getIntExtra("position", 0)
                // Replaces only the local copy. Firestore changes only when updateProduct writes
                // it back, and a later snapshot event would overwrite this edit.
                listProducts[position!!] = product
                for (p in listProducts){
                    Utils.Log("edit product: $p")
                }
                findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter?.notifyDataSetChanged()
            }
        }
    }

    companion object {
        val LIST_PRODUCT_TAG = "list_product"
    }
}
