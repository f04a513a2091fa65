/*
 * Inflates and drives a form for one order product: link, name, option, amount, price, note and up
 * to three images. A host fills it with setPositionAndTitle and setSanPhamInfo, reads it back
 * through thongTinSanPham, and receives remove and image-tap events through the registered
 * CustomViewProductListener. Each image slot keeps its source in an imagePath field, and an empty
 * string there means no image. A path that exists as a local file is loaded directly, and anything
 * else is fetched from the Images/ folder of Firebase Storage. The remove and image-tap handlers
 * call the listener through a safe call, so those taps are ignored until setListener runs.
 */
package com.caltatec.orderspeed.custom

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.google.firebase.storage.FirebaseStorage
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.model.Product
import kotlinx.android.synthetic.main.custom_view_product.view.*
import java.io.File

class CustomViewProduct @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var customViewProductListener: CustomViewProductListener? = null
    /**
     * This is the 1-based product number shown in the title. The remove callback passes position -
     * 1, so position 1 is reported as index 0.
     */
    var position = 0
    /**
     * Each slot holds a local file path or a Storage name. An empty string means the slot holds no
     * image, and thongTinSanPham leaves that slot out.
     */
    var imagePath1 = ""
    var imagePath2 = ""
    var imagePath3 = ""

    init {
        LayoutInflater.from(context).inflate(R.layout.custom_view_product, this, true)

        orientation = VERTICAL

        // This reports the zero-based index (position - 1), unlike the image taps below, which
        // pass the slot number 1 to 3.
        imvRemove.setOnClickListener {
            customViewProductListener?.removeProduct(position - 1, this)
        }
        imageView1.setOnClickListener {
            customViewProductListener?.clickImage(1, this)
        }
        imageView2.setOnClickListener {
            customViewProductListener?.clickImage(2, this)
        }
        imageView3.setOnClickListener {
            customViewProductListener?.clickImage(3, this)
        }
        // Clearing a slot only resets the path and shows the transparent placeholder. No listener
        // call is made, so the host is not told.
        imvRemove1.setOnClickListener {
            imagePath1 = ""
            imvRemove1.visibility = View.GONE
            Glide.with(context).load(R.drawable.ic_transparent_button).into(imageView1)
        }
        imvRemove2.setOnClickListener {
            imagePath2 = ""
            imvRemove2.visibility = View.GONE
            Glide.with(context).load(R.drawable.ic_transparent_button).into(imageView2)
        }
        imvRemove3.setOnClickListener {
            imagePath3 = ""
            imvRemove3.visibility = View.GONE
            Glide.with(context).load(R.drawable.ic_transparent_button).into(imageView3)
        }
    }

    fun setListener(customViewProductListener: CustomViewProductListener) {
        this.customViewProductListener = customViewProductListener
    }

    /**
     * Fills the fields from a saved product and hides the product-level remove button. A null or
     * empty link, option or note leaves its field unchanged.
     */
    fun setSanPhamInfo(product: Product) {
        imvRemove.visibility = View.GONE
        product.link?.let {
            if (!it.isNullOrEmpty()) setLinkSP(it)
        }

        edTenSanPham.setText(product.name)

        product.option?.let {
            if (!it.isNullOrEmpty()) edMauSacKichThuoc.setText(product.option)
        }

        // toInt truncates the amount, so 2.7 shows as "2".
        edSoLuong.setText("${product.amount.toInt()}")
        edGia.setText(Utils.priceFormatterDouble.format(product.price))

        product.note?.let {
            if (!it.isNullOrEmpty()) {
                edGhiChu.setText(product.note)
            }
        }

        // A list of one to three entries fills the slots from the first and blanks the rest. An
        // empty list, or one longer than three, leaves every slot as it was.
        product.images?.let { imgList ->
            if (imgList.isNotEmpty()) if (imgList.size == 3) {
                setImage1(imgList[0])
                setImage2(imgList[1])
                setImage3(imgList[2])
            } else if (imgList.size == 2) {
                setImage1(imgList[0])
                setImage2(imgList[1])
                setImage3("")
            } else if (imgList.size == 1) {
                setImage1(imgList[0])
                setImage2("")
                setImage3("")
            }
        }
    }

    fun setPositionAndTitle(position: Int) {
        this.position = position
        tvTenSP.text = "Sản phẩm $position"
    }

    fun setLinkSP(link: String) {
        edLinkSanPham.setText(link)
    }

    /**
     * The path is recorded before loading, so thongTinSanPham sees it even while a remote download
     * is still pending. The remove button is shown for any non-empty path, whether or not the
     * image loads.
     */
    fun setImage1(path: String) {
        imagePath1 = path
        if (File(path).exists()) {
            context?.let {
                Glide
                    .with(it)
                    .load(path)
                    .into(imageView1)
            }

        } else {
            // Not a local file: download the image from Firebase Storage
            val storageRef = FirebaseStorage.getInstance().reference
            val imagesRef = storageRef.child("Images/$path")
            val maxDownloadSize = Long.MAX_VALUE
            // Only success is handled; on failure the slot keeps whatever it showed before. Glide
            // throws for a destroyed activity, so a download that finishes after the screen closes
            // is dropped.
            imagesRef.getBytes(maxDownloadSize).addOnSuccessListener {
                val bmp = BitmapFactory.decodeByteArray(it, 0, it.size)
                if ((context as? Activity)?.isDestroyed != true) Glide
                    .with(context)
                    .load(bmp)
                    .into(imageView1)
            }
        }
        if (path.isEmpty()) {
            imvRemove1.visibility = View.GONE
        } else {
            imvRemove1.visibility = View.VISIBLE
        }
    }

    /**
     * This works the same way as setImage1, for the second slot and its remove button.
     */
    fun setImage2(path: String) {
        imagePath2 = path
        if (File(path).exists()) {
            context?.let {
                Glide
                    .with(it)
                    .load(path)
                    .into(imageView2)
            }

        } else {
            val storageRef = FirebaseStorage.getInstance().reference
            val imagesRef = storageRef.child("Images/$path")
            val maxDownloadSize = Long.MAX_VALUE
            imagesRef.getBytes(maxDownloadSize).addOnSuccessListener {
                val bmp = BitmapFactory.decodeByteArray(it, 0, it.size)
                if ((context as? Activity)?.isDestroyed != true) Glide
                    .with(context)
                    .load(bmp)
                    .into(imageView2)
            }
        }

        if (path.isEmpty()) {
            imvRemove2.visibility = View.GONE
        } else {
            imvRemove2.visibility = View.VISIBLE
        }
    }

    /**
     * This works the same way as setImage1, for the third slot and its remove button.
     */
    fun setImage3(path: String) {
        imagePath3 = path
        if (File(path).exists()) {
            context?.let {
                Glide
                    .with(it)
                    .load(path)
                    .into(imageView3)
            }

        } else {
            val storageRef = FirebaseStorage.getInstance().reference
            val imagesRef = storageRef.child("Images/$path")
            val maxDownloadSize = Long.MAX_VALUE
            imagesRef.getBytes(maxDownloadSize).addOnSuccessListener {
                val bmp = BitmapFactory.decodeByteArray(it, 0, it.size)
                if ((context as? Activity)?.isDestroyed != true) Glide
                    .with(context)
                    .load(bmp)
                    .into(imageView3)
            }
        }

        if (path.isEmpty()) {
            imvRemove3.visibility = View.GONE
        } else {
            imvRemove3.visibility = View.VISIBLE
        }
    }

    /**
     * Returns null when checkInput fails, leaving its errors on the fields. Otherwise it builds a
     * new Product from the trimmed field texts and the image paths.
     */
    val thongTinSanPham: Product? get() {
        if (!checkInput()) return null

        val link = edLinkSanPham.text.toString().trim()
        val tenSanPham = edTenSanPham.text.toString().trim()
        val MauSacKichThuoc = edMauSacKichThuoc.text.toString().trim()
        val soLuong = edSoLuong.text.toString().trim()
        val gia = edGia.text.toString().trim()
        val ghiChu = edGhiChu.text.toString().trim()

        val thongTin = Product()
        thongTin.link = link
        thongTin.name = tenSanPham
        thongTin.option = MauSacKichThuoc
        thongTin.amount = soLuong.toDouble()
        // A null parse result becomes a price of 0.0.
        thongTin.price = Utils.priceFormatterDouble.parse(gia)?.toDouble()?: 0.0
        // The !! throws if the application instance or its feeService is null.
        thongTin.fee = MyAppication.getInstance()?.feeService!!
        thongTin.note = ghiChu

        // Non-empty paths are packed in slot order, so gaps close up. With only slots 2 and 3
        // filled, the list has two items, which setSanPhamInfo later puts in slots 1 and 2.
        val imgList = ArrayList<String>()
        if (imagePath1.isNotEmpty()) imgList.add(imagePath1)
        if (imagePath2.isNotEmpty()) imgList.add(imagePath2)
        if (imagePath3.isNotEmpty()) imgList.add(imagePath3)

        thongTin.images = imgList

        return thongTin
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields get an error
     * at once. Fields that are now valid have their earlier errors cleared.
     */
    fun checkInput(): Boolean {
        val link = edLinkSanPham.text.toString().trim()
        val tenSanPham = edTenSanPham.text.toString().trim()
        val soLuong = edSoLuong.text.toString().trim()
        val gia = edGia.text.toString().trim()
        var thongTinHopLe = true
        if (link.isEmpty()) {
            edLinkSanPham.error = "Nhập link sản phẩm"
            thongTinHopLe = false
        } else {
            edLinkSanPham.error = null
        }
        if (tenSanPham.isEmpty()) {
            edTenSanPham.error = "Nhập tên sản phẩm"
            thongTinHopLe = false
        } else {
            edTenSanPham.error = null
        }
        // Zero is caught by its text only: "0" fails, but "00" passes.
        if (soLuong.isEmpty() || soLuong == "0") {
            edSoLuong.error = "Nhập số lượng sản phẩm"
            thongTinHopLe = false
        } else {
            edSoLuong.error = null
        }
        // The literal zero forms go up to three decimals. A value such as "00" or "0,00" is not
        // matched here.
        if (gia.isEmpty() || gia == "0" || gia == "0.0" || gia == "0.00" || gia == "0.000") {
            edGia.error = "Nhập giá sản phẩm"
            thongTinHopLe = false
        } else {
            edGia.error = null
        }
        return thongTinHopLe
    }
}
