/*
 * Shows one editable product row built from a Product received as JSON in the launching Intent,
 * and returns the edited product with its row index as the activity result. initUI reads the
 * extras, builds the single CustomViewProduct through addDonHang, and wires the back and continue
 * buttons. An image tap stores the tapped image slot in postImage before opening the pick dialog,
 * and chooseImagePath later sends the picked path to that slot. On continue, code, fee and status
 * are copied from the received product onto the row's data before it is returned with RESULT_OK.
 */
package com.caltatec.orderspeed.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import com.google.gson.Gson
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomViewProduct
import com.caltatec.orderspeed.custom.CustomViewProductListener
import com.caltatec.orderspeed.custom.PickImageDialogFragment
import com.caltatec.orderspeed.model.Product
import kotlinx.android.synthetic.main.activity_sua_sanpham.*
import kotlin.math.ceil

class SuaSanPhamActivity : BaseActivity() {
    /**
     * The only product row on this screen, set by addDonHang and read by the continue handler and
     * chooseImagePath.
     */
    var donhang: CustomViewProduct? = null
    var position = 0
    var product: Product? = null
    var postImage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sua_sanpham)
        initUI()
    }

    private fun initUI() {
        tvTiepTuc.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)

        var top = 24f
        // Turns 24dp into whole pixels rounded up for the header's top margin; for example,
        // density 2.75 gives 66px.
        top = ceil(top * resources?.displayMetrics?.density!!).toInt().toFloat()
        val par = layoutTop.layoutParams as LinearLayout.LayoutParams
        par.topMargin = top.toInt()

        if (intent != null && intent.extras != null) {
            val gson = Gson()
            // Gson returns null for a missing string, so product stays null and the row is left
            // unfilled.
            product = gson.fromJson(intent?.extras?.getString(SAN_PHAM_TAG), Product::class.java)
            // Bundle.getInt returns 0 when the key is absent, so a missing index is treated as the
            // first row.
            position = intent?.extras?.getInt(SAN_PHAM_POSITION_TAG)!!
        }
        addDonHang()
        imvBack.setOnClickListener {
            onBackPressed()
        }
        tvTiepTuc.setOnClickListener {
            // The count drops to zero only after the row's remove callback has taken it out.
            if (layoutSanPham.childCount == 0) {
                showToast("Vui lòng thêm sản phẩm")
            } else {
                // check có view nào chưa nhap thì trả ve ban đầu
                if (donhang?.thongTinSanPham == null) {
                    showToast("Vui lòng nhập đầy đủ thông tin sản phẩm")
                } else {
                    val p = donhang?.thongTinSanPham
                    // Code, fee and status come from the received product and overwrite whatever
                    // the row produced for them.
                    p?.code = product?.code
                    p?.fee = product?.fee!!
                    p?.status = product?.status

                    val intent = Intent()
                    // The row data is sent back in its toString form under "data", together with
                    // the unchanged position.
                    intent.putExtra("data", p.toString())
                    intent.putExtra("position", position)
                    setResult(Activity.RESULT_OK, intent)

                    finish()
                }
            }


        }
    }

    fun addDonHang() {
        donhang = CustomViewProduct(this)
        // Titles are 1-based, so position 0 is shown as 1.
        donhang?.setPositionAndTitle(position + 1)
        if (product != null && donhang != null) {
            donhang?.setSanPhamInfo(product!!)
        }

        donhang?.setListener(object : CustomViewProductListener {
            override fun removeProduct(position: Int, view: CustomViewProduct) {
                layoutSanPham.removeView(donhang)
            }

            override fun clickImage(position: Int, view: CustomViewProduct) {
                // Here position is the tapped image slot, not the row index. It is kept so
                // chooseImagePath knows the slot when the picked path arrives later.
                postImage = position
                val pickFragment = PickImageDialogFragment.newInstance()
                pickFragment.setPickImageListener(object :
                    PickImageDialogFragment.PickImageListener {
                    override fun chooseCamera() {
                        choosePhotoFromCamera()
                    }

                    override fun chooGallery() {
                        choosePhotoFromGallery()
                    }

                })
                pickFragment.show(supportFragmentManager, "pick")
            }
        })

        layoutSanPham.addView(donhang)
    }

    override fun chooseImagePath(path: String) {
        super.chooseImagePath(path)
        // Slot 1 goes to setImage1 and 2 to setImage2; any other value goes to setImage3.
        if (postImage == 1) {
            donhang?.setImage1(path)
        } else if (postImage == 2) {
            donhang?.setImage2(path)
        } else {
            donhang?.setImage3(path)
        }
    }

    companion object {
        val SAN_PHAM_TAG = "sanpham"
        val SAN_PHAM_POSITION_TAG = "position"
        val SAM_PHAM_REQUEST_CODE = 1231
    }
}
