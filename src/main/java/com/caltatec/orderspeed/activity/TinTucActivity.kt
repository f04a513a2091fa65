/*
 * Lists the enabled entries of one news type from Firestore and opens ChiTietTinTucActivity with
 * the tapped entry's string form. initUI reads the type from the intent and sets the title before
 * getNews runs, because the query filters on that type. getNews keeps a snapshot listener
 * attached, stores its registration in listenerRegistrations and replaces lsTinTucs with each
 * result set.
 */
package com.caltatec.orderspeed.activity

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.TinTucAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.News
import kotlinx.android.synthetic.main.activity_tin_tuc.*

class TinTucActivity : BaseActivity() {

    companion object {
        /**
         * Key of the int extra that selects the type: 1 and 2 each get their own title, and any
         * other value gets the third.
         */
        val TYPE_NEWS = "type"
    }

    // Default only; initUI overwrites it from the intent before getNews queries with it.
    var type = 1
    val lsTinTucs = arrayListOf<News>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tin_tuc)
        initUI()
    }

    private fun initUI() {
        // The swipe gesture is turned off, so the layout serves only as a loading indicator driven
        // by getNews.
        mSwipeRefreshLayout.isEnabled = false
        val margin_top = kotlin.math.ceil(24 * resources.displayMetrics.density).toInt()
        val layoutParamsTop = layoutTop.layoutParams as LinearLayout.LayoutParams
        layoutParamsTop.topMargin = margin_top

        // Throws if the intent has no extras. A bundle without this key yields 0, which picks the
        // third title and queries type 0.
        type = intent?.extras?.getInt(TYPE_NEWS)!!
        if (type == 1) {
            tvTitle.text = "Tin tức"
        } else if (type == 2) {
            tvTitle.text = "Hướng dẫn"
        } else {
            tvTitle.text = "Thông báo"
        }

        imvBack.setOnClickListener {
            onBackPressed()
        }

        mRecyclerViewTinTuc.layoutManager = LinearLayoutManager(this)
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewTinTuc, false)
        mRecyclerViewTinTuc.adapter = TinTucAdapter(this, lsTinTucs, object : CustomAdapterListener {
            override fun clickItem(position: Int) {
                val intent = Intent(this@TinTucActivity, ChiTietTinTucActivity::class.java)
                intent.putExtra(ChiTietTinTucActivity.NEWS_TAG, lsTinTucs[position].toString())
                startActivity(intent)
            }
        })

        getNews()
    }

    fun getNews() {
        // Stays visible until the first snapshot or error arrives.
        mSwipeRefreshLayout.isRefreshing = true
        // Both filters must match: type equals the selected value and isEnable is true.
        MyAppication.instance?.db?.collection(Define.COLLECTION_NEWS)
            ?.whereEqualTo("type", type)?.whereEqualTo("isEnable", true)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
                    mSwipeRefreshLayout.isRefreshing = false
                    // On an error the toast appears, and with a null value the current list is
                    // left as it was.
                    error?.let { showToast(getString(R.string.title_load_data_error)) }
                    if (value != null) {
                        val ls = value.toObjects(News::class.java)
                        // Each snapshot holds the full result set, so replace the old items
                        lsTinTucs.clear()
                        lsTinTucs.addAll(ls)
                        mRecyclerViewTinTuc.adapter?.notifyDataSetChanged()
                    }
                }
            })?.let { listenerRegistrations.add(it) }
    }
}
