/*
 * Pages a ViewPager through at most the first three news items. Each page is a card with the guide
 * background, the item's title and its description, and tapping the card reports the page index to
 * customAdapterListener. instantiateItem inflates and adds the page view, then returns that same
 * view as the page key. isViewFromObject matches pages to views by that key, and destroyItem
 * removes the view by it.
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

class HuongDanPagerAdapter(
    private val context: Context,
    private val lsTopNews: List<News>,
    var customAdapterListener: CustomAdapterListener
) : PagerAdapter() {
    private lateinit var layoutInflater: LayoutInflater

    /**
     * The key returned by instantiateItem is the page view itself, so an identity check is enough
     * to match them.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getCount(): Int {
        // Caps the pager at three pages: five news items give 3 pages, two give 2, and an empty
        // list gives none.
        return if (lsTopNews.size > 3) 3 else lsTopNews.size
    }

    /**
     * Tạo view cho page con
     */
    override fun instantiateItem(
        container: ViewGroup,
        position: Int
    ): Any {
        // The inflater is fetched again on each call, so the lateinit field is always set before
        // its single use on the next line.
        layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The view is inflated with no parent, so it is attached only by the addView call below.
        val view = layoutInflater.inflate(R.layout.row_pager_thong_tin2, null)

        // The tap sends the page index, which is also the item's index in lsTopNews because pages
        // map to the list in order.
        view.findViewById<View>(R.id.cardview)?.setOnClickListener {
            customAdapterListener.clickItem(position)
        }
        view.findViewById<LinearLayout>(R.id.bgNews)?.background =
            AppCompatResources.getDrawable(context, R.drawable.bg_huong_dan)

        val tvTitle = view.findViewById<TextView>(R.id.tvNewsTitle)
        val tvDesc = view.findViewById<TextView>(R.id.tvNewsDesc)
        tvTitle?.text = lsTopNews[position].title
        tvDesc?.text = lsTopNews[position].description
        (container as ViewPager).addView(view, 0)
        return view
    }

    /**
     * Xóa view ra khỏi ViewPager
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }
}
