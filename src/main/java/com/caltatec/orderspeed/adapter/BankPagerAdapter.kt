/*
 * Builds ViewPager pages in which each GroupBank in lsDatas becomes one row_bank_home page showing
 * up to two bank accounts from its listBank. instantiateItem inflates the page, binds the bank
 * fields, wires the copy buttons and adds the page to the pager. It returns the page view itself
 * as the key, and isViewFromObject and destroyItem rely on that key being the view. getCount ties
 * the number of pages to lsDatas.
 */
package com.caltatec.orderspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.GroupBank

class BankPagerAdapter(
    private val context: Context,
    private val lsDatas: List<GroupBank>,
    var customAdapterListener: CustomAdapterListener
) : PagerAdapter() {

    /**
     * Reassigned from the system service on every instantiateItem call, and read only within that
     * call.
     */
    private var layoutInflater: LayoutInflater? = null

    override fun getCount(): Int {
        return lsDatas.size
    }

    /**
     * Pages are keyed by their own view, so a view matches only the object that instantiateItem
     * returned for it.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with no parent, so the pager attaches it in the addView call below.
        val view = layoutInflater?.inflate(R.layout.row_bank_home, null)

        val viewDivider = view?.findViewById<View>(R.id.viewDivider)

        val tvBankName1 = view?.findViewById<TextView>(R.id.tvBankName1)
        val imvBank1 = view?.findViewById<ImageView>(R.id.imvBank1)
        val tvOwnerName1 = view?.findViewById<TextView>(R.id.tvOwnerName1)
        val tvAccountNumber1 = view?.findViewById<TextView>(R.id.tvAccountNumber1)
        val tvBranch1 = view?.findViewById<TextView>(R.id.tvBranch1)
        val imvEdit1 = view?.findViewById<ImageView>(R.id.imvEdit1)

        val tvBankName2 = view?.findViewById<TextView>(R.id.tvBankName2)
        val imvBank2 = view?.findViewById<ImageView>(R.id.imvBank2)
        val tvOwnerName2 = view?.findViewById<TextView>(R.id.tvOwnerName2)
        val tvAccountNumber2 = view?.findViewById<TextView>(R.id.tvAccountNumber2)
        val tvBranch2 = view?.findViewById<TextView>(R.id.tvBranch2)
        val imvEdit2 = view?.findViewById<ImageView>(R.id.imvEdit2)

        // Each copy button reads its account TextView when tapped, so it copies whatever text the
        // binding below left there. It passes that text to Utils.setClipboard and shows a short
        // toast.
        imvEdit1?.setOnClickListener {
            Utils.setClipboard(context, tvAccountNumber1?.text.toString())
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }

        imvEdit2?.setOnClickListener {
            Utils.setClipboard(context, tvAccountNumber2?.text.toString())
            Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
        }

        // Only the first two entries of listBank are shown: with three banks, indices 0 and 1 fill
        // both slots and the third is not displayed.
        if (lsDatas[position].listBank.size >= 2) {
            tvBankName1?.visibility = View.VISIBLE
            imvBank1?.visibility = View.VISIBLE
            tvOwnerName1?.visibility = View.VISIBLE
            tvAccountNumber1?.visibility = View.VISIBLE
            tvBranch1?.visibility = View.VISIBLE
            imvEdit1?.visibility = View.VISIBLE

            tvBankName2?.visibility = View.VISIBLE
            imvBank2?.visibility = View.VISIBLE
            tvOwnerName2?.visibility = View.VISIBLE
            tvAccountNumber2?.visibility = View.VISIBLE
            tvBranch2?.visibility = View.VISIBLE
            imvEdit2?.visibility = View.VISIBLE

            viewDivider?.visibility = View.VISIBLE

            tvBankName1?.text = lsDatas[position].listBank[0].name
            tvOwnerName1?.text = lsDatas[position].listBank[0].owner_name
            tvAccountNumber1?.text = lsDatas[position].listBank[0].account_number
            tvBranch1?.text = lsDatas[position].listBank[0].branch
            tvBankName1?.text = lsDatas[position].listBank[0].name
            // The !! requires row_bank_home to contain imvBank1, and Glide then loads this entry's
            // image into it.
            Glide.with(context).load(lsDatas[position].listBank[0].image).into(imvBank1!!)

            tvBankName2?.text = lsDatas[position].listBank[1].name
            tvOwnerName2?.text = lsDatas[position].listBank[1].owner_name
            tvAccountNumber2?.text = lsDatas[position].listBank[1].account_number
            tvBranch2?.text = lsDatas[position].listBank[1].branch
            tvBankName2?.text = lsDatas[position].listBank[1].name
            Glide.with(context).load(lsDatas[position].listBank[1].image).into(imvBank2!!)

        } else if (lsDatas[position].listBank.size >= 1) {
            tvBankName1?.visibility = View.VISIBLE
            imvBank1?.visibility = View.VISIBLE
            tvOwnerName1?.visibility = View.VISIBLE
            tvAccountNumber1?.visibility = View.VISIBLE
            tvBranch1?.visibility = View.VISIBLE
            imvEdit1?.visibility = View.VISIBLE

            tvBankName2?.visibility = View.GONE
            imvBank2?.visibility = View.GONE
            tvOwnerName2?.visibility = View.GONE
            tvAccountNumber2?.visibility = View.GONE
            tvBranch2?.visibility = View.GONE
            imvEdit2?.visibility = View.GONE

            viewDivider?.visibility = View.GONE

            tvBankName1?.text = lsDatas[position].listBank[0].name
            tvOwnerName1?.text = lsDatas[position].listBank[0].owner_name
            tvAccountNumber1?.text = lsDatas[position].listBank[0].account_number
            tvBranch1?.text = lsDatas[position].listBank[0].branch
            tvBankName1?.text = lsDatas[position].listBank[0].name
            Glide.with(context).load(lsDatas[position].listBank[0].image).into(imvBank1!!)
        }
        (container as ViewPager).addView(view, 0)
        // The returned view is the key later passed to isViewFromObject and destroyItem.
        return view!!
    }

    /**
     * Removes the page view that instantiateItem added, using the key it returned.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }
}
