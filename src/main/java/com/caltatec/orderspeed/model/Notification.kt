/*
 * Holds one notification, with watched as an Int that starts at 0; toString gives Gson JSON, which
 * leaves out null fields.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Notification {
    var title: String? = null
    var message: String? = null
    var create_at: String? = null
    var watched: Int = 0
    var order_id: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
