/*
 * Hosts a five-tab screen where a ViewPager and a row of bottom-menu buttons stay in step. Tapping
 * a button moves the pager, and each page selection recolours the matching label and icon. On
 * start it stores the device's Firebase instance token on the signed-in user's document. It also
 * subscribes on the main thread to two event buses: notification messages open a bottom sheet, and
 * email requests jump to the last tab. List position is the only link between the bottom-menu
 * entries, the click branches and the pager pages, so all three must keep the same order.
 */
package com.caltatec.orderspeed.activity

import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.firebase.iid.FirebaseInstanceId
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.adapter.SectionsPagerAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.custom.NotificationEventBus
import com.caltatec.orderspeed.custom.RequireEmailEventBus
import com.caltatec.orderspeed.fragment.ThongBaoBottomSheetFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlin.system.exitProcess

class MainActivity : BaseActivity() {

    /**
     * Bottom-menu labels in tab order; entry i must match pager page i, because
     * changeBackgroundBottomMenu compares positions directly.
     */
    var arrayTextBottom : ArrayList<TextView>? = null
    var arrayImageBottom : ArrayList<ImageView>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initUI()
    }

    private fun initUI() {
        // The order here fixes the tab indexes 0 to 4 used by onClick and
        // changeBackgroundBottomMenu; reordering one list without the other two miscolours tabs.
        arrayTextBottom = arrayListOf(findViewById(R.id.tvHome),
            findViewById(R.id.tvQLDongHang),
            findViewById(R.id.tvVi),
            findViewById(R.id.tvThongTin),
            findViewById(R.id.tvTaiKhoan))
        arrayImageBottom = arrayListOf(findViewById(R.id.imvHome),
            findViewById(R.id.imvQLDonHang),
            findViewById(R.id.imvVi),
            findViewById(R.id.imvThongTin),
            findViewById(R.id.imvTaiKhoan))

        findViewById<ViewPager>(R.id.vpCategory).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // This fires for swipes and also for the currentItem changes made in onClick, so all
            // recolouring happens in this one place.
            override fun onPageSelected(position: Int) {
                changeBackgroundBottomMenu(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })

        findViewById<RelativeLayout>(R.id.layoutHome).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layoutQLDonhang).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layoutVi).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layoutThongTin).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.layoutTaiKhoan).setOnClickListener(this)

        //lay ma xac thuc client
        FirebaseInstanceId.getInstance().instanceId
            .addOnSuccessListener { instanceIdResult ->
                val newToken = instanceIdResult.token
                // Without a signed-in uid the token is dropped here; update only changes the
                // apn_key field of an existing user document and fails if that document is
                // missing.
                if (MyAppication.getInstance()?.user?.uid != null) {
                    MyAppication.getInstance()
                        ?.db
                        ?.collection(Define.COLLECTION_USER)
                        ?.document(MyAppication.getInstance()?.user?.uid!!)
                        ?.update("apn_key", newToken)
                }
            }

        initAdapter()

        //thiet lap bat su kien event bus cho noti
        mCompositeDisposable?.add(NotificationEventBus.getInstance().getNotificationObservable()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({  s -> doOnNext(s) }, { throwable -> doOnNext(null) }))

        // An error on either bus is passed on as null, which the handlers ignore; after an error
        // that stream ends and delivers nothing more.
        mCompositeDisposable?.add(RequireEmailEventBus.getInstance().getNotificationObservable()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({  s -> doOnNextEmail(s) }, { throwable -> doOnNextEmail(null) }))
    }

    /**
     * Any non-empty string, whatever it contains, selects the account tab by simulating a click on
     * its layout, which runs onClick and sets page 4.
     */
    private fun doOnNextEmail(t: String?) {
        if(t?.isNullOrEmpty() == false && !this@MainActivity.isDestroyed){
            findViewById<RelativeLayout>(R.id.layoutTaiKhoan).performClick()
        }
    }

    private fun doOnNext(t: String?) {
        // The safe-call comparison holds only for a non-null, non-empty string; the isDestroyed
        // check keeps fragment work from starting on a torn-down activity.
        if (t?.isNullOrEmpty() == false && !this@MainActivity.isDestroyed) {
            // "A__B" passes B as the first argument and A as the second; with "A__B__C" everything
            // after the second separator is ignored; text without "__" goes whole as the second
            // argument, with an empty first.
            val sheet = if (t.contains("__") && t.split("__").size > 1) {
                ThongBaoBottomSheetFragment(t.split("__")[1], t.split("__")[0])
            } else {
                ThongBaoBottomSheetFragment("", t)
            }
            // show() throws while another screen covers this one (the state is saved); the sheet
            // is added anyway and shows when the user comes back.
            supportFragmentManager.beginTransaction().add(sheet, "thongbao").commitAllowingStateLoss()
        }
    }

    /**
     * On API 16 and up this finishes every activity in the task, below that only this one, and
     * then ends the process with status 0.
     */
    fun exitApp(){
        if (Build.VERSION.SDK_INT >= 16) {
            finishAffinity()
        } else {
            finish()
        }
        exitProcess(0)
    }

    override fun onClick(view: View) {
        super.onClick(view)
        when(view.id){
            R.id.layoutHome->{//find bottom menu when click
                findViewById<ViewPager>(R.id.vpCategory).currentItem = 0
            }
            R.id.layoutQLDonhang->{
                findViewById<ViewPager>(R.id.vpCategory).currentItem = 1
            }
            R.id.layoutVi->{
                findViewById<ViewPager>(R.id.vpCategory).currentItem = 2
            }
            R.id.layoutThongTin->{
                findViewById<ViewPager>(R.id.vpCategory).currentItem = 3
            }
            R.id.layoutTaiKhoan->{
                findViewById<ViewPager>(R.id.vpCategory).currentItem = 4
            }
        }
    }

    /**
     * Gives the active colour to the entry whose position equals index and the default colour to
     * all others; an index outside 0 to 4 leaves every tab in the default colour.
     */
    fun changeBackgroundBottomMenu(index : Int){
       arrayTextBottom?.forEachIndexed { position, textView ->
           if(position == index){
               //for change background when select fragment on bottom menu
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                   textView.setTextColor(resources.getColor(R.color.home_active_color, theme))
               }else{
                   textView.setTextColor(resources.getColor(R.color.home_active_color))
               }
           }else{
               // change default background
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                   textView.setTextColor(resources.getColor(R.color.text_home_color, theme))
               }else{
                   textView.setTextColor(resources.getColor(R.color.text_home_color))
               }
           }
       }

       //change color image bottom menu (home)
       arrayImageBottom?.forEachIndexed { position, imageView ->
           if(position == index){
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                   imageView.setColorFilter(resources.getColor(R.color.home_active_color, theme))
               }else{
                   imageView.setColorFilter(resources.getColor(R.color.home_active_color))
               }
           }else{
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                   imageView.setColorFilter(resources.getColor(R.color.text_home_color, theme))
               }else{
                   imageView.setColorFilter(resources.getColor(R.color.text_home_color))
               }
           }
       }

    }

    fun initAdapter() {
        findViewById<ViewPager>(R.id.vpCategory).adapter = SectionsPagerAdapter(supportFragmentManager)
        // The off-screen limit equals the size of Define.TITLES, so if the adapter has no more
        // pages than that, none is torn down when switching tabs.
        findViewById<ViewPager>(R.id.vpCategory).offscreenPageLimit = Define.TITLES.size
        // No page-selection event has fired at this point, so tab 0 is coloured directly.
        changeBackgroundBottomMenu(0) // set mac dinh
    }
}
