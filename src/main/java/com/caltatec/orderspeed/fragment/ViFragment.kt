/*
 * Shows the signed-in user's name and balance from the app-wide user object, two buttons that
 * start NapTienActivity and RutTienActivity, and a live list of that user's transactions.
 * onViewCreated calls initUI, which wires the views and attaches a TransactionAdapter to
 * listTransactions; it then calls getTransactions, which registers a Firestore snapshot listener
 * filtered by user_id. Each snapshot refills listTransactions in place, so the adapter, which
 * holds the same list, only needs notifyDataSetChanged. onResume rewrites the balance text each
 * time the fragment returns to the foreground.
 */
package com.caltatec.orderspeed.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.BaseFragment
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.activity.NapTienActivity
import com.caltatec.orderspeed.activity.RutTienActivity
import com.caltatec.orderspeed.adapter.TransactionAdapter
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.CustomAdapterListener
import com.caltatec.orderspeed.model.Transaction

class ViFragment : BaseFragment() {
    private var rootView: View? = null


    /**
     * The adapter is given this exact instance, so getTransactions must clear and refill it rather
     * than assign a new list, or the adapter would keep showing the old contents.
     */
    val listTransactions: ArrayList<Transaction> = ArrayList()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_vi, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        requireView().findViewById<LinearLayout>(R.id.layoutTop).background = AppCompatResources.getDrawable((activity as BaseActivity), R.drawable.bg_top_taikhoan)
        // The pull gesture is turned off, but getTransactions still sets isRefreshing so the
        // spinner serves as a loading indicator.
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isEnabled = false
        // If the name is null or empty, the layout's own text for tvUserName is left in place.
        if (!MyAppication.getInstance()?.user?.user_name.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvUserName).text = MyAppication.getInstance()?.user?.user_name
        }
        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewTransaction).layoutManager = LinearLayoutManager((activity as BaseActivity))
        // With nested scrolling off, the list does not scroll on its own and an enclosing
        // scrolling container moves it instead.
        ViewCompat.setNestedScrollingEnabled(requireView().findViewById<RecyclerView>(R.id.mRecyclerViewTransaction), false)
        // Item taps are ignored because clickItem is empty.
        requireView().findViewById<RecyclerView>(R.id.mRecyclerViewTransaction).adapter = TransactionAdapter((activity as BaseActivity), listTransactions, object : CustomAdapterListener {
            override fun clickItem(position: Int) {}
        })

        requireView().findViewById<LinearLayout>(R.id.layoutNapTien).setOnClickListener {startActivity(Intent(activity, NapTienActivity::class.java))}
        requireView().findViewById<LinearLayout>(R.id.layoutRutTien).setOnClickListener {startActivity(Intent(activity, RutTienActivity::class.java))}
        // When total_money is null, the balance view keeps its layout text; otherwise the
        // formatted amount is shown with " đ" appended.
        if (MyAppication.getInstance()?.user?.total_money != null) {
            requireView().findViewById<TextView>(R.id.tvSoDuVi).text = Utils.getPriceFormatter().format(MyAppication.getInstance()?.user?.total_money) + " đ"
        }
        // Runs after the adapter is attached, so the first notifyDataSetChanged reaches a live
        // adapter.
        getTransactions()
    }

    override fun onResume() {
        super.onResume()
        Utils.Log("onresum vi fragment");
        // initUI runs once per view, but this runs on every resume. For example, after either
        // started activity finishes, the balance shows whatever total_money the shared user holds
        // at that moment.
        if (MyAppication.getInstance()?.user?.total_money != null) {
            requireView().findViewById<TextView>(R.id.tvSoDuVi).text = Utils.getPriceFormatter().format(MyAppication.getInstance()?.user?.total_money) + " đ"
        }

    }


    fun getTransactions(){
        // The spinner stays on until the first snapshot or error reaches the listener.
        requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout).isRefreshing = true
        // The listener fires once with the current results and again on every later change to
        // matching documents, so the list is rebuilt from scratch each time. Its registration is
        // kept in the inherited listenerRegistrations.
        MyAppication.getInstance()?.db?.collection(Define.COLLECTION_TRANSACTIONS)
                ?.whereEqualTo("user_id", MyAppication.getInstance()?.user?.uid)
                ?.addSnapshotListener { value, error ->
                    // The listener is removed in onDestroyView, so updates stop with the view
                    if (view == null) return@addSnapshotListener
                    // This is done before the error check, so the spinner stops on both failure
                    // and success.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.mSwipeRefreshLayout)?.isRefreshing = false
                    // A failed query keeps the transactions shown and reports the failure.
                    if (error != null) {
                        (activity as BaseActivity?)?.showToast(getString(R.string.title_load_data_error))
                        return@addSnapshotListener
                    }
                    // The list is cleared first, so a null or empty snapshot leaves it empty.
                    listTransactions.clear()
                    if (value == null || value.isEmpty) {

                    } else {
                        listTransactions.clear()
                        // toObjects maps every document in the snapshot to a Transaction.
                        listTransactions.addAll(value.toObjects(Transaction::class.java))
                    }
                    requireView().findViewById<RecyclerView>(R.id.mRecyclerViewTransaction)?.adapter?.notifyDataSetChanged()
                    // An empty list shows the no-transactions message in tvTitle; otherwise
                    // tvTitle shows the history heading.
                    if (listTransactions.isEmpty()){
                        requireView().findViewById<TextView>(R.id.tvTitle).text = "Chưa có giao dịch nào"
                    }else{
                        requireView().findViewById<TextView>(R.id.tvTitle).text = "Lịch sử giao dịch"
                    }
                }?.let { listenerRegistrations.add(it) }
    }

    companion object {
        fun newInstance(): ViFragment {
            return ViFragment()
        }
    }
}
