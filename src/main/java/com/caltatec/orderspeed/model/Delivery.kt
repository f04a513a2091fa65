/*
 * Holds a delivery option whose check flag starts false; toString serializes it to JSON with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Delivery {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var check: Boolean = false
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
