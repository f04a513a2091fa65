/*
 * Supplies the pages of a tabbed pager by mapping each position to a new fragment instance. The
 * page count and the titles both come from Define.TITLES, so that array's order has to match the
 * positions handled in getItem.
 */
package com.caltatec.orderspeed.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.fragment.HomeFragment
import com.caltatec.orderspeed.fragment.QLDonHangFragment
import com.caltatec.orderspeed.fragment.TaiKhoanFragment
import com.caltatec.orderspeed.fragment.ThongTinFragment
import com.caltatec.orderspeed.fragment.ViFragment

class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * Positions 1 to 4 pick fixed fragments. Position 0 and any other value fall through to
     * HomeFragment, so any TITLES entries beyond the fifth also show the home page.
     */
    override fun getItem(position: Int): Fragment {
        return if (position == 1) {
            QLDonHangFragment.newInstance()
        } else if (position == 2) {
            ViFragment.newInstance()
        } else if (position == 3) {
            ThongTinFragment.newInstance()
        } else if (position == 4) {
            TaiKhoanFragment.newInstance()
        } else HomeFragment.newInstance()

    }

    override fun getItemPosition(`object`: Any): Int {
        return super.getItemPosition(`object`)
    }

    override fun getCount(): Int {
        return Define.TITLES.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return Define.TITLES[position]
    }
}
