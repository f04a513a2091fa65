/*
 * Lets the user pick at most one bank from the app-wide bank list and returns the choice as a
 * result. The list is copied into lsBanks, which both the recycler adapter and the autocomplete
 * search adapter read. Tapping a row or a suggestion rewrites the check flags there and refreshes
 * the list. Back, from the toolbar or the system, ends the screen and reports the checked bank, or
 * an empty string if none is checked.
 */
package com.caltatec.orderspeed.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.NganHangAdapter
import com.caltatec.orderspeed.adapter.NganHangSearchAdapter
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.BankName
import kotlinx.android.synthetic.main.activity_chon_tinh_thanh.*

class ChonNganHangActivity : BaseActivity() {

    val lsBanks = ArrayList<BankName>()

    companion object{
        val CHON_NGAN_HANG_REQUEST_CODE = 103
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chon_tinh_thanh)
        initUI()
    }

    private fun initUI() {
        // Pushes the top bar down by 24dp in pixels, rounded up; for example, density 2.625 gives
        // 63.0, so the margin is 63px.
        val actionBarHeight = Math.ceil((24 * resources.displayMetrics.density).toDouble()).toInt()
        val layoutParams = layoutTop.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = actionBarHeight

        tvTitle.text = "Chọn ngân hàng"

        imvBack.setOnClickListener {
            onBackPressed()
        }

        // Both !! throw NullPointerException if the application instance or its bank list is null.
        lsBanks.addAll(MyAppication.instance?.listBankNames!!)

        mRecyclerViewCity.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewCity, false)

        mRecyclerViewCity.adapter = NganHangAdapter(this, lsBanks, object : CustomAdapterListener{
            override fun clickItem(position: Int) {
                // Flips the tapped row and clears all others, so at most one bank is checked;
                // tapping the checked row again leaves none checked.
                lsBanks.forEachIndexed { index: Int, bank: BankName ->
                    if(index == position){
                        bank.check = !bank.check
                    }else{
                        bank.check = false
                    }
                }
                mRecyclerViewCity.adapter?.notifyDataSetChanged()
            }
        })

        val adapterSearch = NganHangSearchAdapter(this, R.layout.row_tinh_thanh, lsBanks)

        edSearch.threshold = 1
        edSearch.setAdapter(adapterSearch)

        edSearch.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val bank = adapterSearch.getItem(i)
                edSearch.setText("")
                lsBanks.forEach {
                    it.check = false
                }

                // The suggestion is found in lsBanks by BankName equality; a result of -1 would
                // make the next line throw.
                val indexInListBanks = lsBanks.indexOf(bank)
                lsBanks[indexInListBanks].check = true
                mRecyclerViewCity.adapter?.notifyDataSetChanged()
                mRecyclerViewCity.smoothScrollToPosition(indexInListBanks)
            }
        }
    }

    override fun onBackPressed() {
        // Always reports RESULT_OK, with "data" set to the checked bank's toString(), or an empty
        // string when none is checked; the zero transition arguments drop the closing animation.
        if(lsBanks.count { true == it.check} == 0){
            var intent = Intent()
            intent.putExtra("data", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(0, 0)
        }else{
            var intent = Intent()
            intent.putExtra("data", lsBanks.firstOrNull { true == it.check }.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(0, 0)
        }
    }
}
