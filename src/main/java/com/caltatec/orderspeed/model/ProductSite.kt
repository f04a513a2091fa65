/*
 * Holds a name, link and image as nullable strings; toString serializes them to JSON with Gson.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class ProductSite {
    var name: String? = null
    var link: String? = null
    var image: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
