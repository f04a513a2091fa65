/*
 * Shows the order-confirmation screen for a list of products passed in as JSON, collects receiver
 * and payer details, and submits the order to the database. onCreate calls initUI, which fills the
 * form from the cached user and wires the pickers, whose answers come back through
 * onActivityResult and update city, hinhThucNhanHang and listProducts. The submit tap checks the
 * network and then checkInput, builds an OrderProduct from the form and listProducts, and adds it
 * to the order collection. Once the add succeeds, it writes a status entry, one document per
 * product with its images uploaded, and, for home delivery, the receiver details back onto the
 * user.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.ProductAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.ChangeUserEventsBus
import com.caltatec.orderspeed.custom.CreateOrderEventsBus
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.fragment.DatHangThanhCongBottomSheetFragment
import com.caltatec.orderspeed.model.City
import com.caltatec.orderspeed.model.Delivery
import com.caltatec.orderspeed.model.OrderProduct
import com.caltatec.orderspeed.model.OrderStatus
import com.caltatec.orderspeed.model.Product
import com.caltatec.orderspeed.model.Status
import kotlinx.android.synthetic.main.activity_thongtin_donhang.*
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil

class ThongTinDonHangActivity : BaseActivity() {
    /**
     * Chosen city; its dictricts list feeds the district picker, so the picker stays closed while
     * this is null or has no districts.
     */
    var city: City? = null
    /**
     * Set from the delivery-method picker's result. It decides which fields checkInput requires
     * and which address fields the order and user record get.
     */
    var hinhThucNhanHang: Int = 0 //  0 tại nhà, 1 tại kho hàng
    /**
     * 0.0 after layoutVCThuong is tapped, 1.0 after layoutVCNhanh, and copied into the order as
     * shipping_type.
     */
    var shipping_type = 0.0
    /**
     * Shared by the adapter, the edit-result handler and order building, so edits made on the
     * product screen end up in the submitted order.
     */
    val listProducts = ArrayList<Product>()

    companion object {
        // Intent extra key whose value must be a JSON array of Product.
        val LIST_PRODUCT_TAG = "list_product"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thongtin_donhang)
        initUI()
    }

    private fun initUI() {
        findViewById<TextView>(R.id.tvDatHang).background =
            AppCompatResources.getDrawable(
                this,
                R.drawable.ic_dang_ky
            )
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
        // Converts 24 dp to pixels and rounds up, e.g. density 1.33 gives 31.92, which becomes a
        // top margin of 32.
        val d = 24 * resources.displayMetrics.density
        val topMargin = ceil(d).toInt()
        val layoutParams =
            findViewById<LinearLayout>(R.id.layoutTop).layoutParams as LinearLayout.LayoutParams
        layoutParams.topMargin = topMargin
        if (intent != null && intent.extras != null) {
            // TypeToken keeps the generic List<Product> type so Gson builds Product objects rather
            // than plain maps.
            val type: Type = object : TypeToken<List<Product>>() {}.type
            val gson = Gson()
            val lp: List<Product> = gson.fromJson(intent.extras!!.getString(LIST_PRODUCT_TAG), type)
            listProducts.addAll(lp)
        }

        findViewById<RecyclerView>(R.id.mRecyclerViewProduct).layoutManager =
            LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(
            findViewById<RecyclerView>(R.id.mRecyclerViewProduct),
            false
        )
        findViewById<RecyclerView>(R.id.mRecyclerViewProduct).adapter = ProductAdapter(
            this,
            listProducts,
            object : CustomAdapterListener {
                // Sends the tapped product as its toString() text plus its position; the result
                // comes back to onActivityResult, which replaces that same index.
                override fun clickItem(position: Int) {
                    val intent = Intent(this@ThongTinDonHangActivity, SuaSanPhamActivity::class.java)
                    intent.putExtra(SuaSanPhamActivity.SAN_PHAM_TAG, listProducts[position].toString())
                    intent.putExtra(SuaSanPhamActivity.SAN_PHAM_POSITION_TAG, position)
                    startActivityForResult(intent, SuaSanPhamActivity.SAM_PHAM_REQUEST_CODE)
                }
            })

        //  prefill from saved user
        if (!MyAppication.instance?.user?.city_name.isNullOrEmpty()) {
            edCity.setText(MyAppication.instance?.user?.city_name)
            // The city object is looked up by name among the cached cities so the district picker
            // has a list; with no name match, city stays null.
            city =
                MyAppication.instance?.listCities?.firstOrNull { t -> t.name == MyAppication.instance?.user?.city_name }
        }
        if (!MyAppication.instance?.user?.district_name.isNullOrEmpty()) {
            edDistrict.setText(MyAppication.instance?.user?.district_name)
        }
        if (!MyAppication.instance?.user?.receiver_name.isNullOrEmpty()) {
            edReceiveName.setText(MyAppication.instance?.user?.receiver_name)
        }
        if (!MyAppication.instance?.user?.receiver_phone.isNullOrEmpty()) {
            edReceivePhone.setText(MyAppication.instance?.user?.receiver_phone)
        }
        if (!MyAppication.instance?.user?.address.isNullOrEmpty()) {
            edReceiveAddress.setText(MyAppication.instance?.user?.address)
        }
        if (!MyAppication.instance?.user?.user_name.isNullOrEmpty()) {
            edPaymentName.setText(MyAppication.instance?.user?.user_name)
        }
        if (!MyAppication.instance?.user?.phone.isNullOrEmpty()) {
            edPaymentPhone.setText(MyAppication.instance?.user?.phone)
        }

        layoutHinhThucNhanHang.setOnClickListener {
            val intent = Intent(this, HinhThucNhanHangActivity::class.java)
            startActivityForResult(intent, HinhThucNhanHangActivity.HINH_TUC_NHAN_HANG_CODE)
        }

        edCity.setOnClickListener {
            val intent = Intent(this, ChonTinhThanhActivity::class.java)
            startActivityForResult(intent, ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE)
        }
        edDistrict.setOnClickListener {
            if (!city?.dictricts.isNullOrEmpty()) {
                val builder = AlertDialog.Builder(this, R.style.AlertDialogTheme)
                // -1 leaves no district pre-checked; tapping one closes the dialog, fills
                // edDistrict and hides its error.
                builder.setSingleChoiceItems(
                    city?.dictricts?.toTypedArray(),
                    -1
                ) { dialog, which ->
                    dialog.dismiss()
                    edDistrict.setText(city?.dictricts?.get(which))
                    tvDistrictError.visibility = View.GONE
                }
                builder.setNegativeButton("Đóng", null)
                builder.setTitle("Chọn quận huyện").show()
            }
        }
        // Starts with the text for layoutVCThuong, matching the default shipping_type of 0.0.
        tvDescription.text = MyAppication.instance?.noteDelivery?.thuong
        layoutVCThuong.setOnClickListener {
            tvDescription.text = MyAppication.instance?.noteDelivery?.thuong
            imvVCThuong.setImageResource(R.drawable.ic_checked)
            imvVCNhanh.setImageResource(R.drawable.ic_uncheck)
            shipping_type = 0.0
        }
        layoutVCNhanh.setOnClickListener {
            tvDescription.text = MyAppication.instance?.noteDelivery?.nhanh
            imvVCThuong.setImageResource(R.drawable.ic_uncheck)
            imvVCNhanh.setImageResource(R.drawable.ic_checked)
            shipping_type = 1.0
        }
        imvBack.setOnClickListener { onBackPressed() }
        // Steps run in order: network check, then checkInput, then building the order. Both failed
        // checks return before anything is written.
        tvDatHang.setOnClickListener {
            if (!Utils.checkNetworkConnection(this)) {
                val message = getString(R.string.message_connection_fail)
                val button_cancel = getString(R.string.title_close)
                val dialogFragment =
                    MFDialogFragment.newInstance("", message, "", button_cancel)
                dialogFragment.show(supportFragmentManager, "dialog")
                return@setOnClickListener
            }
            if (!checkInput()) return@setOnClickListener
            val receiveName = edReceiveName.text.toString().trim()
            val receivePhone = edReceivePhone.text.toString().trim()
            // Removes the placeholder wording, so an untouched picker field becomes empty rather
            // than placeholder text.
            val city = edCity.text.toString().trim().replace("Chọn thành phố", "")
            val dictrict = edDistrict.text.toString().trim().replace("Chọn quận huyện", "")
            val receiveAddress = edReceiveAddress.text.toString().trim()
            val note = edNote.text.toString().trim()
            val paymentName = edPaymentName.text.toString().trim()
            val paymentPhone = edPaymentPhone.text.toString().trim()
            val khoHang = edKhoHang.text.toString().trim()
            // The six-digit random code also prefixes each product code below.
            val code = genMaDonHang()
            Utils.Log("code: $code")

            val order = OrderProduct()
            order.code = code
            order.shipping_method = tvHinhThucNhanHang.text.toString().trim()
            order.user_id = MyAppication.instance?.user?.uid
            // Timestamps use local time in the form yyyy-MM-dd HH:mm:ss.
            order.created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            order.update_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            order.currency_label = "VND"
            // currencyRate and feeService are read from MyAppication as loaded so far (0.0 until
            // then); the !! throws only when the application instance is null.
            order.currency_rate = MyAppication.instance?.currencyRate!!
            order.deposit_money = 0.0
            order.image_default = ""
            order.note = note
            order.payment_name = paymentName
            order.payment_phone = paymentPhone
            order.product_count = listProducts.size.toDouble()
            order.service_cost = MyAppication.instance?.feeService!!
            order.shipping_cost = 0.0
            order.status = "CHỜ BÁO GIÁ"
            order.shipping_type = shipping_type
            var totalDolar = 0.0
            // Sums amount times price and numbers each product after the order code. For example,
            // code DH482913 with items (2 × 3.5) and (1 × 10.0) gives product codes DH482913-1 and
            // DH482913-2, with totalDolar 17.0.
            for ((index, product) in listProducts.withIndex()) {
                totalDolar += product.amount * product.price
                product.code = code + "-" + (index + 1)
            }
            // Converts the total with the cached rate; 17.0 at a rate of 23000 gives 391000.0.
            order.sub_total = totalDolar * order.currency_rate
            // Home delivery keeps the receiver fields and blanks the warehouse ones; warehouse
            // pickup does the reverse.
            if (hinhThucNhanHang == 0) {  //  tại nhà
                order.receiver_phone = receivePhone
                order.receiver_name = receiveName
                order.receiver_address = receiveAddress
                order.city_name = city
                order.district_name = dictrict
                order.warehouse_address = ""
                order.warehouse_name = ""
                order.warehouse_id = ""
            } else {
                order.receiver_phone = ""
                order.receiver_name = ""
                order.receiver_address = ""
                order.city_name = ""
                order.district_name = ""

                // The warehouse is the first Delivery whose check flag is set; with none, the
                // three warehouse fields are null.
                val detail: Delivery? =
                    MyAppication.instance?.listDelivery?.firstOrNull { t -> t.check }
                order.warehouse_address = detail?.description
                order.warehouse_name = detail?.name
                order.warehouse_id = detail?.id
            }
            val status: OrderStatus? =
                MyAppication.instance?.listOrderStatus?.firstOrNull { t -> t.sort == 1 }
            val initialStatus = Status()
            initialStatus.create_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
            initialStatus.message = status?.message
            initialStatus.name = status?.name
            initialStatus.slug = status?.slug
            initialStatus.sort = status?.sort!!
            Utils.Log("order create: $order")
            // Every later write hangs off the new order document, so none of it happens unless
            // this add succeeds.
            MyAppication.instance?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
                ?.add(order)
                ?.addOnSuccessListener { documentReference ->
                    documentReference.collection("Status")
                        .add(initialStatus)
                    // Each product goes into a new auto-ID document in the order's Product
                    // subcollection. That id names its images.
                    for (product in listProducts) {
                        val ref =
                            documentReference.collection("Product").document()
                        if (!product.images.isNullOrEmpty()) {
                            var mImages = ArrayList<String>()
                            // Copies the local file paths, then replaces product.images with
                            // storage names such as <productDocId>_1.jpg, so the saved product
                            // points to uploaded names, not device paths.
                            mImages.addAll(product.images!!)
                            product.images = ArrayList<String>()
                            for ((index, image) in mImages.withIndex()) {
                                val imageName = ref.id + "_" + ((index + 1)) + ".jpg"
                                uploadImage(image, imageName)
                                product.images?.add(imageName)
                            }
                        }
                        Utils.Log("add product: $product")
                        ref.set(product)
                    }
                    Utils.Log("created path1: ${documentReference.path}")
                    Utils.Log("created path2: ${documentReference.id}")
                    // The sheet receives the order code and document id; closing it finishes this
                    // activity.
                    val bottomSheetFragment = DatHangThanhCongBottomSheetFragment("", order.code.toString())
                    bottomSheetFragment.path = documentReference.id
                    bottomSheetFragment.setCloseBottomSheetListner(object : DatHangThanhCongBottomSheetFragment.CloseBottomSheetListner {
                        override fun onClose() {
                            finish()
                        }
                    })
                    bottomSheetFragment.show(supportFragmentManager, "dialog")
                    // Lets other screens react to the new order.
                    CreateOrderEventsBus.instance.postCreateAction(order)
                    //  save user
                    if (hinhThucNhanHang == 0) {
                        val hashMap = hashMapOf(
                            "receiver_name" to receiveName,
                            "receiver_phone" to receivePhone,
                            "city_name" to city,
                            "district_name" to dictrict,
                            "address" to receiveAddress
                        )
                        MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
                            ?.document(MyAppication.instance?.user?.uid!!)
                            ?.update(hashMap as Map<String, Any>)
                            ?.addOnSuccessListener {
                                MyAppication.instance?.user?.receiver_name = receiveName
                                MyAppication.instance?.user?.receiver_phone = receivePhone
                                MyAppication.instance?.user?.city_name = city
                                MyAppication.instance?.user?.district_name = dictrict
                                MyAppication.instance?.user?.address = receiveAddress
                                ChangeUserEventsBus.instance.postChangeUserAction(MyAppication.instance?.user!!)
                            }
                    }
                }
                ?.addOnFailureListener {
                    // Shown only when adding the order document fails.
                    showToast("Gửi yêu cầu thất bại")
                }
        }
    }

    /**
     * Reads a local file at path and uploads it under Images/ with the given name, which callers
     * build from the product document id.
     */
    fun uploadImage(path: String, name: String) {
        val file = File(path)
        // A picture deleted since it was picked is skipped; the stream closes when the upload ends.
        val stream = try { FileInputStream(file) } catch (e: FileNotFoundException) { return }

        mStorageRef?.child("Images/" + name)?.putStream(stream)?.addOnCompleteListener { stream.close() }
    }

    /**
     * Builds DH followed by a random number from 100000 to 999999, e.g. 482913 gives DH482913. It
     * shows the refresh spinner while it queries for an order already using that code, and calls
     * itself again when one is found.
     */
    fun genMaDonHang(): String {
        val random = (100000..999999).random()
        var code = "DH" + random
        val ref = MyAppication.instance?.db?.collection(Define.COLLECTION_ORDER_PRODUCT)
            ?.whereEqualTo("code", code)
        findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        ref?.get()
            ?.addOnSuccessListener { documentSnapshot ->
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
                if (documentSnapshot != null && !documentSnapshot.isEmpty) {
                    code = genMaDonHang()
                }
            }
            ?.addOnFailureListener {
                findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = false
            }
        return code
    }

    /**
     * Marks every empty required field with an error text or error view and returns whether all
     * passed. Payer name and phone are always required. Home delivery also needs receiver name,
     * phone, city, district and address, while warehouse pickup needs edKhoHang.
     */
    fun checkInput(): Boolean {
        val receiveName = edReceiveName.text.toString().trim()
        val receivePhone = edReceivePhone.text.toString().trim()
        val city = edCity.text.toString().trim().replace("Chọn thành phố", "")
        val dictrict = edDistrict.text.toString().trim().replace("Chọn quận huyện", "")
        val receiveAddress = edReceiveAddress.text.toString().trim()
        val note = edNote.text.toString().trim()
        val paymentName = edPaymentName.text.toString().trim()
        val paymentPhone = edPaymentPhone.text.toString().trim()
        val khoHang = edKhoHang.text.toString().trim()
        var check = true
        if (paymentName.isEmpty()) {
            edPaymentName.setError("Nhập họ tên người thanh toán")
            check = false
        } else edPaymentName.setError(null)
        if (paymentPhone.isEmpty()) {
            edPaymentPhone.setError("Nhập số điện thoại người thanh toán")
            check = false
        } else edPaymentPhone.setError(null)
        if (hinhThucNhanHang == 0) //  tại nhà
        {
            if (receiveName.isEmpty()) {
                edReceiveName.setError("Nhập họ tên người nhận hàng")
                check = false
            } else edReceiveName.setError(null)
            if (receivePhone.isEmpty()) {
                edReceivePhone.setError("Nhập số điện thoại người nhận")
                check = false
            } else edReceivePhone.setError(null)
            if (city.isEmpty()) {
                tvCityError.visibility = View.VISIBLE
                check = false
            } else tvCityError.visibility = View.GONE
            if (dictrict.isEmpty()) {
                tvDistrictError.visibility = View.VISIBLE
                check = false
            } else tvDistrictError.visibility = View.GONE
            // An empty address returns false straight away; the errors set above for other fields
            // stay shown.
            if (receiveAddress.isEmpty()) {
                edReceiveAddress.setError("Nhập địa chỉ người nhận")
                return false
            } else edReceiveAddress.setError(null)
        } else {
            // edKhoHang is filled by the delivery-method result handler, so this fails until a
            // warehouse has been chosen there.
            if (khoHang.isEmpty()) {
                edKhoHang.setError("Vui lòng chọn kho nhận hàng")
                return false
            } else edKhoHang.setError(null)
        }
        return check
    }

    /**
     * Handles three pickers: delivery method, city, and product edit. Each acts only on RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == HinhThucNhanHangActivity.HINH_TUC_NHAN_HANG_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                // A missing extra falls back to 0, which is home delivery.
                hinhThucNhanHang = data.getIntExtra("data", 0)
                if (hinhThucNhanHang == 0) {   //  tại nhà
                    // Swaps which address section is visible and sets the label that later becomes
                    // the order's shipping_method.
                    findViewById<LinearLayout>(R.id.layoutTaiNha).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layoutTaiKho).visibility = View.GONE
                    findViewById<TextView>(R.id.tvHinhThucNhanHang).text = "Tại nhà"
                } else {
                    findViewById<TextView>(R.id.tvHinhThucNhanHang).text = "Tại kho hàng"
                    findViewById<LinearLayout>(R.id.layoutTaiNha).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.layoutTaiKho).visibility = View.VISIBLE
                    val detail: Delivery? =
                        MyAppication.instance?.listDelivery?.firstOrNull { t -> t.check }
                    if (detail != null) {
                        // Filling this field is what lets warehouse mode pass checkInput.
                        edKhoHang.setText("Kho hàng tại " + detail.description)
                    }
                }
            }
        } else if (requestCode == ChonTinhThanhActivity.CHON_TINH_THANH_REQUEST_CODE && resultCode == RESULT_OK) {
            val s = data?.getStringExtra("data")
            if (!s.isNullOrEmpty()) {
                // The city comes back as JSON and replaces the current one, which also changes the
                // districts edDistrict offers.
                city = Gson().fromJson(s, City::class.java)
                findViewById<EditText>(R.id.edCity).setText(city?.name)
                findViewById<TextView>(R.id.tvCityError).visibility = View.GONE
            }
        } else if (requestCode == SuaSanPhamActivity.SAM_PHAM_REQUEST_CODE && resultCode == RESULT_OK) {
            val s = data?.getStringExtra("data")
            if (!s.isNullOrEmpty()) {
                val product = Gson().fromJson(s, Product::class.java)
                // The position is the one sent from the adapter tap, defaulting to 0 if absent;
                // the list is redrawn after the replacement.
                val position = data?.getIntExtra("position", 0)
                listProducts[position!!] = product
                mRecyclerViewProduct.adapter?.notifyDataSetChanged()
            }
        }
    }
}
