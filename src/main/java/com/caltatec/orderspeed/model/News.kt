/*
 * Holds a news item; type starts at 0 and isPopUp stays null until set, while toString gives Gson
 * JSON.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class News {
    var type: Int = 0
    var title: String? = null
    var description: String? = null
    var content: String? = null
    var isPopUp: Boolean? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
