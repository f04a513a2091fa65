/*
 * Lets the user pick a delivery option and returns the choice to the caller. Tapping layoutTaiNha
 * sets type to 0 and hides the warehouse list. Tapping layoutKhoHang sets type to 1 and shows that
 * list. The list is backed by MyAppication.instance.listDelivery, which lives on the application
 * object and is edited in place through each item's check flag. On any back navigation, type goes
 * into the result intent under "data" with RESULT_OK.
 */
package com.caltatec.orderspeed.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.KhoHangAdapter
import com.caltatec.orderspeed.custom.CustomAdapterListener
import kotlinx.android.synthetic.main.activity_hinh_thuc_nhan_hang.*
import kotlin.math.ceil

class HinhThucNhanHangActivity : BaseActivity() {

    /**
     * The selected option starts at 0, so leaving without tapping either row reports 0.
     */
    var type = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hinh_thuc_nhan_hang)
        initUI()
    }

    private fun initUI() {
        val scale = resources.displayMetrics.density;
        // This is 24 dp converted to pixels and rounded up. At density 2.75 it gives ceil(66.0) =
        // 66, and at density 1.5 it gives 36.
        val top = ceil(24 * scale).toInt()

        val params = layoutTop.layoutParams as LinearLayout.LayoutParams
        // The margin is changed on the existing params object that layoutTop already holds.
        params.topMargin = top

        imvBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackPressed()
            }
        })

        layoutTaiNha.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                type = 0
                imvCheckTaiNha.visibility = View.VISIBLE
                imvCheckTaiKhoHang.visibility = View.GONE
                imvCheckKhac.visibility = View.GONE
                mRecyclerViewWareHouse.visibility = View.GONE
            }
        })

        layoutKhoHang.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                type = 1
                imvCheckTaiNha.visibility = View.GONE
                imvCheckTaiKhoHang.visibility = View.VISIBLE
                imvCheckKhac.visibility = View.GONE
                mRecyclerViewWareHouse.visibility = View.VISIBLE
            }
        })

        // When the list has items but none is checked, the first item is checked so a warehouse is
        // selected by default. An existing selection is kept.
        if (MyAppication.instance?.listDelivery?.isNotEmpty()!! && (MyAppication.instance?.listDelivery?.firstOrNull { it.check } == null)) {
            MyAppication.instance?.listDelivery?.get(0)?.check = true
        }

        mRecyclerViewWareHouse.layoutManager = LinearLayoutManager(this)
        // Nested scrolling is turned off so the RecyclerView does not take part in nested
        // scrolling with its parent.
        ViewCompat.setNestedScrollingEnabled(mRecyclerViewWareHouse, false)
        mRecyclerViewWareHouse.adapter = KhoHangAdapter(
            this,
            MyAppication.instance?.listDelivery,
            object : CustomAdapterListener {
                override fun clickItem(position: Int) {
                    // Keeps at most one item checked: the tapped item toggles and all others
                    // clear. With flags [true,false,false], tapping 1 gives [false,true,false],
                    // and tapping 1 again clears all of them.
                    MyAppication.instance?.listDelivery?.forEachIndexed { index, delivery ->
                        if (index == position) {
                            delivery.check = delivery.check.not()
                        } else {
                            delivery.check = false
                        }

                    }
                    // The whole list is redrawn because any item's flag may have changed.
                    mRecyclerViewWareHouse.adapter?.notifyDataSetChanged()
                }
            }
        )
    }

    companion object {
        val HINH_TUC_NHAN_HANG_CODE = 1213
    }

    /**
     * This override means both imvBack and the system back button return the result before the
     * activity finishes.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("data", type)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
