/*
 * Holds process-wide app state: the companion loads the native library on class initialization,
 * and attachBaseContext installs MultiDex before other app code runs. onCreate then publishes this
 * object as instance, starts Firebase and Firestore, seeds one default product site and fills bank
 * names from a bundled JSON asset. The remaining fields are shared mutable state that the rest of
 * the app reads and writes through instance.
 */
package com.caltatec.orderspeed

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.caltatec.orderspeed.model.Bank
import com.caltatec.orderspeed.model.BankName
import com.caltatec.orderspeed.model.City
import com.caltatec.orderspeed.model.Delivery
import com.caltatec.orderspeed.model.News
import com.caltatec.orderspeed.model.NoteDelivery
import com.caltatec.orderspeed.model.OrderStatus
import com.caltatec.orderspeed.model.ProductSite
import com.caltatec.orderspeed.model.Support
import com.caltatec.orderspeed.model.User
import java.nio.charset.Charset

class MyAppication : Application() {


    companion object {
        val TAG = MyAppication::class.java.simpleName
        @JvmField var instance: MyAppication? = null

        /**
         * Runs once, when the companion is first initialized, so stringFromJNI has its library
         * loaded before any call.
         */
        init {
            System.loadLibrary("native-lib")
        }

        private fun setInstance(app: MyAppication) {
            instance = app
        }

        /**
         * Returns null until onCreate has assigned instance.
         */
        @Synchronized
        fun getInstance(): MyAppication? {
            return instance
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Must run here, before onCreate, so that classes in secondary dex files can be loaded.
        MultiDex.install(this)
    }


    var db: FirebaseFirestore? = null
    var feeService = 0.0
    var currencyRate = 0.0
    var noteDelivery: NoteDelivery? = null
    var user: User? = null
    var listNews = ArrayList<News>()
    var listHuongDan = ArrayList<News>()
    var listThongBao = ArrayList<News>()
    val listSupports = ArrayList<Support>()
    val listBanks = ArrayList<Bank>()
    val listDelivery = ArrayList<Delivery>()
    val listProductSite = ArrayList<ProductSite>()
    val listOrderStatus = ArrayList<OrderStatus>()
    val listCities = ArrayList<City>()
    val listBankNames = ArrayList<BankName>()

    external fun stringFromJNI(): String?


    // Reads an asset file fully, decoded with the platform default charset
    fun AssetManager.fileAsString(subdirectory: String, filename: String): String =
        open("$subdirectory/$filename").use { String(it.readBytes(), Charset.defaultCharset()) }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Firebase must be initialized before FirebaseFirestore.getInstance is called.
        FirebaseApp.initializeApp(this)
        db = FirebaseFirestore.getInstance()
        listProductSite.add(ProductSite())
        // The anonymous subclass keeps the generic List<BankName> type, which erasure would
        // otherwise drop, so Gson builds BankName objects.
        val listType = object : TypeToken<List<BankName>>() {}.type
        listBankNames.clear()
        // Reads assets/json/banks_goc; if the file is missing or its JSON is malformed, the
        // exception escapes onCreate.
        listBankNames.addAll(
            Gson().fromJson(
                assets?.fileAsString(
                    "json",
                    "banks_goc"
                ), listType
            )
        )

    }
}
