/*
 * Keeps one OkHttpClient with 60-second connect, read and write timeouts and builds one Retrofit
 * on top of it, with Gson conversion and RxJava2 call adapters. getApiService goes through
 * getClient, so every service shares that Retrofit.
 */
package com.caltatec.orderspeed.network

import android.content.Context
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.caltatec.orderspeed.MyAppication
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    var retrofit: Retrofit? = null
    internal var client = OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

    // Lazily builds the shared Retrofit instance; the base URL comes from native code
    fun getClient(context: Context): Retrofit {
        // Only the first call builds the Retrofit; later calls return the stored instance.
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                    .baseUrl(MyAppication.instance?.stringFromJNI())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(client)
                    .build()
        }
        return retrofit!!
    }

    fun getApiService(context: Context): ApiInterface {
        return getClient(context).create(ApiInterface::class.java)
    }
    fun swate1(adssda: List<String>): String
    {
        // Joins the first three items in reverse order, e.g. [a, b, c] gives "cba". The list needs
        // at least three items.
        return adssda[2] + adssda[1] + adssda[0]
    }

    fun saswate2(adssda: List<String>): String
    {
        // For example, [a, b, c, d] gives "bdca". The list needs at least four items.
        return adssda[1] + adssda[3] + adssda[2] + adssda[0]
    }
}
