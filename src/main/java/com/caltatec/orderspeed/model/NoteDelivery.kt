/*
 * Holds three optional strings, and toString returns their JSON. Gson leaves out fields that are
 * still null.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class NoteDelivery {

    var value: String? = null
    var nhanh: String? = null
    var thuong: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
