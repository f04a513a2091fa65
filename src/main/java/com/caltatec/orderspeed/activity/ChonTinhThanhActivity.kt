/*
 * Lets the user pick at most one city from the app-wide city list, loading that list from
 * Firestore when it is empty and offering a retry button. lsCities feeds both the recycler adapter
 * and the autocomplete search adapter; row taps and suggestion picks set the check flags there and
 * refresh the list. getCities keeps one snapshot listener that refills the shared list and
 * lsCities on each change and shows or hides the error layout. Back ends the screen with the
 * checked city's text or an empty string.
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
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.TinhThanhAdapter
import com.caltatec.orderspeed.adapter.TinhThanhSearchAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.City
import com.caltatec.orderspeed.model.GroupCity
import kotlinx.android.synthetic.main.activity_chon_tinh_thanh.*

class ChonTinhThanhActivity : BaseActivity() {

    val lsCities = ArrayList<City>()

    companion object{
        val CHON_TINH_THANH_REQUEST_CODE = 102
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chon_tinh_thanh)
        initUI()
    }

    private fun initUI() {
        // Converts 24dp to pixels and rounds up; for example, density 1.5 gives a 36px top margin.
        val actionBarHeight = Math.ceil((24 * resources.displayMetrics.density).toDouble()).toInt()
        val layoutParams = layoutTop.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = actionBarHeight

        imvBack.setOnClickListener {
            onBackPressed()
        }

        lsCities.addAll(MyAppication.instance?.listCities!!)
        // With no cached cities, the error layout shows until a snapshot arrives; the adapters are
        // still set up on the empty list and filled later.
        if(lsCities.isEmpty()){
            layout_error.visibility = View.VISIBLE
            getCities()
        }else{
            layout_error.visibility = View.GONE
        }

        mRecyclerViewCity.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewCity, false)

        mRecyclerViewCity.adapter = TinhThanhAdapter(this, lsCities, object : CustomAdapterListener{
            override fun clickItem(position: Int) {
                // The tapped row flips and every other row is cleared, so selecting row 2 while
                // row 0 is checked leaves only row 2 checked.
                lsCities.forEachIndexed { index: Int, city: City ->
                    if(index == position){
                        city.check = !city.check
                    }else{
                        city.check = false
                    }
                }
                mRecyclerViewCity.adapter?.notifyDataSetChanged()
            }
        })

        val adapterSearch = TinhThanhSearchAdapter(this, R.layout.row_tinh_thanh, lsCities)

        edSearch.threshold = 1
        edSearch.setAdapter(adapterSearch)

        edSearch.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val city = adapterSearch.getItem(i)
                edSearch.setText("")
                lsCities.forEach {
                    it.check = false
                }

                // indexOf relies on City equality; the picked suggestion must be in lsCities,
                // since -1 would make the indexed access throw.
                val indexInListCities = lsCities.indexOf(city)
                lsCities[indexInListCities].check = true
                mRecyclerViewCity.adapter?.notifyDataSetChanged()
                mRecyclerViewCity.smoothScrollToPosition(indexInListCities)
            }
        }

        btnRetry.setOnClickListener {
            getCities()
        }
    }

    override fun onBackPressed() {
        // The result is always RESULT_OK; "data" is the first checked city's toString(), or empty
        // when none is checked.
        if(lsCities.count { true == it.check} == 0){
            var intent = Intent()
            intent.putExtra("data", "")
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(0, 0)
        }else{
            var intent = Intent()
            intent.putExtra("data", lsCities.firstOrNull { true == it.check }.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
            overridePendingTransition(0, 0)
        }
    }

    // Registers a snapshot listener on the "Country" settings document, so every later change runs
    // onEvent again. Each call, including each retry tap, replaces the earlier listener.
    fun getCities(){
        listenerRegistrations.onEach { it.remove() }.clear()
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SETTINGS)
            ?.document("Country")
            ?.addSnapshotListener(object : EventListener<DocumentSnapshot>{
                override fun onEvent(snapshot: DocumentSnapshot?, error: FirebaseFirestoreException?) {
                    // A missing document, or a null snapshot on error, shows the error layout; the
                    // error argument itself is not read.
                    if(snapshot != null && snapshot.exists()){
                        MyAppication.instance?.listCities?.clear()
                       // Refills the shared list, then the shown one from it. Throws if the document
                       // has no cities field.
                       MyAppication.instance?.listCities?.addAll(snapshot.toObject(GroupCity::class.java)?.Cities!!)
                        // lsCities is a val handed to both adapters, so it is cleared and refilled
                        // in place instead of being replaced.
                        lsCities.clear()
                        lsCities.addAll(MyAppication.instance?.listCities!!)
                        mRecyclerViewCity.adapter?.notifyDataSetChanged()

                        layout_error.visibility = View.GONE
                    }else{
                        layout_error.visibility = View.VISIBLE
                    }
                }
            })?.let { listenerRegistrations.add(it) }
    }
}
