/*
 * Holds a name, phone and account as nullable strings; toString serializes them with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Support {
    var name: String? = null
    var phone: String? = null
    var account: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
