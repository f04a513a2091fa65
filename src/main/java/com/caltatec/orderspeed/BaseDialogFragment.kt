/*
 * Gives dialog subclasses one way to run a Retrofit call that returns a raw response, and to get
 * the outcome back through hooks they can override. makeApiRequest may first call startRequest. It
 * then checks connectivity, subscribes on the IO scheduler and observes on the main thread. Each
 * response goes either to getResponse with the body text or to getError with a message and code.
 * The subscription is stored in the host BaseActivity's mCompositeDisposable, so the host must be
 * a BaseActivity.
 */
package com.caltatec.orderspeed

import android.view.View
import androidx.fragment.app.DialogFragment
import com.caltatec.orderspeed.common.Utils
import com.caltatec.orderspeed.network.ApiClient
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Response

open class BaseDialogFragment : DialogFragment(), View.OnClickListener {
    fun makeApiRequest(apiCall: Observable<Response<ResponseBody>>, showLoading: Boolean) {
        if (showLoading) {
            // The hook receives the string from MyAppication.instance?.stringFromJNI(), not the
            // request URL. The !! throws if the instance is null.
            startRequest(MyAppication.instance?.stringFromJNI()!!)
        }

        // The cast throws ClassCastException unless the host is a BaseActivity. If
        // mCompositeDisposable is null, the safe call does not evaluate its argument, so no
        // subscription is made at all.
        if (Utils.checkNetworkConnection(activity as BaseActivity)) {
            (activity as BaseActivity).mCompositeDisposable?.add(
                apiCall.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(object : DisposableObserver<Response<ResponseBody>>() {
                        override fun onNext(responseBodyResponse: Response<ResponseBody>) {
                            // Results that arrive after the dialog is detached are dropped.
                            // getString needs an attached context and would throw otherwise.
                            if (activity != null && isAdded) {
                                val url = responseBodyResponse.raw().request().url().toString()
                                try {
                                    // For example, a 200 with a text body reaches getResponse,
                                    // while a 500 goes to getError with the status message and
                                    // 500.
                                    if (responseBodyResponse.isSuccessful) {
                                        if (responseBodyResponse.body() == null) {
                                            getError(url, getString(R.string.title_load_data_error), responseBodyResponse.code())
                                        } else {
                                            // string() consumes the body, so it can be read only
                                            // once. An IOException here lands in the outer catch,
                                            // not the inner one.
                                            val data = responseBodyResponse.body()?.string()
                                            if (data != null) {
                                                try {
                                                    getResponse(url, data)
                                                } catch (e: Exception) {
                                                    // plain-text responses are handed over once more; an error is reported if that fails too
                                                    if (url.endsWith(".txt")) { try { getResponse(url, data) } catch (e: Exception) { getError(url, getString(R.string.title_load_data_error), -1) } }
                                                    else { getError(url, getString(R.string.title_load_data_error), -1) }
                                                }
                                            } else {
                                                getError(url, getString(R.string.title_load_data_error), -1)
                                            }
                                        }
                                    } else {
                                        getError(url, responseBodyResponse.message(), responseBodyResponse.code())
                                    }
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                    // The HTTP status code is kept, while the message comes from
                                    // the exception when it has one.
                                    getError(url, e.message ?: getString(R.string.title_load_data_error), responseBodyResponse.code())
                                }
                            }
                        }

                        override fun onError(e: Throwable) {
                            if (activity != null && isAdded) {
                                // Clears the shared ApiClient.retrofit before reporting. There is
                                // no response here, so the JNI string stands in for the url.
                                ApiClient.retrofit = null
                                getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.title_load_data_error), -1)
                            }
                        }

                        override fun onComplete() {

                        }
                    })
            )
        } else {
            if (activity != null && isAdded) {
                // Offline is reported with code 404 and the connection-failure message, and no
                // request is subscribed.
                getError(MyAppication.instance?.stringFromJNI()!!, getString(R.string.message_connection_fail), 404)
            }
        }
    }

    /**
     * The default hooks only log. Subclasses override getResponse and getError to consume results,
     * and both are called on the main thread.
     */
    open fun getResponse(url: String, data: String) {
        Utils.Log("url : $url")
        Utils.Log("data : $data")
    }

    open fun getError(url: String, errorMessage: String, code: Int) {
        Utils.Log("getError code : $code")
        Utils.Log("getError url : $url")
        Utils.Log("getError errorMessage : $errorMessage")
    }

    /**
     * This is called before the connectivity check whenever showLoading is true, so it also runs
     * when offline. The default does nothing.
     */
    open fun startRequest(url: String) {
    }

    override fun onClick(view: View) {

    }
}
