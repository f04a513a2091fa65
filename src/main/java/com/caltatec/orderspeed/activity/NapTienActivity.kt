/*
 * Shows a top-up screen whose pager lists banks two per page. A Firestore snapshot listener on the
 * bank collection, ordered by "sort", keeps the pager live. Each snapshot replaces the app-wide
 * bank list, regroups it into listGroupBank and refreshes the pager and its page indicator. The
 * adapter holds listGroupBank itself, so that list is cleared and refilled, never replaced.
 */
package com.caltatec.orderspeed.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.rd.PageIndicatorView
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.BankPagerAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.Bank
import com.caltatec.orderspeed.model.GroupBank
import kotlin.math.ceil

class NapTienActivity : BaseActivity() {

    /**
     * Pager pages of at most two banks each, shared by reference with BankPagerAdapter.
     */
    val listGroupBank : ArrayList<GroupBank> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nap_tien)
        initUI()
    }

    private fun initUI() {
        // Converts 24 dp to pixels and rounds up; at density 2.75 that gives 66 px.
        val topMargin = ceil(24 * resources?.displayMetrics!!.density).toInt()
        (findViewById<LinearLayout>(R.id.layoutTop).layoutParams as LinearLayout.LayoutParams).topMargin = topMargin

        findViewById<ImageView>(R.id.imvBack).setOnClickListener { onBackPressed() }

        //config adapter viewpager
        findViewById<ViewPager>(R.id.vpBank).adapter = BankPagerAdapter(this, listGroupBank, object : CustomAdapterListener{
            override fun clickItem(position: Int) {
            }
        })
        // Runs after the adapter is attached, so every snapshot has a pager to refresh.
        getBanks()

        if(MyAppication.getInstance()?.user?.code.isNullOrEmpty() == false){
            findViewById<TextView>(R.id.tvMaNaptien).text = "${MyAppication.getInstance()?.user?.code} nap tien"
        }
    }

    fun getBanks(){
        MyAppication
            .getInstance()
            ?.db
            ?.collection(Define.COLLECTION_BANK)
            ?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
            error?.let { showToast(getString(R.string.title_load_data_error)) }
            // An error only shows a toast, and value can then be null, so the refresh runs only
            // when a snapshot arrived.
            if (value != null) {
                MyAppication.getInstance()?.listBanks?.clear()
                MyAppication.getInstance()?.listBanks?.addAll(value.toObjects(Bank::class.java))
                listGroupBank.clear()
                // chunked(2) pairs banks in sort order: 5 banks give pages of 2, 2 and 1.
                MyAppication.getInstance()?.listBanks?.chunked(2)?.forEach {
                    val groupBank = GroupBank()
                    it.forEach { bank -> groupBank.listBank.add(bank)}
                    listGroupBank.add(groupBank)
                }
                findViewById<ViewPager>(R.id.vpBank).adapter?.notifyDataSetChanged()
                // Rebinding makes the indicator pick up the new page count after regrouping.
                findViewById<PageIndicatorView>(R.id.pageIndicator).setViewPager(findViewById(R.id.vpBank))
            }

        }?.let { listenerRegistrations.add(it) }
    }
}
