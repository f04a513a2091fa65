/*
 * Builds a growing list of CustomViewProduct rows for a new order and, once every row is filled
 * in, passes the collected products to ThongTinDonHangActivity. initUI reads an optional link from
 * the Intent, adds the first row, and wires the add, reset, back and continue buttons. addDonHang
 * numbers each row by the current child count and pre-fills the link only when the row is the
 * first one. An image tap records both the tapped row in donHangSelet and the slot in postImage,
 * which chooseImagePath reads when the picked path comes back, so the image goes to the most
 * recent tap.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomViewProduct
import com.caltatec.orderspeed.custom.CustomViewProductListener
import com.caltatec.orderspeed.custom.PickImageDialogFragment
import com.caltatec.orderspeed.model.Product
import kotlinx.android.synthetic.main.activity_tao_donhang.*
import kotlin.math.ceil

class TaoDonHangActivity : BaseActivity() {
    /**
     * The row whose image was tapped last. It stays null until the first tap, and until then
     * chooseImagePath changes nothing.
     */
    var donHangSelet: CustomViewProduct? = null
    var postImage = 1
    /**
     * When empty, no row gets a link. When set, it pre-fills the first row.
     */
    var linkSP = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tao_donhang)

        initUI()
    }

    private fun initUI() {
        // top margin of the header: 24dp
        var top = 24f
        top = ceil(top * resources?.displayMetrics?.density!!).toInt().toFloat()
        val par = layoutTop.layoutParams as LinearLayout.LayoutParams
        par.topMargin = top.toInt()

        if (intent != null && intent.extras != null) {
            // When extras exist, they must contain LINK_DON_HANG, because the value is unwrapped
            // with !!.
            linkSP = intent?.extras?.getString(LINK_DON_HANG)!!
        }

        tvTiepTuc.background = AppCompatResources.getDrawable(this, R.drawable.ic_dang_ky)
        addDonHang()
        tvAddProduct.setOnClickListener {
            addDonHang()
            // The scroll is posted so it runs on a later UI-thread pass, after the new row has
            // been added. It scrolls down by the view's bottom coordinate minus 80 pixels.
            scrollView.post(Runnable {
                //This will scroll your scrollview to the bottom
                scrollView.smoothScrollBy(0, scrollView.bottom - 80)
            })
        }
        imvBack.setOnClickListener {
            onBackPressed()
        }
        tvReset.setOnClickListener {
            // Reset clears all rows and adds a fresh first row. The child count is 0 again at that
            // point, so the link pre-fill applies once more.
            layoutSanPham.removeAllViews()
            addDonHang()
        }

        tvTiepTuc.setOnClickListener {
            if (layoutSanPham.childCount == 0) {
                showToast("Vui lòng thêm sản phẩm")
            } else {
                // check có view nào chưa nhap thì trả ve ban đầu
                var incompleteView: View? = null
                // Stops at the first row whose thongTinSanPham is null; one such row is enough to
                // block continuing.
                for (view in layoutSanPham.children) {
                    if ((view as CustomViewProduct).thongTinSanPham == null) {
                        incompleteView = view
                        break
                    }
                }
                if (incompleteView != null) {
                    showToast("Vui lòng nhập đầy đủ thông tin các sản phẩm")
                } else {
                    // tạo list product
                    val listProduct = arrayListOf<Product>()
                    for (view in layoutSanPham.children) {
                        // This relies on the scan above having found no null thongTinSanPham in
                        // any row.
                        listProduct.add((view as CustomViewProduct).thongTinSanPham!!)

                        Utils.Log("get product: ${view.thongTinSanPham}")
                    }

                    // Gone - chuyển activity thông tin đơn hàng
                    val intent = Intent(this@TaoDonHangActivity, ThongTinDonHangActivity::class.java)
                    // The list goes out as ArrayList.toString, which joins each Product's toString
                    // inside brackets with comma separators.
                    intent.putExtra(ThongTinDonHangActivity.LIST_PRODUCT_TAG, listProduct.toString())
                    startActivity(intent)
                    // Finishing this activity takes it off the back stack once the order moves to
                    // the next screen.
                    finish()

                }
            }



        }

    }

    fun addDonHang() {
        val donhang = CustomViewProduct(this)
        // The title uses the count before adding; with two rows present, the new row is titled 3.
        donhang.setPositionAndTitle(layoutSanPham.childCount + 1)

        // Only the first row receives the link, including the fresh row added after reset.
        if (layoutSanPham.childCount == 0) {
            if (linkSP.isNotEmpty()) {
                donhang.setLinkSP(linkSP)
            }
        }

        donhang.setListener(object : CustomViewProductListener {
            override fun removeProduct(pos: Int, view: CustomViewProduct) {
                // Removes the row this listener was created for, which is captured when the row is
                // built.
                layoutSanPham.removeView(donhang)
            }

            override fun clickImage(position: Int, view: CustomViewProduct) {
                postImage = position
                // The tapped row is stored because several rows exist, and chooseImagePath has to
                // update this one rather than the last one added.
                donHangSelet = view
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
        // Slot 1 goes to setImage1 and 2 to setImage2; any other value goes to setImage3 on the
        // stored row.
        if (postImage == 1) {
            donHangSelet?.setImage1(path)
        } else if (postImage == 2) {
            donHangSelet?.setImage2(path)
        } else {
            donHangSelet?.setImage3(path)
        }
    }

    companion object {
        val LINK_DON_HANG = "linkdonhang"
    }

}
