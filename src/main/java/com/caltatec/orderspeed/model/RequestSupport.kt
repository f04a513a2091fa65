/*
 * Holds a support request; user_phone and user_id start as empty strings rather than null, so
 * Gson's toString JSON keeps them while it leaves out the other unset strings.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class RequestSupport {
    var title: String? = null
    var content: String? = null
    var create_at: String? = null
    var request: Boolean = false
    var status: Int = 0
    var user_name: String? = null
    var user_phone: String? = ""
    var user_id: String? = ""
    var order_id: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
