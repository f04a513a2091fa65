/*
 * Builds one swipeable page per support group. Each page shows up to three contacts, each with a
 * name, a phone number and three action icons. The ViewPager calls getCount for the number of
 * groups, instantiateItem to inflate and fill a page, and destroyItem to drop that page. The page
 * view itself is the key that isViewFromObject matches. The icons dial the number, open Zalo
 * through Utils, or fire a view intent for a messaging profile. Every icon reads lsDatas by the
 * page position at the moment it is tapped.
 */
package com.caltatec.orderspeed.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.GroupSupport

/**
 * lsDatas is indexed on every page build and on every icon tap, so positions handed out by the
 * pager must stay valid in it for as long as pages are shown.
 */
class HoTroPagerAdapter(
    private val context: Context,
    private val lsDatas: List<GroupSupport>,
    var customAdapterListener: CustomAdapterListener
)  : PagerAdapter() {

    /**
     * Fetched again from the context on each instantiateItem call and only read inside that call.
     */
    private var layoutInflater: LayoutInflater? = null
    override fun getCount(): Int {
        return lsDatas.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity check: instantiateItem returns the inflated page view itself, so the pager's
        // key and the view are the same object.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with a null root means the layout's root params are not applied here; addView
        // below gives the page the pager's own layout params.
        val mView = layoutInflater?.inflate(R.layout.row_hotro, null)

        val layoutHoTro2 = mView?.findViewById<View>(R.id.layoutHoTro2)
        val layoutHoTro3 = mView?.findViewById<View>(R.id.layoutHoTro3)
        val viewHoTro2 = mView?.findViewById<View>(R.id.viewHoTro2)
        val viewHoTro3 = mView?.findViewById<View>(R.id.viewHoTro3)
        val tvType1 = mView?.findViewById<TextView>(R.id.tvType1)
        val tvType2 = mView?.findViewById<TextView>(R.id.tvType2)
        val tvType3 = mView?.findViewById<TextView>(R.id.tvType3)
        val tvPhone1 = mView?.findViewById<TextView>(R.id.tvPhone1)
        val tvPhone2 = mView?.findViewById<TextView>(R.id.tvPhone2)
        val tvPhone3 = mView?.findViewById<TextView>(R.id.tvPhone3)
        val imvPhone1 = mView?.findViewById<ImageView>(R.id.imvPhone1)
        val imvPhone2 = mView?.findViewById<ImageView>(R.id.imvPhone2)
        val imvPhone3 = mView?.findViewById<ImageView>(R.id.imvPhone3)
        val imvZalo1 = mView?.findViewById<ImageView>(R.id.imvZalo1)
        val imvZalo2 = mView?.findViewById<ImageView>(R.id.imvZalo2)
        val imvZalo3 = mView?.findViewById<ImageView>(R.id.imvZalo3)
        val imvMessenger1 = mView?.findViewById<ImageView>(R.id.imvMessenger1)
        val imvMessenger2 = mView?.findViewById<ImageView>(R.id.imvMessenger2)
        val imvMessenger3 = mView?.findViewById<ImageView>(R.id.imvMessenger3)


        // The number of rows shown follows the support count. One entry shows row 1 only, two show
        // rows 1 and 2, and three or more show all three rows; entries past the third are never
        // shown. An empty listSupports throws on the unconditional read of index 0.
        if (lsDatas[position].listSupports.size < 2) {
            layoutHoTro2?.visibility = View.GONE
            viewHoTro2?.visibility = View.GONE
            layoutHoTro3?.visibility = View.GONE
            viewHoTro3?.visibility = View.GONE
            tvType1?.text = lsDatas[position].listSupports[0].name
            tvPhone1?.text = lsDatas[position].listSupports[0].phone
        } else if (lsDatas[position].listSupports.size < 3) {
            layoutHoTro2?.visibility = View.VISIBLE
            viewHoTro2?.visibility = View.VISIBLE
            layoutHoTro3?.visibility = View.GONE
            viewHoTro3?.visibility = View.GONE
            tvType1?.text = lsDatas[position].listSupports[0].name
            tvType2?.text = lsDatas[position].listSupports[1].name
            tvPhone1?.text = lsDatas[position].listSupports[0].phone
            tvPhone2?.text = lsDatas[position].listSupports[1].phone
        } else {
            layoutHoTro2?.visibility = View.VISIBLE
            viewHoTro2?.visibility = View.VISIBLE
            layoutHoTro3?.visibility = View.VISIBLE
            viewHoTro3?.visibility = View.VISIBLE
            tvType1?.text = lsDatas[position].listSupports[0].name
            tvType2?.text = lsDatas[position].listSupports[1].name
            tvType3?.text = lsDatas[position].listSupports[2].name
            tvPhone1?.text = lsDatas[position].listSupports[0].phone
            tvPhone2?.text = lsDatas[position].listSupports[1].phone
            tvPhone3?.text = lsDatas[position].listSupports[2].phone
        }

        // Each listener captures the page position and reads the entry only when tapped. The !!
        // requires a non-null phone at that time. Rows hidden with GONE receive no clicks, so the
        // listeners for entries 1 and 2 only fire when their rows are visible.
        imvPhone1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.dialPhoneNumber(
                    context,
                    lsDatas[position].listSupports[0].phone!!
                )
            }
        })
        imvPhone2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.dialPhoneNumber(
                    context,
                    lsDatas[position].listSupports[1].phone!!
                )
            }
        })
        imvPhone3?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.dialPhoneNumber(
                    context,
                    lsDatas[position].listSupports[2].phone!!
                )
            }
        })
        // Zalo is opened with the contact's phone number as its identifier, so the phone must be
        // non-null here as well.
        imvZalo1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.openZalo(context, lsDatas[position].listSupports[0].phone!!)
            }
        })
        imvZalo2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.openZalo(context, lsDatas[position].listSupports[1].phone!!)
            }
        })
        imvZalo3?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.openZalo(context, lsDatas[position].listSupports[2].phone!!)
            }
        })
        // The intent is limited to the package set on it. Its data is a profile link built from
        // the account with every '@' removed; a null account appends the text "null". If no
        // activity can handle the intent, startActivity throws, and the catch logs the error and
        // shows a short toast instead.
        imvMessenger1?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.Log("click messageer")
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setPackage("com.facebook.orca")
                    intent.data =
                        Uri.parse("https://m.me/" + lsDatas[position].listSupports[0].account?.replace("@", ""))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Utils.Log("appdev", "error fb: " + e.message)
                    Toast.makeText(
                        context,
                        "Bạn cần cài đặt và đăng nhập Facebook Messager để sử dụng chức năng này",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        // Same intent and failure handling as the first messaging icon, using the second entry's
        // account.
        imvMessenger2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setPackage("com.facebook.orca")
                    intent.data =
                        Uri.parse("https://m.me/" + lsDatas[position].listSupports[1].account?.replace("@", ""))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Utils.Log("appdev", "error fb: " + e.message)
                    Toast.makeText(
                        context,
                        "Bạn cần cài đặt và đăng nhập Facebook Messager để sử dụng chức năng này",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })
        // Same as the first messaging icon, using the third entry's account, including the log
        // line before the attempt.
        imvMessenger3?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Utils.Log("click messageer")
                try {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.setPackage("com.facebook.orca")
                    intent.data =
                        Uri.parse("https://m.me/" + lsDatas[position].listSupports[2].account?.replace("@", ""))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Utils.Log("appdev", "error fb: " + e.message)
                    Toast.makeText(
                        context,
                        "Bạn cần cài đặt và đăng nhập Facebook Messager để sử dụng chức năng này",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        })




        // The page must be added to the container before it is returned so the pager can lay it
        // out; its place among the pages comes from the pager's own item bookkeeping, not from
        // child index 0.
        val vp = container as ViewPager
        vp.addView(mView, 0)
        // The returned object is what the pager later passes to isViewFromObject and destroyItem.
        return mView!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val vp = container as ViewPager
        // Removes exactly the view that instantiateItem returned; the cast holds because only
        // views are returned as keys.
        vp.removeView(`object` as View)
    }
}
