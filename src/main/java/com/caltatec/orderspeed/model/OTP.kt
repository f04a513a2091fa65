/*
 * Holds a token and its created_at text; toString serializes both to JSON with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class OTP {
    var token: String? = null
    var created_at: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
