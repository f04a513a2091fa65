/*
 * Declares one form-encoded POST to api/user/otp that sends email and uid, with the raw response
 * delivered through an RxJava Observable.
 */
package com.caltatec.orderspeed.network

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ApiInterface {
    @FormUrlEncoded
    @POST("api/user/otp")
    fun getOtp(@Field("email") email: String?, @Field("uid") uid: String?): Observable<Response<ResponseBody>>
}
