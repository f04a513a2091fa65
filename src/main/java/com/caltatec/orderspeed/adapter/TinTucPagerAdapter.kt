/*
 * Shows at most the first three News items as pager pages, each with a title and description. A
 * tap on a page's card is forwarded to customAdapterListener with that page's position, which is
 * also the item's index in lsTopNews. Pages are created in instantiateItem and removed in
 * destroyItem. The page view serves both as the container's child and as the key matched by
 * identity.
 */
package com.caltatec.orderspeed.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.News

class TinTucPagerAdapter(
    private val context: Context,
    private val lsTopNews: List<News>,
    var customAdapterListener: CustomAdapterListener
) : PagerAdapter() {
    private var layoutInflater: LayoutInflater? = null

    override fun getCount(): Int {
        // Caps the page count at three. Five news items give 3 pages, two give 2, and an empty
        // list gives none, so every position stays inside both the list and the range 0..2.
        if (lsTopNews.size > 3) {
            return 3
        } else
            return lsTopNews.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val mView = layoutInflater?.inflate(R.layout.row_pager_thong_tin1, null)

        // position is the page index, which maps one to one onto lsTopNews, so the listener
        // reports the index of the tapped item.
        mView?.findViewById<View>(R.id.cardview)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                customAdapterListener.clickItem(position)
            }
        })

        val llTop = mView?.findViewById<LinearLayout>(R.id.llTop)
        // Every page gets the same top background drawable.
        llTop?.background =
            AppCompatResources.getDrawable(context, R.drawable.bg_top_tintuc)

        val tvTitle = mView?.findViewById<TextView>(R.id.tvTitle)
        val tvDescription = mView?.findViewById<TextView>(R.id.tvDescription)
        tvTitle?.text = lsTopNews[position].title
        tvDescription?.text = lsTopNews[position].description

        val vp = container as ViewPager
        // Adds the page to the pager before returning it; destroyItem later removes this same
        // view.
        vp.addView(mView, 0)
        return mView!!
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val vp = container as ViewPager
        vp.removeView(`object` as View)
    }
}
