/*
 * Holds one status entry with its creation time and sort number; toString serializes it to JSON
 * with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Status {
    var create_at: String? = null
    var name: String? = null
    var message: String? = null
    var slug: String? = null
    var sort: Int = 0
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
