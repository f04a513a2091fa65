/*
 * Binds a list of Product objects to row_product rows in a RecyclerView, one row per list entry.
 * Each bind fills the text labels from the product at once and computes a vnd price from the
 * application's currencyRate. It also starts up to three storage downloads, one for each of the
 * first three image names under Images/. Each download completes later; its success callback
 * decodes the bytes and passes the bitmap to Glide only while the activity is alive and the row's
 * tag still holds the product that started it. Binding requires a BaseActivity host, because its
 * mStorageRef is the storage root, and a non-null currencyRate in MyAppication.instance.
 */
package com.caltatec.orderspeed.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.custom.SquareImageView
import com.caltatec.orderspeed.model.Product
import kotlin.math.ceil

/**
 * lsDatas is read on every bind and by getItemCount, so its current size bounds every position
 * passed to onBindViewHolder.
 */
class ProductDetailAdapter(val mActivity: AppCompatActivity, val lsDatas: List<Product>, val customAdapterListener: CustomAdapterListener) :
    RecyclerView.Adapter<CustomViewHolder>() {


    private val requestOptions: RequestOptions

    init {
        requestOptions = RequestOptions()
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view:View = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The row keeps the product it shows, so a download finishing after a rebind is dropped.
        val product = lsDatas.get(position)
        holder.itemView.tag = product
        // This label is a 1-based counter, not the product's name: position 0 shows number 1.
        holder.itemView.findViewById<TextView>(R.id.tvTenSP).setText("Sản phẩm " + (position + 1))
        holder.itemView.findViewById<TextView>(R.id.tvTenSP2).setText(lsDatas.get(position).name)
        holder.itemView.findViewById<TextView>(R.id.tvLinkSP).setText(lsDatas.get(position).link)

        // Writing blank text for a null option keeps a recycled row from showing the previous
        // product's option.
        if (lsDatas.get(position).option != null) {
            holder.itemView.findViewById<TextView>(R.id.tvOption).setText(lsDatas.get(position).option)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvOption).setText("")
        }
        // amount is shown as a whole number through toInt().
        holder.itemView.findViewById<TextView>(R.id.tvSoLuong).setText(lsDatas.get(position).amount.toInt().toString())
        holder.itemView.findViewById<TextView>(R.id.tvGia).setText(Utils.priceFormatterDouble.format(lsDatas.get(position).price) + " ¥")

        // The yen price times the rate is rounded up to a whole unit: price 0.3 at rate 3401 gives
        // about 1020.3, so 1021.0 is formatted. Both !! operators throw if the application
        // instance or its currencyRate is null, so the rate must be loaded before any row binds.
        val priceVnd = ceil(lsDatas.get(position).price * MyAppication.instance?.currencyRate!!)
        holder.itemView.findViewById<TextView>(R.id.tvGiaVND).setText(Utils.priceFormatter.format(priceVnd) + " vnd")
        holder.itemView.findViewById<TextView>(R.id.tvNote).setText(lsDatas.get(position).note)

        // The code label is filled only for a non-null, non-empty delivery_code, else cleared.
        if (lsDatas.get(position).delivery_code != null && !lsDatas.get(position).delivery_code!!.isEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.tvMaDonVan).setText("MĐV: " + lsDatas.get(position).delivery_code)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvMaDonVan).setText("")
        }
        // delivery_status, converted to Int, selects the label from Define.DELIVERY_STATUS, so its
        // value must be a valid key or index there.
        holder.itemView.findViewById<TextView>(R.id.tvStatus).setText(Define.DELIVERY_STATUS.get(lsDatas.get(position).delivery_status.toInt()).toString())

        // With null or empty images the whole image strip is hidden, and none of the three image
        // views is touched.
        if (lsDatas.get(position).images == null || lsDatas.get(position).images!!.size <= 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.layoutImages).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.layoutImages).visibility = View.VISIBLE

            // The cast throws ClassCastException unless the host is a BaseActivity. A null
            // mStorageRef skips this download, and the second and third slots check it again on
            // their own.
            val mStorageRef = (mActivity as BaseActivity).mStorageRef
            if (mStorageRef != null) {

                val imageRef = mStorageRef.child("Images/" + lsDatas.get(position).images?.get(0))
                if (imageRef != null) {
                    // Long.MAX_VALUE sets no practical size limit, so getBytes reads the whole
                    // file into memory however large it is.
                    val maxDownloadSize = Long.MAX_VALUE
                    val task = imageRef.getBytes(maxDownloadSize)
                    task?.addOnSuccessListener(object: OnSuccessListener<ByteArray> {
                        override fun onSuccess(bytes: ByteArray) {
                            // Only the first name in images is fetched here, and its bitmap can
                            // only land in imageView1.
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // Activity crash if activity is destroy.
                            if (!mActivity.isDestroyed && holder.itemView.tag == product) {
                                Glide.with(mActivity)
                                    .load(bitmap)
                                    .into(holder.itemView.findViewById<SquareImageView>(R.id.imageView1))
                            }
                        }
                    })
                }
            }

            // Images at index 1 and 2 fill the second and third views; entries past index 2 are
            // never shown. A missing image puts a transparent drawable in its view, so a recycled
            // row shows no image left from an earlier product.
            if (lsDatas.get(position).images!!.size > 1) {
                if (mStorageRef != null) {
                    // This follows the same download and tag check as the first image, but targets
                    // imageView2.
                    val imageRef = mStorageRef.child("Images/" + lsDatas.get(position).images?.get(1))
                    if (imageRef != null) {
                        val maxDownloadSize = Long.MAX_VALUE
                        val task = imageRef.getBytes(maxDownloadSize)
                        task?.addOnSuccessListener(object: OnSuccessListener<ByteArray> {
                            override fun onSuccess(bytes: ByteArray) {
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                // Activity crash if activity is destroy.
                                if (!mActivity.isDestroyed && holder.itemView.tag == product) {
                                    Glide.with(mActivity)
                                        .load(bitmap)
                                        .into(holder.itemView.findViewById<SquareImageView>(R.id.imageView2))
                                }
                            }
                        })
                    }
                }
            } else {
                Glide.with(mActivity).load(R.drawable.ic_transparent_button).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView2))
            }
            if (lsDatas.get(position).images!!.size > 2) {
                if (mStorageRef != null) {
                    // This follows the same download and tag check again for the third name,
                    // targeting imageView3.
                    val imageRef = mStorageRef.child("Images/" + lsDatas.get(position).images?.get(2))
                    if (imageRef != null) {
                        val maxDownloadSize = Long.MAX_VALUE
                        val task = imageRef.getBytes(maxDownloadSize)
                        task?.addOnSuccessListener(object: OnSuccessListener<ByteArray> {
                            override fun onSuccess(bytes: ByteArray) {
                                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                // Activity crash if activity is destroy.
                                if (!mActivity.isDestroyed && holder.itemView.tag == product) {
                                    Glide.with(mActivity)
                                        .load(bitmap)
                                        .into(holder.itemView.findViewById<SquareImageView>(R.id.imageView3))
                                }
                            }
                        })
                    }
                }
            } else {
                Glide.with(mActivity).load(R.drawable.ic_transparent_button).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView3))
            }
        }

        // The edit icon is hidden on every row this adapter binds.
        holder.itemView.findViewById<ImageView>(R.id.imvEdit).visibility = View.GONE

    }

    override fun getItemCount(): Int {
        // The count follows the list's size at the time RecyclerView asks.
        return lsDatas.size
    }
}
