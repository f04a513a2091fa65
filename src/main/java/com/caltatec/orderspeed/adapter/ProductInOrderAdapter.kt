/*
 * Binds Product objects to compact row_product_in_order rows: name, quantity with option, yen and
 * vnd prices, delivery code, status and a single thumbnail. Text comes directly from the list
 * entry at the bound position. The thumbnail comes from a storage download of the first name in
 * images under Images/, which completes later. The success callback shows the bitmap only when the
 * activity is not destroyed and the row's tag still holds the same product. Binding requires a
 * BaseActivity host and a non-null currencyRate in MyAppication.instance.
 */
package com.caltatec.orderspeed.adapter

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ProductInOrderAdapter(val mActivity: AppCompatActivity, val lsDatas: List<Product>, val customAdapterListener: CustomAdapterListener) :
    RecyclerView.Adapter<CustomViewHolder>() {


    /**
     * Both placeholder and error are ic_launcher; these options are applied to the no-image case
     * and to downloaded bitmaps.
     */
    private val requestOptions: RequestOptions

    init {
        requestOptions = RequestOptions()
            .placeholder(R.mipmap.ic_launcher)
            .error(R.mipmap.ic_launcher)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view:View = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_in_order, parent, false)
        return CustomViewHolder(view)
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The row keeps the product it shows, so a download finishing after a rebind is dropped.
        val product = lsDatas.get(position)
        holder.itemView.tag = product
        holder.itemView.findViewById<TextView>(R.id.tvTenSP).setText(lsDatas.get(position).name)

        if (lsDatas.get(position).option != null) {
            // Quantity and option share one line, e.g. "2, red". When option is null, the line is
            // cleared.
            holder.itemView.findViewById<TextView>(R.id.tvOption).setText(lsDatas.get(position).amount.toInt().toString() + ", " + lsDatas.get(position).option)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvOption).setText("")
        }
        holder.itemView.findViewById<TextView>(R.id.tvGia).setText(Utils.priceFormatterDouble.format(lsDatas.get(position).price) + " ¥")

        // The value is rounded up after conversion, e.g. price 2.5 at rate 3400.2 gives about
        // 8500.5, so 8501.0 is formatted. The !! operators throw if the instance or its rate is
        // null.
        val priceVnd = ceil(lsDatas.get(position).price * MyAppication.instance?.currencyRate!!)
        holder.itemView.findViewById<TextView>(R.id.tvGiaVND).setText(Utils.priceFormatter.format(priceVnd) + " vnd")

        // A null or empty delivery_code writes blank text, so a recycled row drops the previous
        // product's code.
        if (lsDatas.get(position).delivery_code != null && !lsDatas.get(position).delivery_code!!.isEmpty() ) {
            holder.itemView.findViewById<TextView>(R.id.tvMaDonVan).setText("MĐV: " + lsDatas.get(position).delivery_code)
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvMaDonVan).setText("")
        }
        // delivery_status, converted to Int, picks the label from Define.DELIVERY_STATUS and must
        // be a valid key or index there.
        holder.itemView.findViewById<TextView>(R.id.tvStatus).setText(Define.DELIVERY_STATUS.get(lsDatas.get(position).delivery_status.toInt()).toString())

        if (lsDatas.get(position).images == null || lsDatas.get(position).images!!.size <= 0) {
            // With no images the launcher icon is loaded directly, which also replaces any
            // thumbnail left in a recycled row.
            Glide.with(mActivity)
                .setDefaultRequestOptions(requestOptions)
                .load(R.mipmap.ic_launcher)
                .into(holder.itemView.findViewById<SquareImageView>(R.id.imageView1))
        } else {
            // The host must be a BaseActivity or this cast throws ClassCastException.
            val mStorageRef = (mActivity as BaseActivity).mStorageRef
            if (mStorageRef != null) {

                val imageRef = mStorageRef.child("Images/" + lsDatas.get(position).images?.get(0))
                if (imageRef != null) {
                    val maxDownloadSize = Long.MAX_VALUE
                    val task = imageRef.getBytes(maxDownloadSize)
                    task?.addOnSuccessListener(object: OnSuccessListener<ByteArray> {
                        override fun onSuccess(bytes: ByteArray) {
                            // Bytes that do not decode give a null bitmap; Glide then treats the
                            // load as failed and shows the error drawable from requestOptions.
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // Activity crash if activity is destroy.
                            if (!mActivity.isDestroyed && holder.itemView.tag == product) {
                                Glide.with(mActivity)
                                    .setDefaultRequestOptions(requestOptions)
                                    .load(bitmap)
                                    .into(holder.itemView.findViewById<SquareImageView>(R.id.imageView1))
                            }
                        }
                    })
                }
            }
        }

    }

    override fun getItemCount(): Int {
        // The count follows the list's size at the time RecyclerView asks.
        return lsDatas.size
    }
}
