/*
 * Shows the splash screen, then routes the user. With no network, it only shows a dialog whose
 * close button ends the activity. With network, it first starts Firestore snapshot listeners that
 * keep lists and settings on the shared MyAppication instance current. It then sends a user
 * without a Firebase session to LoginActivity, or checks the signed-in user's record in the user
 * collection before opening MainActivity. The registration of every listener started from onCreate
 * goes into the companion list, so a later splash in the same process removes it before starting
 * its own.
 */
package com.caltatec.orderspeed.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources

import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.ListenerRegistration
import com.caltatec.orderspeed.BaseActivity
import com.caltatec.orderspeed.MyAppication
import com.caltatec.orderspeed.R
import com.caltatec.orderspeed.common.Define
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.custom.MFDialogFragment
import com.caltatec.orderspeed.model.Bank
import com.caltatec.orderspeed.model.Delivery
import com.caltatec.orderspeed.model.GroupCity
import com.caltatec.orderspeed.model.News
import com.caltatec.orderspeed.model.NoteDelivery
import com.caltatec.orderspeed.model.OrderStatus
import com.caltatec.orderspeed.model.Support
import com.caltatec.orderspeed.model.User

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<ImageView>(R.id.imvLogo).background =
            AppCompatResources.getDrawable(this, R.drawable.ic_logo_splash)
        // Every Firestore listener, the sign-in routing and the channel setup sit behind this
        // check; when it fails, only the close dialog is shown.
        if (Utils.checkNetworkConnection(this)) {
            // The listeners of an earlier splash in this process are replaced, not added to.
            appListeners.onEach { it.remove() }.clear()
            // These listeners start before routing, so shared data loads while the sign-in query
            // runs and keeps updating after the splash finishes.
            getCities()
            getCurrencyRate()
            getFeeService()
            getDelivery()
            getOrderStatus()
            getNoteDelivery()
            // A null auth object and a missing current user both lead to the login screen.
            if (getAuth()?.currentUser == null) {
                goToLoginActivity()
            } else {
                var email = ""
                if (getAuth()?.currentUser?.email.isNullOrEmpty()) {
                    // No email on the account itself: take it from the linked providers
                    if (!getAuth()?.currentUser?.providerData.isNullOrEmpty()) {
                        // The loop overwrites on each match, so the last provider with an email
                        // wins. For providers [a@x, b@y], email ends as b@y; with none, it stays
                        // "".
                        for (item in getAuth()?.currentUser?.providerData.orEmpty()) {
                            if (!item.email.isNullOrEmpty()) {
                                email = item.email!!
                            }
                        }
                    }
                    // The !! relies on the null check of currentUser above.
                    signIn(getAuth()?.currentUser!!, email)
                } else {
                    signIn(
                        getAuth()?.currentUser!!,
                        getAuth()?.currentUser?.email!!
                    )
                }
            }

            // Channels only exist from API 26. Creating one with the same id on every launch does
            // not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create channel to show notifications.
                val channelId = getString(R.string.default_notification_channel_id)
                val channelName: CharSequence = getString(R.string.app_name)
                val notificationManager =
                    getSystemService(NotificationManager::class.java)
                notificationManager?.createNotificationChannel(
                    NotificationChannel(
                        channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
        } else {
            // The empty positive label leaves only the close button, and positiveClick does
            // nothing.
            val mfAlertDialog = MFDialogFragment.newInstance(
                "", getString(R.string.message_connection_fail),
                "", getString(R.string.title_close)
            )
            mfAlertDialog.setESDialogFragmentListener(object :
                MFDialogFragment.MFDialogFragmentListener {
                override fun positiveClick() {

                }

                override fun negativeClick() {
                    finish()
                }
            })
            mfAlertDialog.show(supportFragmentManager, "dialog")
        }

    }

    /**
     * Queries user documents whose uid field equals the Firebase uid, then branches on the enabled
     * ones. None enabled gives the locked dialog, one is taken as is, and among several the first
     * with a receiver name is taken. The email argument is not read here.
     */
    fun signIn(acct: FirebaseUser, email: String) {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_USER)
            ?.whereEqualTo(Define.DOCUMENT_USER_UID, acct.uid)
            ?.get()
            ?.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result!!.isEmpty) {
                    Utils.Log("task result: " + task.result.toObjects(User::class.java))
                    val users = task.result.toObjects(User::class.java)
                    // Only enabled records count. For example, three matches with one disabled
                    // leave two, which takes the several-records branch below.
                    val result = users.filter { it.isEnable!! }
                    // Every matching record is disabled. Closing this dialog finishes the
                    // activity, so the user stays out of the app.
                    if (result.isEmpty()) {
                        val mfAlertDialog = MFDialogFragment.newInstance(
                            "", "Tài khoản của bạn đã bị khóa, vui lòng liên hệ bộ" +
                                    " phận chăm sóc khách hàng để kiểm tra và thử lại",
                            "",
                            getString(R.string.title_close)
                        )
                        mfAlertDialog.setESDialogFragmentListener(object :
                            MFDialogFragment.MFDialogFragmentListener {
                            override fun positiveClick() {

                            }

                            override fun negativeClick() {
                                finish()
                            }
                        })
                        mfAlertDialog.show(supportFragmentManager, "dialog")
                    } else if (result.size == 1) {
                        // The single enabled record becomes the app-wide current user read after
                        // MainActivity opens.
                        MyAppication.instance?.user = result[0]
                        Intent(this, MainActivity::class.java).also {
                            startActivity(it)
                            finish()
                        }
                    } else {
                        // Among several enabled records, the first with a non-empty receiver_name
                        // wins. If none has one, user is set to null and MainActivity still opens.
                        MyAppication.instance?.user =
                            result.firstOrNull { !it.receiver_name.isNullOrEmpty() }
                        Intent(this, MainActivity::class.java).also {
                            startActivity(it)
                            finish()
                        }
                    }

                } else if (task.isSuccessful) {
                    // Reached when no document matches the uid; a failed query gets the failure
                    // listener's dialog. This dialog has no listener, so the activity stays open.
                    val mfAlertDialog = MFDialogFragment.newInstance(
                        "", "Vui lòng tắt/bật lại mạng sau đó khởi động lại ứng dụng",
                        "", getString(R.string.title_close)
                    )
                    mfAlertDialog.show(supportFragmentManager, "dialog")
                }
            }?.addOnFailureListener {
                val mfAlertDialog = MFDialogFragment.newInstance(
                    "", "Vui lòng tắt/bật lại mạng sau đó khởi động lại ứng dụng",
                    "", getString(R.string.title_close)
                )
                mfAlertDialog.show(supportFragmentManager, "dialog")
            }
    }

    /**
     * Builds a new User from the Firebase account, gives it a code, and adds it as a new document
     * in the user collection. On success it opens MainActivity; on failure it returns to login.
     */
    fun registerUser(acct: FirebaseUser, email: String) {
        MyAppication.instance?.user = User()
        // An empty or missing account email leaves the User's default email untouched.
        if (!acct.email.isNullOrEmpty())
            MyAppication.instance?.user?.email = acct.email!!
        MyAppication.instance?.user?.uid = acct.uid
        MyAppication.instance?.user?.avatar = "${acct.photoUrl}"
        MyAppication.instance?.user?.receiver_name = acct.displayName ?: ""
        MyAppication.instance?.user?.code = genMaKhachHang()
        Utils.Log("tomap : ${MyAppication.instance?.user?.toMap()}")
        val collection = MyAppication.instance?.db?.collection(Define.COLLECTION_USER)
        collection?.add(MyAppication.instance?.user?.toMap()!!)
            ?.addOnSuccessListener {
                // After the add, the in-memory uid becomes the generated document id, while the
                // stored document keeps the auth uid written by toMap.
                MyAppication.instance?.user?.uid = it.id
                Utils.Log("register resutl : ${MyAppication.instance?.user}")
                Intent(this, MainActivity::class.java).also {
                    startActivity(it)
                    finish()
                }
            }
            ?.addOnFailureListener {
                // Goes through the delayed login route.
                goToLoginActivity()
            }
    }

    fun goToLoginActivity() {
        // The 200 ms post on the main looper delays the switch to LoginActivity, and finish
        // removes the splash from the back stack.
        Handler(Looper.getMainLooper()).postDelayed({
            Intent(this, LoginActivity::class.java).also {
                startActivity(it)
                finish()
            }
        }, 200)
    }

    /**
     * Keeps enabled news split by type into three shared lists: type 1 into listNews, 2 into
     * listHuongDan, 3 into listThongBao. Other types are dropped. This registration is not added
     * to appListeners.
     */
    fun getNews() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_NEWS)
            ?.whereEqualTo("isEnable", true)
            ?.addSnapshotListener { value, e ->
                if (value != null) {
                    val news = value.toObjects(News::class.java)!!
                    // Each snapshot clears, then refills each list, so it holds the latest query
                    // result rather than a running total.
                    MyAppication.instance?.listNews?.clear()
                    MyAppication.instance?.listNews?.addAll(news.filter { it.type == 1 })
                    MyAppication.instance?.listHuongDan?.clear()
                    MyAppication.instance?.listHuongDan?.addAll(news.filter { it.type == 2 })
                    MyAppication.instance?.listThongBao?.clear()
                    MyAppication.instance?.listThongBao?.addAll(news.filter { it.type == 3 })
                }
            }
    }

    /**
     * Mirrors the support collection into listSupports on every snapshot. The registration is not
     * kept in appListeners.
     */
    fun getSupports() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SUPPORT)
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listSupports?.clear()
                    MyAppication.instance?.listSupports?.addAll(value.toObjects(Support::class.java))
                }
            }
    }

    /**
     * Mirrors the bank collection, ordered by its sort field, into listBanks. Its registration is
     * not kept either.
     */
    fun getBanks() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_BANK)
            ?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listBanks?.clear()
                    MyAppication.instance?.listBanks?.addAll(value.toObjects(Bank::class.java))
                }
            }
    }

    /**
     * Fills listDelivery in sort order. Each Delivery gets its Firestore document id copied in,
     * since toObject maps only the document's fields.
     */
    fun getDelivery() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_DELIVERY)
            ?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listDelivery?.clear()
                    for (document in value) {
                        val delivery = document.toObject(Delivery::class.java)
                        delivery.id = document.id
                        MyAppication.instance?.listDelivery?.add(delivery)
                    }
                }
            }?.let { appListeners.add(it) }
    }

    /**
     * Mirrors the order status collection, in sort order, into listOrderStatus.
     */
    fun getOrderStatus() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_ORDER_STATUS)
            ?.orderBy("sort")
            ?.addSnapshotListener { value, error ->
                if (value != null) {
                    MyAppication.instance?.listOrderStatus?.clear()
                    MyAppication.instance?.listOrderStatus?.addAll(value.toObjects(OrderStatus::class.java))
                }
            }?.let { appListeners.add(it) }
    }

    /**
     * Reads the Country document under settings. Its Cities list replaces listCities, while a
     * missing document leaves the list as it was.
     */
    fun getCities() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SETTINGS)
            ?.document("Country")
            ?.addSnapshotListener { value, error ->
                if (value != null && value.exists()) {
                    MyAppication.instance?.listCities?.clear()
                    val groupCity = value.toObject(GroupCity::class.java)
                    MyAppication.instance?.listCities?.addAll(groupCity?.Cities!!)
                }
            }?.let { appListeners.add(it) }
    }

    /**
     * Reads the numeric value field of the CurrencyRate settings document into currencyRate.
     */
    fun getCurrencyRate() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SETTINGS)
            ?.document("CurrencyRate")
            ?.addSnapshotListener { value, error ->
                if (value != null && value.exists()) {
                    MyAppication.instance?.currencyRate = value.getDouble("value")!!
                }
            }?.let { appListeners.add(it) }
    }

    /**
     * Reads the numeric value field of the FeeService settings document into feeService.
     */
    fun getFeeService() {
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SETTINGS)
            ?.document("FeeService")
            ?.addSnapshotListener { value, error ->
                if (value != null && value.exists()) {
                    MyAppication.instance?.feeService = value.getDouble("value")!!
                }
            }?.let { appListeners.add(it) }
    }

    fun genMaKhachHang(): String {
        // Draws a six-digit number from 100000 to 999999 behind the KH prefix, e.g. KH483920, and
        // then queries the user collection for that code.
        var maKhachHang = "KH${(100000..999999).random()}"
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_USER)
            ?.whereEqualTo("code", maKhachHang)
            ?.get()
            ?.addOnSuccessListener { documents ->
                if (documents != null && !documents.isEmpty) {
                    // A code already present in the user collection triggers a new draw.
                    maKhachHang = genMaKhachHang()
                }
            }
            ?.addOnFailureListener {
            }
        return maKhachHang
    }

    /**
     * Stores the NoteDelivery settings document as an object. A missing document keeps the
     * previous value.
     */
    fun getNoteDelivery(){
        MyAppication.instance?.db
            ?.collection(Define.COLLECTION_SETTINGS)
            ?.document("NoteDelivery")
            ?.addSnapshotListener { value, error ->
                if (value != null && value.exists()) {
                    MyAppication.instance?.noteDelivery = value.toObject(NoteDelivery::class.java)
                }
            }?.let { appListeners.add(it) }
    }

    /**
     * Being in the companion, the list outlives each activity instance and is shared by every
     * splash in the process.
     */
    companion object {
        // The app-wide snapshot listeners started by the last splash of this process.
        private val appListeners = ArrayList<ListenerRegistration>()
    }
}
