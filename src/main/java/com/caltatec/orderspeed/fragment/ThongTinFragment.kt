/*
 * Shows an information screen with four swipeable carousels (news, guides, banks and support
 * contacts) that Firestore keeps up to date live. initUI attaches a pager adapter to each of the
 * fragment's four lists and wires the "more" buttons. It then starts three snapshot listeners.
 * Each listener refills the shared lists on the MyAppication singleton, rebuilds the fragment's
 * own lists in place, notifies the pager adapter and rebinds the page indicator. The adapters must
 * exist before the listeners start, because every callback notifies them, and each registration is
 * kept in listenerRegistrations.
 */
package com.caltatec.orderspeed.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import com.rd.PageIndicatorView
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.BaseFragment
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.ChiTietTinTucActivity
import com.caltatec.orderspeed.activity.TinTucActivity
import com.caltatec.orderspeed.adapter.BankPagerAdapter
import com.caltatec.orderspeed.adapter.HoTroPagerAdapter
import com.caltatec.orderspeed.adapter.TinTucPagerAdapter
import com.caltatec.orderspeed.adapter.HuongDanPagerAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.Bank
import com.caltatec.orderspeed.model.GroupBank
import com.caltatec.orderspeed.model.GroupSupport
import com.caltatec.orderspeed.model.News
import com.caltatec.orderspeed.model.Support

class ThongTinFragment :  BaseFragment() {
    private var rootView: View? = null
    /**
     * These lists are the instances handed to the adapters in initUI. The callbacks clear and
     * refill them rather than reassigning them, so the adapters keep reading the same objects.
     */
    val listGroupHoTro = arrayListOf<GroupSupport>()
    val listGroupBank = arrayListOf<GroupBank>()
    /**
     * Both lists hold News documents, split by the type field: listNews gets type 1 and
     * listHuongDan gets type 2.
     */
    val listNews = arrayListOf<News>()
    val listHuongDan = arrayListOf<News>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_thongtin, container, false)
        return rootView
    }

    /**
     * initUI runs here, after onCreateView has inflated the layout, so every requireView lookup
     * inside it can find its view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI(){
        // Pull-to-refresh is switched off, so the gesture does nothing; new content arrives only
        // through the snapshot listeners below.
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
        // This adds the status-bar-sized 24dp, converted to pixels and rounded up, to whatever
        // Utils.convertDpIntoPx returns for 15dp. For example, at density 2.625, 24 × 2.625 =
        // 63.0, which gives 63 px before the second term is added.
        var margin = Math.ceil((24 * resources.displayMetrics.density).toDouble()).toInt() + Utils.convertDpIntoPx(requireActivity() as BaseActivity, 15f)
        (requireView().findViewById<RelativeLayout>(R.id.layoutTop).layoutParams as RelativeLayout.LayoutParams).topMargin = margin
        requireView().findViewById<ViewPager>(R.id.vpNews1).adapter = TinTucPagerAdapter(
            requireActivity() as BaseActivity, listNews, object : CustomAdapterListener {
                override fun clickItem(position: Int) {
                    var intent = Intent(requireActivity(), ChiTietTinTucActivity::class.java)
                    // The tapped item's toString form travels as the NEWS_TAG extra, and each
                    // carousel sends its own fixed title.
                    intent.putExtra(ChiTietTinTucActivity.NEWS_TAG, listNews[position].toString())
                    intent.putExtra(ChiTietTinTucActivity.NEWS_TITLE, "Tin tức")
                    startActivity(intent)
                }

            }
        )
        requireView().findViewById<ViewPager>(R.id.vpHuongDan).adapter = HuongDanPagerAdapter(
            requireActivity() as BaseActivity, listHuongDan, object : CustomAdapterListener {
                override fun clickItem(position: Int) {
                    var intent = Intent(requireActivity(), ChiTietTinTucActivity::class.java)
                    intent.putExtra(ChiTietTinTucActivity.NEWS_TAG, listHuongDan[position].toString())
                    intent.putExtra(ChiTietTinTucActivity.NEWS_TITLE, "Hướng dẫn")
                    startActivity(intent)
                }

            }
        )
        requireView().findViewById<ViewPager>(R.id.vpBank).adapter = BankPagerAdapter(requireActivity() as BaseActivity,
            listGroupBank, object : CustomAdapterListener {
                // Taps on bank and support pages start nothing, but the adapters still need a
                // listener object.
                override fun clickItem(position: Int) {

                }

            })
        requireView().findViewById<ViewPager>(R.id.vpHotro).adapter = HoTroPagerAdapter(requireActivity() as BaseActivity,
            listGroupHoTro, object : CustomAdapterListener {
                override fun clickItem(position: Int) {
                }

            })
        requireView().findViewById<ImageView>(R.id.imvMoreNews).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(requireActivity(), TinTucActivity::class.java)
                // TYPE_NEWS 1 here and 2 below match the type values that getNews uses to split
                // documents into news and guides.
                intent.putExtra(TinTucActivity.TYPE_NEWS, 1)
                startActivity(intent)
            }
        })
        requireView().findViewById<ImageView>(R.id.imvMoreHuongDan).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                var intent = Intent(requireActivity(), TinTucActivity::class.java)
                intent.putExtra(TinTucActivity.TYPE_NEWS, 2)
                startActivity(intent)
            }
        })

        // The adapters were assigned above, so each snapshot callback has an adapter to notify
        // even on its first run.
        getNews()
        getSupports()
        getBanks()
    }

    fun getNews(){
        // The query returns at most 200 documents with isEnable true. It is unordered, so which
        // 200 come back is up to Firestore.
        MyAppication.instance?.db?.collection(Define.COLLECTION_NEWS)?.limit(200)
            ?.whereEqualTo("isEnable", true)
            ?.addSnapshotListener(object : EventListener<QuerySnapshot> {
                override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                    // Firestore calls this once with the current data and again after every
                    // change. On an error the snapshot is null, so the previous lists are left as
                    // they were.
                    if (snapshot != null){
                        val allNews = snapshot.toObjects(News::class.java)
                        MyAppication.instance?.listNews?.clear()
                        MyAppication.instance?.listNews?.addAll(allNews.filter { it.type == 1 })

                        MyAppication.instance?.listHuongDan?.clear()
                        MyAppication.instance?.listHuongDan?.addAll(allNews.filter { it.type == 2 })

                        // Type 3 documents go only to the singleton's listThongBao; this fragment
                        // shows no carousel for them.
                        MyAppication.instance?.listThongBao?.clear()
                        MyAppication.instance?.listThongBao?.addAll(allNews.filter { it.type == 3 })

                        listNews.clear()
                        // This copies from the singleton list that was just filled, so both lists
                        // hold the same type 1 items.
                        listNews.addAll(MyAppication.instance?.listNews!!)
                        // The listeners are removed in onDestroyView, so each callback here runs
                        // while the view exists.
                        requireView().findViewById<ViewPager>(R.id.vpNews1)?.adapter?.notifyDataSetChanged()
                        // The indicator is rebound after notifyDataSetChanged so it counts the
                        // pager's new number of pages.
                        requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorNews1)?.setViewPager(
                            requireView().findViewById<ViewPager>(R.id.vpNews1))

                        listHuongDan.clear()
                        listHuongDan.addAll(MyAppication.instance?.listHuongDan!!)
                        requireView().findViewById<ViewPager>(R.id.vpHuongDan)?.adapter?.notifyDataSetChanged()
                        requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorNews2).setViewPager(
                            requireView().findViewById<ViewPager>(R.id.vpHuongDan))
                    }
                }

            })?.let { listenerRegistrations.add(it) }
    }

    fun getSupports(){
        MyAppication.instance?.db?.collection(Define.COLLECTION_SUPPORT)?.addSnapshotListener(object : EventListener<QuerySnapshot>{
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (snapshot != null){
                    MyAppication.instance?.listSupports?.clear()
                    MyAppication.instance?.listSupports?.addAll(snapshot.toObjects(Support::class.java))

                    listGroupHoTro.clear()
                    // Supports are packed three to a page. For example, 7 supports make groups of
                    // 3, 3 and 1, which gives 3 pager pages; no supports make no pages.
                    MyAppication.instance?.listSupports?.chunked(3)?.forEach {
                        val groupSup = GroupSupport()
                        groupSup.listSupports.addAll(it)
                        listGroupHoTro.add(groupSup)
                    }
                    requireView().findViewById<ViewPager>(R.id.vpHotro).adapter?.notifyDataSetChanged()
                    requireView().findViewById<PageIndicatorView>(R.id.pageIndicatorHotro).setViewPager(requireView().findViewById<ViewPager>(R.id.vpHotro))
                }
            }

        })?.let { listenerRegistrations.add(it) }
    }

    fun getBanks(){
        // Banks are ordered ascending by their sort field, so pages and the positions within them
        // follow that order.
        MyAppication.instance?.db?.collection(Define.COLLECTION_BANK)?.orderBy("sort")?.addSnapshotListener(object : EventListener<QuerySnapshot>{
            override fun onEvent(snapshot: QuerySnapshot?, e: FirebaseFirestoreException?) {
                if (snapshot != null){
                    MyAppication.instance?.listBanks?.clear()
                    MyAppication.instance?.listBanks?.addAll(snapshot.toObjects(Bank::class.java))

                    listGroupBank.clear()
                    // Banks are packed two to a page. For example, 5 banks become pages of 2, 2
                    // and 1.
                    MyAppication.instance?.listBanks?.chunked(2)?.forEach {
                        val groupBank = GroupBank()
                        groupBank.listBank.addAll(it)
                        listGroupBank.add(groupBank)
                    }
                    requireView().findViewById<ViewPager>(R.id.vpBank).adapter?.notifyDataSetChanged()
                    requireView().findViewById<PageIndicatorView>(R.id.pageIndicator).setViewPager(requireView().findViewById<ViewPager>(R.id.vpBank))
                }
            }

        })?.let { listenerRegistrations.add(it) }
    }

    companion object {
        /**
         * Creates the fragment with no arguments bundle; it loads all of its data itself once its
         * view exists.
         */
        fun newInstance() = ThongTinFragment()
    }




}
