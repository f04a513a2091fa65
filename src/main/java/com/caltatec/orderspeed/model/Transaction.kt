/*
 * Holds one money transaction, with money and balance as Doubles from 0.0 and status and type as
 * Ints from 0; toString gives Gson JSON without null fields.
 */
package com.caltatec.orderspeed.model

import com.google.gson.Gson

class Transaction {
    var change: Boolean = false
    var code: String? = null
    var content: String? = null
    var created_at: String? = null
    var updated_at: String? = null
    var money: Double = 0.0
    var balance: Double = 0.0
    var status: Int = 0
    var type: Int = 0
    var user_id: String? = null
    var user_code: String? = null
    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
