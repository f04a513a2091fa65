/*
 * Binds a list of Product records to RecyclerView rows built from row_product, filling text fields
 * and up to three thumbnails per row. Each image path is loaded straight into Glide when a file
 * with that path exists on the device. Otherwise the same string is used as an object name under
 * "Images/" in the storage reference held by the hosting BaseActivity, downloaded as bytes,
 * decoded to a Bitmap and passed to Glide. The activity must therefore be a BaseActivity whenever
 * an image is not a local file, or the cast throws. Tapping a row's edit icon reports its position
 * to the given CustomAdapterListener.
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
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.custom.CustomViewHolder
import com.caltatec.orderspeed.custom.SquareImageView
import com.caltatec.orderspeed.model.Product
import java.io.File
import kotlin.math.ceil

class ProductAdapter( val mActivity: AppCompatActivity, val lsDatas: List<Product>, val customAdapterListener: CustomAdapterListener) :
    RecyclerView.Adapter<CustomViewHolder>()   {
    private val requestOptions = RequestOptions()
        .placeholder(R.mipmap.ic_launcher)
        .error(R.mipmap.ic_launcher)
    /**
     * Inflates with attachToRoot false so the RecyclerView attaches the row itself; there are no
     * view types, so every row uses this one layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_product, parent, false)
        return CustomViewHolder(view)
    }
    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        // The row keeps the product it shows, so a download finishing after a rebind is dropped.
        val product = lsDatas[position]
        holder.itemView.tag = product
        // Numbers rows from 1, so position 0 shows "Sản phẩm 1".
        holder.itemView.findViewById<TextView>(R.id.tvTenSP).text = "Sản phẩm ${position+1}"
        holder.itemView.findViewById<TextView>(R.id.tvTenSP2).text = lsDatas[position].name
        holder.itemView.findViewById<TextView>(R.id.tvLinkSP).text = lsDatas[position].link

        // The option text is cleared explicitly when null because the row view is recycled, and
        // the previous product's text would otherwise stay visible.
        if(lsDatas[position].option!=null) {
            holder.itemView.findViewById<TextView>(R.id.tvOption).text = lsDatas[position].option
        } else {
            holder.itemView.findViewById<TextView>(R.id.tvOption).text = ""
        }

        holder.itemView.findViewById<TextView>(R.id.tvSoLuong).text = lsDatas[position].amount.toInt().toString()
        holder.itemView.findViewById<TextView>(R.id.tvGia).text = Utils.priceFormatterDouble.format(lsDatas[position].price)+ " ¥"
        // Yen price times the app-wide currencyRate, rounded up before formatting: 1.25 × 3333 =
        // 4166.25 gives 4167 vnd. currencyRate must already be set, since the !! throws on null.
        holder.itemView.findViewById<TextView>(R.id.tvGiaVND).text = Utils.priceFormatter.format(ceil(lsDatas[position].price*MyAppication.instance?.currencyRate!!)) + " vnd"
        holder.itemView.findViewById<TextView>(R.id.tvNote).text = lsDatas[position].note

        // A null or empty image list hides the whole image strip; otherwise the first image slot
        // is always filled.
        if (lsDatas[position].images == null || lsDatas[position].images?.isEmpty() == true) {
            holder.itemView.findViewById<LinearLayout>(R.id.layoutImages).visibility = View.GONE
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.layoutImages).visibility = View.VISIBLE
            // Images not stored locally are downloaded from Firebase Storage
            if(File(lsDatas[position].images?.get(0)).exists()){
                Glide.with(mActivity).load(lsDatas[position].images?.get(0)).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView1))
            }else{
                // getBytes with Long.MAX_VALUE sets no size cap, so the whole file is read into
                // memory. Only a success listener is attached, so a failed download leaves the
                // view showing whatever it held before.
                val mImagesRef = (mActivity as BaseActivity).mStorageRef?.child("Images/"+lsDatas[position].images?.get(0))
                mImagesRef?.getBytes(Long.MAX_VALUE)?.addOnSuccessListener {
                    val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                    // Glide.with throws on a destroyed activity, and the download can finish after
                    // the screen closes or the row is rebound, so the load is skipped then.
                    if(mActivity.isDestroyed==false && holder.itemView.tag == product) Glide.with(mActivity).load(bitmap).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView1))
                }
            }

            // The second slot is loaded only when at least two paths exist. Otherwise the
            // transparent drawable overwrites any image left from a recycled row.
            if(lsDatas[position].images?.size!! >1) {
                if(File(lsDatas[position].images?.get(1)).exists()){
                    Glide.with(mActivity).load(lsDatas[position].images?.get(1)).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView2))
                }else{
                    val mImagesRef2 = (mActivity as BaseActivity).mStorageRef?.child("Images/"+lsDatas[position].images?.get(1))
                    mImagesRef2?.getBytes(Long.MAX_VALUE)?.addOnSuccessListener {
                        val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                        if(mActivity.isDestroyed==false && holder.itemView.tag == product)  Glide.with(mActivity).load(bitmap).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView2))
                    }
                }
            }else{
                Glide.with(mActivity).load(R.drawable.ic_transparent_button).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView2))
            }

            // The third slot follows the same rule as the second; paths past the third are never
            // shown.
            if(lsDatas[position].images?.size!! >2) {
                if(File(lsDatas[position].images?.get(2)).exists()){
                    Glide.with(mActivity).load(lsDatas[position].images?.get(2)).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView3))
                }else{
                    val mImagesRef3 = (mActivity as BaseActivity).mStorageRef?.child("Images/"+lsDatas[position].images?.get(2))
                    mImagesRef3?.getBytes(Long.MAX_VALUE)?.addOnSuccessListener {
                        val bitmap = BitmapFactory.decodeByteArray(it, 0, it.size)
                        if(mActivity.isDestroyed==false && holder.itemView.tag == product)  Glide.with(mActivity).load(bitmap).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView3))
                    }
                }
            }else{
                Glide.with(mActivity).load(R.drawable.ic_transparent_button).into(holder.itemView.findViewById<SquareImageView>(R.id.imageView3))
            }
        }
        // The listener is replaced on each bind and reports the position captured at that bind.
        holder.itemView.findViewById<ImageView>(R.id.imvEdit).setOnClickListener {
            customAdapterListener.clickItem(position)
        }
    }

    /**
     * Row count follows the list passed at construction; the adapter never changes that list.
     */
    override fun getItemCount() = lsDatas.size
}
