/*
 * Holds one bank entry for Gson, with @SerializedName mapping the upper-case JSON keys onto these
 * fields.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BankName {
    @Expose
    @SerializedName("ID")
    var ID: Int? = null

    @Expose
    @SerializedName("CODE")
    var CODE: Int? = null

    @Expose
    @SerializedName("NAME_VI")
    var NAMEVI: String? = null

    @Expose
    @SerializedName("NAME_EN")
    var NAMEEN: String? = null

    @Expose
    @SerializedName("SMS")
    var SMS: String? = null

    @Expose
    @SerializedName("ORDER")
    var ORDER: Int? = null
    var check: Boolean = false
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }

}
